package com.tortenex.server.library;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.Guid;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface for the actual workers handling the external storage.
 */
public interface ExternalLibraryWorker {

	/**
	 * Initializes the worker. The configuration is loaded from the cache and the
	 * necessary libraries loaded.
	 *
	 * @param c
	 *             <code>ConfigurationProperties</code>
	 * @throws ExternalStorageException
	 *             thrown if the storage could not be properly initiated.
	 */
	void init(ConfigurationProperties c) throws ExternalStorageException;

	/**
	 * Gets the GUID:s of all items found in the implementation specific
	 * <code>ExternalLibraryWorker</code>.
	 *
	 * @return a list of all the GUID:s
	 * @throws ExternalStorageException
	 *             thrown if the list could not be extracted from the worker
	 */
	ArrayList<Guid> getAllStoredItemGuids() throws ExternalStorageException;

	/**
	 * Gets a map of the meta data if any is available for a specific external
	 * library item. The string values should be complete elements and not simple
	 * values. This means that ; &lt;&gt; ? should be replaced with ASCII characters.
	 * Example: the file title "My <cool> file" would be added <br/>
	 * {@code ; address ; <title>My &lt;cool&gt; file.dxp</title>}
	 *
	 * @param guid
	 *            the guid of the item
	 * @return a map of key value pairs
	 */
	HashMap<String, String> getAvailableMetaDataForItem(Guid guid);

	/**
	 * Deletes an item from storage
	 *
	 * @param guid
	 *            the guid of the item to delete
	 * @throws ExternalStorageException
	 *             thrown if the item could not be deleted
	 */
	void deleteItem(Guid guid) throws ExternalStorageException;

	/**
	 * Loads the actual content of an item
	 *
	 * @param guid
	 *            the guid of the item to load
	 * @return an input stream of the content, returns null if anything should go
	 *         wrong
	 */
	InputStream loadContent(Guid guid);

}
