package com.tortenex.ws.im.element;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.library.LibraryManager;

/**
 * STAND-IN for the information model's element model (not in this tree); the library manager
 * creates and initializes it by name before an import or export. Does nothing.
 */
public class ElementModel {
	public ElementModel(LibraryManager libraryManager) {
	}

	public void init(ConfigurationProperties configProps, PoolingDataSource dataSource) {
	}
}
