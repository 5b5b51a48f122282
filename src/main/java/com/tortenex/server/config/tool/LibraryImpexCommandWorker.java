package com.tortenex.server.config.tool;

import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.sql.DataSourceManager;

/**
 * The Library import/export command worker.
 * <p/>
 * Concrete implementations of this interface will import or export items of a particular type from the library.
 */
public interface LibraryImpexCommandWorker {

	/**
	 * Imports a single library item.
	 * 
	 * @param name the name of the item to import
	 * @param config the server configuration
	 * @param dataSourceManager a data source manager
	 * @param ud a user directory
	 * @param user the user performing the import
	 */
	void importLibraryItem(
			String name,
			String type,
			WritableConfigurationProperties config,
			DataSourceManager dataSourceManager,
			UserDirectoryImpl ud,
			UserPrincipalImpl user,
			String importFile,
			boolean isDryRun,
			boolean isSkipOverwrite,
			String rename) throws CommandWorkerException;
	
	/**
	 * Exports a single library item.
	 * @param name the name of the item to export
	 * @param config the server configuration
	 * @param dataSourceManager a data source manager
	 * @param ud a user directory
	 * @param user the user performing the export
	 */
	void exportLibraryItem(
			String name,
			WritableConfigurationProperties config,
			DataSourceManager dataSourceManager,
			UserDirectoryImpl ud,
			UserPrincipalImpl user,
			String type,
			boolean isExcludeContent,
			String importFileName) throws CommandWorkerException;
}
