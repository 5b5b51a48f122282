package com.tortenex.ws.im;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.ws.library.LibraryManager;

/**
 * STAND-IN for the information model, a part of the product that is not in this tree. The library
 * import/export tool commands create and initialize it by name; here both do nothing.
 */
public class InformationModel {
	public static InformationModel createInstance(LibraryManager libraryManager, ConfigurationProperties configProps,
			DataSourceManager dataSourceManager) {
		return new InformationModel();
	}

	public void init() {
	}
}
