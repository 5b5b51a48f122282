package com.tortenex.ws.logging;

import com.tortenex.logging.LogManager;
import com.tortenex.ws.CxfUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.ReadHeadersInterceptor;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.phase.Phase;
import org.apache.logging.log4j.Logger;

/**
 * Logs each received request body to the per-service SOAP log, masking passwords for the services
 * in SERVICES_TO_FILTER.
 */
public final class LogIncomingMessagesInterceptor extends AbstractLoggingInterceptor
{
	private static final String CLASS = LogIncomingMessagesInterceptor.class.getName();
	private static Logger s_log = LogManager.getLogger( CLASS );

	/**
	 * A number of services contain security information such as passwords and those services are
	 * added to this set.
	 */
	private static final Set<String> SERVICES_TO_FILTER = initServicesToFilter();

    /**
     * Matching is by exact service name as returned by CxfUtil.getServiceName.
     */
    static Set<String> initServicesToFilter()
    {
        Set<String> servicesToFilter = new HashSet<String>();
        servicesToFilter.add( "ElementManagerService" );
        servicesToFilter.add( "UserDirectoryService" );
        return servicesToFilter;
    }

	public LogIncomingMessagesInterceptor()
	{
		// The RECEIVE phase runs before the request body is processed, so the body can still be
		// read here.
		super( Phase.RECEIVE );

		// This interceptor should be inserted _after_ the HeadersInterceptor in order to
		// allow the headers to be read first.
		addAfter( ReadHeadersInterceptor.class.getName() );
	}

	/**
	 * When a SOAP request is received from the client this method is invoked before
	 * that request is actually processed by CXF. If trace level logging is enabled,
	 * then some logging is written to indicate that a new service request has been
	 * received. If SOAP logging is enabled an entire XML formatted message is
	 * written to the log.
	 */
	@Override
	public void handleMessageImpl( SoapMessage message )
	{
		// Retrieve the service name
		String serviceName = CxfUtil.getServiceName( message );

		if ( s_log.isTraceEnabled() )
			s_log.trace( String.format( "Processing request to the %s service", serviceName ) );

		// Create a logger for the specific service
		Logger serviceLogger = getServiceLogger( serviceName );
		if ( serviceLogger.isDebugEnabled() )
		{
			String logMessage = String.format( "Incoming request to the %s service:%n", serviceName );
			// Only listed services have password elements masked; all others are logged as
			// received.
			boolean filter = SERVICES_TO_FILTER.contains( serviceName );
			logMessage( serviceLogger, message, logMessage, filter );
		}
	}

	/**
	 * Helper method to print the message and some extra information to the log.
	 */
	private void logMessage( Logger serviceLogger, SoapMessage message, String logMessage, boolean filter )
	{
		// Get the input stream from the message and see if it is not null
		InputStream is = message.getContent( InputStream.class );
		// Without an input stream there is nothing to log and the message is left unchanged.
		if ( is != null )
		{
			// Create the cached output stream
			CachedOutputStream os = new CachedOutputStream();
			try
			{
				// Copy the input stream to the cached output stream so it can be read twice
				IOUtils.copy( is, os );
				is.close();

				// Replace the consumed input stream with one reading the cached copy
				message.setContent( InputStream.class, os.getInputStream() );

				// Loggit
				StringBuilder out = new StringBuilder();
				// Reads the cached bytes, because the original stream was exhausted by the copy.
				os.writeCacheTo( out );
				final String xml = formatXML( out.toString(), filter );
				serviceLogger.debug( logMessage + xml + "\n" );
				os.close();
			}
			catch ( IOException e )
			{
				s_log.error( "Failed to read the incoming request body", e );
				throw new Fault( e );
			}
		}
	}

	@Override
	protected String getDirectionString()
	{
		return "incoming";
	}

}
