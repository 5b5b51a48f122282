/*
 * Exposes a PoolingDataSource's settings and pool counters as an MXBean. Each getter reads from
 * the data source when it is called, so management clients see live values. The overridden hooks
 * supply description text for the bean and for some of its attributes.
 */
package com.tortenex.server.monitoring;

import com.tortenex.server.util.sql.PoolingDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanInfo;

/**
 * The MBean of a pooling data source, registered by the data source itself under its name.
 */
public class DataSourceMXBeanImpl extends AbstractMBean implements DataSourceMXBean {

	private final PoolingDataSource m_dataSource;

	public DataSourceMXBeanImpl(PoolingDataSource dataSource) {
		// The interface class is handed to the superclass; the attribute names used in
		// getAttributeDescriptions follow its getter names.
		super(DataSourceMXBean.class);
		m_dataSource = dataSource;
	}

	@Override
	public String getUrl() {
		return m_dataSource.getUrl();
	}

	@Override
	public int getMinConnections() {
		return m_dataSource.getMinConnections();
	}

	@Override
	public int getMaxConnections() {
		return m_dataSource.getMaxConnections();
	}

	@Override
	public int getActiveConnections() {
		// Attribute and pool method names differ: ActiveConnections reads getActiveCount, and the
		// idle and most-active attributes follow the same pattern.
		return m_dataSource.getActiveCount();
	}

	@Override
	public int getIdleConnections() {
		return m_dataSource.getIdleCount();
	}

	@Override
	public int getMostActiveConnections() {
		return m_dataSource.getMostActiveCount();
	}

	@Override
	public int getNumberOfLoginTimeouts() {
		return m_dataSource.getNumberOfLoginTimeouts();
	}

	@Override
	public int getNumberOfErrors() {
		return m_dataSource.getNumberOfErrors();
	}

	@Override
	protected String getDescription(MBeanInfo info) {
		// Including the data source name keeps the descriptions of several pools apart.
		return "The connection pool of the data source '" + m_dataSource.getName() + "'.";
	}

	@Override
	protected Map<String, String> getAttributeDescriptions() {
		// A new map is built on every call. Only three attributes get descriptions, and each key
		// must match an MXBean attribute name derived from a getter, for example
		// getIdleConnections gives IdleConnections.
		HashMap<String, String> descriptions = new HashMap<String, String>();
		descriptions.put("ActiveConnections", "The current number of connections in use");
		descriptions.put("IdleConnections", "The current number of idle connections in the pool");
		descriptions.put("MostActiveConnections", "The highest number of connections in use at the same time");
		return descriptions;
	}
}
