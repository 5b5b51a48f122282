package com.tortenex.ws;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Sets the HTTP response code of the handled message to 500.
 */
public class HttpResponseCodeFaultInterceptor extends AbstractPhaseInterceptor<Message>
{
    /** Creates an instance. */
    public HttpResponseCodeFaultInterceptor()
    {
        // Runs in the SETUP phase and sets 500 on every message it handles, whatever the fault.
        super(Phase.SETUP);
    }

    @Override
    public void handleMessage(final Message message)
    {
        message.put(Message.RESPONSE_CODE, javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
}
