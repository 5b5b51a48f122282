/*
 * Management interface of read-only logger attributes: queue capacity and fill, logged, failed and
 * pruned counts, SQL errors, and worker availability.
 */
package com.tortenex.server.actionlog.db;

public interface ActionDBLoggerMXBeanInfo 
{
	public int getRemainingQueueCapacity();
	
	public int getCurrentQueueSize();

	public long getNumberOfLogged();
	
	public long getNumberOfFailedLogs();
	
	public int getCurrentNumberOfSpareWorkers();
	
	public int getMinimumFreeWorkers();
	
	public int getNumberOfSQLExceptions();
	
	public long getNumberOfPrunedEntries();

}
