/*
 * Data source settings for the action log database. The constructor presets auto-commit on and
 * connection limits of 1 minimum and 4 maximum, which the inherited setters or unmarshalling may
 * override.
 */
package com.tortenex.server.actionlog.db;

import com.tortenex.server.util.sql.DataSourceConfiguration;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data-source")
public class ActionDataSourceConfiguration extends DataSourceConfiguration
{

	public static final Boolean DEFAULT_AUTO_COMMIT 		= Boolean.TRUE;
	public static final Integer DEFAULT_MIN_CONNECTIONS		= 1;
	public static final Integer DEFAULT_MAX_CONNECTIONS		= 4;
	
	public ActionDataSourceConfiguration() 
	{
		this.setAutoCommit(DEFAULT_AUTO_COMMIT);
		this.setMinConnections(DEFAULT_MIN_CONNECTIONS);
		this.setMaxConnections(DEFAULT_MAX_CONNECTIONS);
		
	}

}
