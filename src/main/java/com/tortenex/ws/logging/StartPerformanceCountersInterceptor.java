package com.tortenex.ws.logging;

import com.tortenex.ws.CxfUtil;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.ReadHeadersInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Starts the timing and call counters for a request just before the service is invoked; the
 * outgoing and fault interceptors stop them.
 */
public final class StartPerformanceCountersInterceptor extends AbstractLoggingInterceptor
{

	public StartPerformanceCountersInterceptor()
	{
		super( Phase.PRE_INVOKE );

		// This interceptor should be inserted _after_ the HeadersInterceptor in order to
		// allow the headers to be read first.
		addAfter( ReadHeadersInterceptor.class.getName() );
	}

	@Override
	protected String getDirectionString()
	{
		return "incoming";
	}

	@Override
	public void handleMessageImpl( SoapMessage message )
	{
		String serviceName = CxfUtil.getServiceName( message );
		startCounter( message, serviceName );
	}

}
