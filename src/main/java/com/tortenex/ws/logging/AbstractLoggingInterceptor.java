/*
 * Base for CXF SOAP interceptors that log messages and time each request. Subclasses supply
 * handleMessageImpl and a direction label, and handleMessage wraps that call: on a
 * RuntimeException it logs the error, stops the request's counter and rethrows. startCounter and
 * stopCounter pair up per request. startCounter bumps RequestStatistics, records a start time
 * keyed by the servlet response in s_timeMap and opens a TimeProfiler block, and stopCounter
 * removes that entry, lowers the in-progress count and closes the block. formatXML pretty-prints
 * message bodies and can mask password elements.
 */
package com.tortenex.ws.logging;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.timing.TimeProfiler;
import com.tortenex.ws.CxfUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.logging.log4j.Logger;

public abstract class AbstractLoggingInterceptor extends AbstractSoapInterceptor
{
	private static final String CLASS = AbstractLoggingInterceptor.class.getName();
	private static Logger s_log = LogManager.getLogger( CLASS );
	/**
	 * The match is reluctant, so each password element is replaced on its own; for example
	 * <password>abc</password> becomes <password>[NOT SHOWN]</password>.
	 */
	private static String PASSWORD_ELEMENT_PATTERN = "<password>(.+?)</password>";

	/**
	 * Parent category for the per-service SOAP loggers built in getServiceLogger.
	 */
	private static final String SOAP_CATEGORY = CLASS + ".SOAP";
	private static Logger s_soapLog = LogManager.getLogger( SOAP_CATEGORY );

	/**
	 * Must be set through setTimeProfiler before startCounter or stopCounter runs, since both call
	 * it directly.
	 */
	private TimeProfiler m_profiler;
	// Shared by all interceptor instances, which each synchronize on themselves.
	private static Map<ServletResponse, Long> s_timeMap = Collections.synchronizedMap( new HashMap<>() );

	public void setTimeProfiler( TimeProfiler timeProfiler )
	{
		m_profiler = timeProfiler;
	}

	protected AbstractLoggingInterceptor( String phase )
	{
		super( phase );
	}

	/**
	 * Catch and log the exception if there is one.
	 */
	@Override
	public final void handleMessage( SoapMessage message )
	{
		try
		{
			handleMessageImpl( message );
		}
		catch ( RuntimeException e )
		{
			// Catch and log the exception and rethrow it.
			s_log.error( String.format( "Error logging %s message.", getDirectionString() ), e );
			// Removes any timing entry started for this request; this does nothing when no counter
			// was started.
			stopCounter( message );
			throw e;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Abstract methods
	///////////////////////////////////////////////////////////////////////////

	protected abstract void handleMessageImpl( SoapMessage message );

	protected abstract String getDirectionString();

	///////////////////////////////////////////////////////////////////////////
	// Helper Methods
	///////////////////////////////////////////////////////////////////////////

	protected final Logger getSOAPLog()
	{
		return s_soapLog;
	}

	/**
	 * Must be matched by one stopCounter for the same message, which rebuilds the same profiler
	 * block name.
	 */
	protected final void startCounter( SoapMessage message, String serviceName )
	{
		// Track the number of service calls and the number of requests started, finished, and in progress.
		RequestStatistics.serviceCalled( serviceName );
		logStatistics( serviceName );

		// Keep track of the time it takes to serve each request.
		startTimeCounter( message );

		// A timing block for this service.
		m_profiler.beginBlock( "WebService.Axis." + serviceName );
	}

	protected final synchronized void stopCounter( SoapMessage message )
	{
		// Get the response for this message
		ServletResponse response = getResponse( message );
		// Returning early lets handleMessage call this after failures that happen before
		// startCounter. It also makes a second call for the same response do nothing, since the
		// first call removed the entry.
		if ( !isCounterStarted( response ) )
			return;
		String serviceName = CxfUtil.getServiceName( message );

		// Record how long it took to service this request
		final long time = stopTimeCounter( response );

		if ( s_log.isTraceEnabled() )
			s_log.trace( "Request processed in " + time + " milliseconds." );

		// Update the number of outstanding requests and print out the most recent
		// statistics.
		RequestStatistics.serviceFinished( serviceName );
		logStatistics( serviceName );

		// Close the timing block for this service.
		m_profiler.endBlock( "WebService.Axis." + serviceName );
	}

	private synchronized boolean isCounterStarted( ServletResponse response )
	{
		return s_timeMap.containsKey( response );
	}

	protected final Logger getServiceLogger( String serviceName )
	{
		// For example, service UserDirectoryService gets the category
		// CLASS.SOAP.UserDirectoryService, and a null name falls back to CLASS.SOAP.Unknown.
		if ( serviceName != null )
			return LogManager.getLogger( SOAP_CATEGORY + "." + serviceName );
		else
			return LogManager.getLogger( SOAP_CATEGORY + ".Unknown" );
	}

	protected static final String formatXML( String xml, boolean filter )
	{
		// Empty input is returned unchanged instead of being handed to the transformer.
		if ( "".equals( xml ) )
			return xml;

		String xmlDoc = xml;
		if ( filter )
		{
			xmlDoc = xml.replaceAll( PASSWORD_ELEMENT_PATTERN, "<password>[NOT SHOWN]</password>" );
		}

		try
		{
			final Transformer transformer = XMLUtil.createTransformer();
			// Indents each nesting level by two spaces.
			transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
			transformer.setOutputProperty( OutputKeys.INDENT, "yes" );

			StringWriter result = new StringWriter();
			transformer.transform( new StreamSource( new StringReader( xmlDoc ) ), new StreamResult( result ) );
			return result.toString();
		}

		catch ( final Exception e )
		{
			s_log.error( "Error formatting XML.", e );
			// On any transform error the masked but unformatted text is returned, so filtered
			// passwords stay hidden even when the XML cannot be parsed.
			return xmlDoc;
		}
	}

	/**
	 * If trace logging is enabled log statistics about the number of service calls
	 * and the number of requests started, finished, and in progress.
	 */
	private void logStatistics( String serviceName )
	{
		// Fetching per-service statistics creates an empty entry for a name not seen before.
		if ( s_log.isTraceEnabled() )
		{
			if ( serviceName != null )
			{
				final ServiceStatistics serviceStats = RequestStatistics.getServiceStatistics( serviceName );
				final int current = serviceStats.getCurrent();
				final int total = serviceStats.getTotal();
				s_log.trace( String.format( "Statistics for web service %s: #%s current requests, #%s requests total.", serviceName, current, total ) );
			}

			final ServiceStatistics globalStats = RequestStatistics.getGlobalStatistics();
			final int current = globalStats.getCurrent();
			final int total = globalStats.getTotal();
			s_log.trace( String.format( "Global web service statistics: #%s current requests, #%s requests total.", current, total ) );
		}
	}

	private synchronized void startTimeCounter( SoapMessage message )
	{
		ServletResponse response = getResponse( message );

		// Each response may have only one running timer, so a second start throws before the first
		// start time is overwritten.
		if ( s_timeMap.containsKey( response ) )
		{
			String msg = String.format( "A counter has already been started for request %s.", response.hashCode() );
			s_log.error( msg );
			throw new IllegalStateException( msg );
		}

		s_timeMap.put( response, System.currentTimeMillis() );
	}

	private synchronized long stopTimeCounter( ServletResponse response )
	{
		if ( s_timeMap.containsKey( response ) )
		{
			// remove returns the stored start time; for example, a start at 1000 ms and a stop at
			// 1250 ms gives 250, and the entry is gone afterwards.
			final long delta = System.currentTimeMillis() - s_timeMap.remove( response );
			return delta;
		}
		else
		{
			String msg = String.format( "No counter has been started for request %s.", response );
			s_log.error( msg );
			throw new IllegalStateException( msg );
		}
	}

	private ServletResponse getResponse( SoapMessage message )
	{
		// This servlet response is the map key that ties the start and the stop of one request
		// together.
		return (ServletResponse) message.get( AbstractHTTPDestination.HTTP_RESPONSE );
	}

}
