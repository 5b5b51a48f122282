package com.tortenex.server.monitoring;

/**
 * Management interface of a pooling data source: its settings and the use of its pool.
 */
public interface DataSourceMXBean {

	public String getUrl();

	public int getMinConnections();

	public int getMaxConnections();

	public int getActiveConnections();

	public int getIdleConnections();

	public int getMostActiveConnections();

	public int getNumberOfLoginTimeouts();

	public int getNumberOfErrors();
}
