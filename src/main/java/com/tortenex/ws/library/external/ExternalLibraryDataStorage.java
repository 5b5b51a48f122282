package com.tortenex.ws.library.external;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.library.ExternalStorageException;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.library.StorageException;
import com.tortenex.ws.library.StorageItem;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

/**
 * Storage for item content kept outside the database, keyed by item Guid. LibraryFileStorage sets
 * up its root directory in start, so its other methods rely on start having run.
 */
public interface ExternalLibraryDataStorage {
	
	/**
	 * Fails with ExternalStorageException when the configuration is missing or unusable, as
	 * LibraryFileStorage shows.
	 */
	void start(ConfigurationProperties configProps) throws ExternalStorageException;
	
	/**
	 * LibraryFileStorage holds no resources, so its stop does nothing.
	 */
	void stop();
	
		
	/**
	 * Insert item data.
	 * 
	 * @param connection database connection (if external library storage implementation needs to access the database);
	 * 	           this parameter can also be ignored
	 * @param id identifier of item we are updating
	 * @param inputStream data that we are inserting
	 * @throws StorageException
	 * @throws IOException
	 */
	void updateItem(Connection connection, Guid id, InputStream inputStream) throws StorageException, IOException;
	
	/**
	 * Generate input stream for data identified by id.
	 * 
	 * @param id identifier for the data we want to retrieve
	 * @return input stream for data identified by id
	 * @throws IOException
	 * @throws StorageException
	 */
	InputStream loadContent(Guid id) throws IOException, StorageException;
	
	/**
	 * Delete one single item.
	 * 
	 * @param id identifier for the data we want to delete
	 * @throws IOException
	 * @throws StorageException
	 */
	void deleteItem(Guid id) throws IOException, StorageException;
	
	/**
	 * Delete multiple items.
	 * 
	 * @param ids list of ids identifying the data we want to delete
	 * @throws IOException
	 * @throws StorageException
	 */
	void deleteItems(List<Guid> ids) throws IOException, StorageException;

	
	/**
	 * Copy data identified by the storage item to the new location identified by 'to'.
	 * 
	 * @param si storage item identifying the data we want to copy
	 * @param to identifier of the new location
	 * @param caller caller information
	 * @param itemName name of the item
	 * @param itemTypeDisplayName display name of the item type
	 * @throws IOException
	 * @throws StorageException
	 */
	void copyContent(StorageItem si, Guid to, UserPrincipalImpl caller, String itemName, String itemTypeDisplayName) throws IOException, StorageException;
}
