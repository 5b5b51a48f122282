package com.tortenex.ws.logging;

import com.tortenex.logging.LogManager;
import com.tortenex.ws.CxfUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.StaxOutInterceptor;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.phase.Phase;
import org.apache.logging.log4j.Logger;

/**
 * Logs each response body to the per-service SOAP log and stops the request's counters.
 */
public final class LogOutgoingMessagesInterceptor extends AbstractLoggingInterceptor
{
	private static final String CLASS = LogOutgoingMessagesInterceptor.class.getName();
	private static Logger s_log = LogManager.getLogger( CLASS );

	public LogOutgoingMessagesInterceptor()
	{
		// PRE_STREAM, ahead of StaxOutInterceptor, so the output stream is wrapped before any XML
		// is written to it.
		super( Phase.PRE_STREAM );

		// This interceptor should be inserted _before_ the StaxOutInterceptor.
		addBefore( StaxOutInterceptor.class.getName() );
	}

	/**
	 * When a SOAP response is ready to be sent to the client this method is invoked before
	 * that response is actually sent to the client by CXF. If trace level logging is enabled,
	 * then some logging is written to indicate that a new service request has been
	 * processed. If SOAP logging is enabled an entire XML formatted message is
	 * written to the log.
	 */
	@Override
	protected void handleMessageImpl( SoapMessage message )
	{
		// Find the service currently being serviced
		String serviceName = CxfUtil.getServiceName( message );
		if ( s_log.isTraceEnabled() )
			s_log.trace( String.format( "Finished processing request to the %s service", serviceName ) );

		// Only the capture is set up here; the body is logged later, when the stream closes. The
		// stopCounter call below runs at any log level and before the body is written, so the
		// recorded time excludes sending the response.
		Logger serviceLogger = getServiceLogger( serviceName );
		if ( serviceLogger.isDebugEnabled() )
		{
			// Create a helper class that logs the contents of the SOAP response
			logMessage( serviceLogger, message );
		}

		// Stop the performance counters for this request
		stopCounter( message );
	}

	/**
	 * Helper method to print the message to the log.
	 */
	protected void logMessage( Logger serviceLogger, SoapMessage message )
	{
		// Get the output stream from the message and see if it is not null
		OutputStream os = message.getContent( OutputStream.class );

		if ( os != null )
		{
			// Bytes pass through to the original stream and are also cached, so the client still
			// receives the full response.
			CacheAndWriteOutputStream newOut = new CacheAndWriteOutputStream( os );
			message.setContent( OutputStream.class, newOut );

			// The callback does the logging, once the stream is closed.
			newOut.registerCallback( new Callback( serviceLogger, message ) );
		}
	}

	@Override
	protected String getDirectionString()
	{
		return "outgoing";
	}

	/**
	 * Logs the completed stream
	 */
	private static class Callback implements CachedOutputStreamCallback
	{
		private Logger m_logger;
		private SoapMessage m_soapMessage;

		public Callback( Logger logger, SoapMessage soapMessage )
		{
			m_logger = logger;
			m_soapMessage = soapMessage;
		}

		/**
		 * Partial flushes are ignored; only the complete response is logged, on close.
		 */
		public void onFlush( CachedOutputStream os )
		{
		}

		public void onClose( CachedOutputStream os )
		{
			StringBuilder builder = new StringBuilder();
			final String serviceName = CxfUtil.getServiceName( m_soapMessage );

			String logMessage = String.format( "Outgoing response from the %s service:%n", serviceName );

			try
			{
				// This triggers the write of the streams content
				// wrapped streams may not work correctly ie GZIP
				os.writeCacheTo( builder );
				// Responses are not password-filtered.
				final String xml = formatXML( builder.toString(), false );

				m_logger.debug( logMessage + xml );
			}
			catch ( IOException e )
			{
				// Failures are logged at debug level only and never propagate into sending the
				// response.
				s_log.debug( "Could not read cached stream", e );
			}
			catch ( Exception e )
			{
				s_log.debug( "Exception while parsing outbound envelope", e );
			}
		}

	}
}
