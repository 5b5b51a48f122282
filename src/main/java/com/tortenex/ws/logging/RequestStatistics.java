/*
 * Process-wide request counters, made of one global ServiceStatistics plus one per service name in
 * a concurrent map. serviceCalled creates a service's entry on first use, and serviceFinished
 * requires that entry to exist, so each finish must follow a call with the same name. A null name
 * updates only the global counters.
 */
package com.tortenex.ws.logging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RequestStatistics
{
	private static final ServiceStatistics s_globalStatistics = new ServiceStatistics();

	private static final ConcurrentHashMap<String, ServiceStatistics> s_serviceMap = new ConcurrentHashMap<String, ServiceStatistics>();

	private RequestStatistics()
	{
	}

	public static void serviceCalled( String serviceName )
	{
		if ( serviceName != null )
		{
			ServiceStatistics stats = s_serviceMap.get( serviceName );
			if ( stats == null )
			{
				stats = new ServiceStatistics();
				// If another thread inserted an entry first, its entry is used instead, so no
				// counts land on a discarded object.
				ServiceStatistics previousStats = s_serviceMap.putIfAbsent( serviceName, stats );
				if ( previousStats != null )
					stats = previousStats;
			}
			stats.serviceCalled();
		}
		s_globalStatistics.serviceCalled();
	}

	public static void serviceFinished( String serviceName )
	{
		if ( serviceName != null )
		{
			ServiceStatistics stats = s_serviceMap.get( serviceName );
			if ( stats == null )
			{
				// A name with no entry is rejected before the global counter changes.
				throw new IllegalStateException( "No service statistics for service " + serviceName + " found." );
			}
			stats.serviceFinished();
		}
		s_globalStatistics.serviceFinished();
	}

	public static ServiceStatistics getServiceStatistics( String serviceName )
	{
		if ( serviceName != null )
		{
			ServiceStatistics stats = s_serviceMap.get( serviceName );
			if ( stats == null )
			{
				stats = new ServiceStatistics();
				ServiceStatistics previousStats = s_serviceMap.putIfAbsent( serviceName, stats );
				if ( previousStats != null )
				{
					stats = previousStats;
				}
			}
			return stats;
		}
		else
		{
			return null;
		}
	}

	public static Set<Map.Entry<String, ServiceStatistics>> getServiceStatistics()
	{
		// This is a live view of the map, so entries added later show up in it.
		return s_serviceMap.entrySet();
	}

	public static ServiceStatistics getGlobalStatistics()
	{
		return s_globalStatistics;
	}

}
