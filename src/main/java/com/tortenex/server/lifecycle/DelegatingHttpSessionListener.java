package com.tortenex.server.lifecycle;

import com.tortenex.logging.LogManager;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

/**
 * HttpSessionListener implementation that delegates all calls to an HttpSessionListener
 * loaded lazily from a WebApplicationContext.
 */
public class DelegatingHttpSessionListener implements HttpSessionListener {

    private static final Logger s_log = LogManager.getLogger(DelegatingHttpSessionListener.class.getName());
    
    private final WebApplicationContext m_applicationContext; 
    private final String m_listenerBeanName;
    /**
     * Empty until the first session event, then fixed for the life of this listener.
     */
    private final AtomicReference<HttpSessionListener> m_delegateListener;

    /**
     * @param applicationContext WebApplicationContext to load the HttpSessionListener from on demand. 
     * @param listenerBeanName Bean name of the HttpSession listener in the WebApplicationContext.
     */
    public DelegatingHttpSessionListener(WebApplicationContext applicationContext, String listenerBeanName) {
        m_applicationContext = applicationContext;
        m_listenerBeanName = listenerBeanName;
        m_delegateListener = new AtomicReference<HttpSessionListener>();
    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
        getDelegateListener().sessionCreated(se);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        getDelegateListener().sessionDestroyed(se);
    }
    
    /**
     * The bean lookup waits for the first sessionCreated or sessionDestroyed call. A getBean
     * failure leaves the reference empty and propagates to the caller. Concurrent first calls all
     * end up using the single instance that won compareAndSet.
     */
    private HttpSessionListener getDelegateListener() {

        HttpSessionListener delegateListener;

        delegateListener = m_delegateListener.get();
        if (delegateListener != null) {
            return delegateListener;
        }
        
        // No delegate bean available: get it from the application context
        delegateListener = m_applicationContext.getBean(m_listenerBeanName, HttpSessionListener.class);
        
        // If another thread already activated a delegate bean, use that one.
        if (m_delegateListener.compareAndSet(null, delegateListener)) {
            // Reached by just one thread, so the initialization is logged once.
            s_log.debug(MessageFormat.format("Delegated HttpSessionListener has been initialized: {0}, class: {1}",
                                             m_listenerBeanName, delegateListener.getClass()));
            return delegateListener;
        }
        else {
            return m_delegateListener.get();
        }
    }

}
