package com.tortenex.ws.im.ds.sql;

import com.tortenex.server.config.ConfigurationProperties;

/**
 * STAND-IN for the information model's JDBC type settings (not in this tree); the library manager
 * initializes them by name before an import or export. Does nothing.
 */
public class JDBCTypeSettings {
	public static void initTypes(ConfigurationProperties configProps) {
	}
}
