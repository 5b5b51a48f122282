/*
 * Logs SOAP faults per service and ends the request's timing. When the service's own logger has
 * debug enabled, it builds a text block with the service name, fault code, message and cause stack
 * trace, and writes it to that logger. It then calls stopCounter to close the counter that
 * StartPerformanceCountersInterceptor opened through startCounter.
 */
package com.tortenex.ws.logging;

import com.tortenex.logging.LogManager;
import com.tortenex.ws.CxfUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;
import org.apache.logging.log4j.Logger;

public final class LogFaultsInterceptor extends AbstractLoggingInterceptor
{
    private static final String CLASS = LogFaultsInterceptor.class.getName();
    private static final Logger s_log = LogManager.getLogger( CLASS );

    public LogFaultsInterceptor()
    {
        super( Phase.SETUP_ENDING );
	}

    ///////////////////////////////////////////////////////////////////////////
    // Implementations of abstract methods from AbstractLoggingInterceptor
	///////////////////////////////////////////////////////////////////////////

	@Override
	protected void handleMessageImpl( SoapMessage message )
	{
        String serviceName = CxfUtil.getServiceName( message );

        // Create a logger for the specific service
        Logger serviceLogger = getServiceLogger(serviceName);

        // Tests the per-service logger level before building the fault
        // text.
        if ( serviceLogger.isDebugEnabled() )
        {
            s_log.debug( "Request to " + serviceName + " web service resulted in a SOAP fault, logging it to the SOAP log" );

            logFault( serviceLogger, message, serviceName );
        }
        else
            s_log.trace( "Request to " + serviceName + " web service resulted in a SOAP fault" );

		// Stop the performance counters for this request
		stopCounter( message );
	}

    private void logFault( Logger serviceLogger, SoapMessage message, String serviceName )
    {
        Fault fault = (Fault)message.getContent( Exception.class );

        // With no exception content there is nothing to report, so nothing is logged.
        if ( fault == null )
            return;

		StringBuilder builder = new StringBuilder();
        builder.append( "Fault in service " ).append(serviceName).append( '\n' );

        QName faultCode = fault.getFaultCode();
        if ( faultCode != null )
        {
            builder.append( "Fault Code: " ).append( faultCode ).append( '\n' );
        }
        String msg = fault.getMessage();
        // An empty message is skipped the same way as a null one.
        if ( msg != null && msg.length() > 0 )
        {
            builder.append( "Message: " ).append( msg ).append( '\n' );
        }
        Throwable cause = fault.getCause();
        if ( cause != null )
        {
            // The helper's output begins with a newline, so the stack trace starts on the line
            // after "Cause: ".
            builder.append( "Cause: " ).append( getStackTraceAsString( cause ) );
        }

        // The logged text reads "Fault in service X", followed by Fault Code, Message and Cause
        // lines where present.
        serviceLogger.debug( builder );
    }

	private String getStackTraceAsString( final Throwable throwable )
	{
		StringWriter stringWriter = new StringWriter();
		// The writer autoflushes, and the explicit flushes ensure every printed frame is in the
		// buffer before toString.
		PrintWriter printWriter = new PrintWriter( stringWriter, true );
		printWriter.append( '\n' );
		throwable.printStackTrace( printWriter );
		printWriter.flush();
		stringWriter.flush();
		return stringWriter.toString();
	}

	@Override
	protected String getDirectionString()
	{
		return "fault";
	}

}
