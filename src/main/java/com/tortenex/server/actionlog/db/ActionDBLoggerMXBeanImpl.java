/*
 * Exposes the database logger's runtime statistics as management attributes by delegating each
 * getter of ActionDBLoggerMXBeanInfo to the wrapped ActionDBLogger. Every getter has the same
 * shape: a RuntimeException from the logger is logged here with its stack trace, then replaced by
 * a new RuntimeException that carries only "Internal server error" and no cause. A management
 * client therefore sees neither the original exception type nor its message.
 */
package com.tortenex.server.actionlog.db;

import com.tortenex.logging.LogManager;
import com.tortenex.server.monitoring.AbstractMBean;

import org.apache.logging.log4j.Logger;

public class ActionDBLoggerMXBeanImpl extends AbstractMBean implements ActionDBLoggerMXBeanInfo
{
	private final ActionDBLogger	m_dblogger;
	private static Logger			s_log	= LogManager.getLogger(ActionDBLoggerMXBeanImpl.class.getName());
	
	
	public ActionDBLoggerMXBeanImpl(ActionDBLogger actionDBLogger) 
	{
		// Passes the management interface, which this class implements, to AbstractMBean; the
		// logger reference is kept for the bean's lifetime.
		super(ActionDBLoggerMXBeanInfo.class);
		m_dblogger = actionDBLogger;
	}
			
	@Override
	public int getRemainingQueueCapacity() 
	{
		try
		{
			return m_dblogger.getRemainingQueueCapacity();
		}
		catch (RuntimeException e)
		{
			s_log.error("A runtime exception occurred.", e);
			// The original exception is not chained, so its details exist only in this log entry;
			// each getter below repeats the same pattern.
			throw new RuntimeException("Internal server error");
		}		
	}	
	
	@Override
	public int getCurrentQueueSize()
	{
		try
		{
			return m_dblogger.getCurrentQueueSize();
		}
		catch (RuntimeException e)
		{
			s_log.error("A runtime exception occurred.", e);
			throw new RuntimeException("Internal server error");
		}
	}

	@Override
	public long getNumberOfLogged() 
	{
		try
		{
			return m_dblogger.getNumberOfLogged();
		}
		catch (RuntimeException e)
		{
			s_log.error("A runtime exception occurred.", e);
			throw new RuntimeException("Internal server error");
		}
	}

	@Override
	public long getNumberOfFailedLogs() 
	{
		try
		{
			return m_dblogger.getNumberOfFailedLogs();
		}
		catch (RuntimeException e)
		{
			s_log.error("A runtime exception occurred.", e);
			throw new RuntimeException("Internal server error");
		}
	}

	@Override
	public int getCurrentNumberOfSpareWorkers()
	{
		try
		{
			return m_dblogger.getCurrentNumberOfSpareWorkers();
		}
		catch (RuntimeException e)
		{
			s_log.error("A runtime exception occurred.", e);
			throw new RuntimeException("Internal server error");
		}	
	}

	@Override
	public int getMinimumFreeWorkers() 
	{
		try
		{
			return m_dblogger.getMinimumFreeWorkers();
		}
		catch (RuntimeException e)
		{
			s_log.error("A runtime exception occurred.", e);
			throw new RuntimeException("Internal server error");
		}	
	}

	@Override
	public int getNumberOfSQLExceptions() 
	{
		try
		{
			return m_dblogger.getNumberOfSQLExceptions();
		}
		catch (RuntimeException e)
		{
			s_log.error("A runtime exception occurred.", e);
			throw new RuntimeException("Internal server error");
		}
	}
	
	@Override
	public long getNumberOfPrunedEntries() 
	{
		try
		{
			return m_dblogger.getNumberOfPrunedEntries();
		}
		catch (RuntimeException e)
		{
			s_log.error("A runtime exception occurred.", e);
			throw new RuntimeException("Internal server error");
		}
	}
}
