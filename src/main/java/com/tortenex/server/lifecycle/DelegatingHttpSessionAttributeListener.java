package com.tortenex.server.lifecycle;

import com.tortenex.logging.LogManager;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.logging.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

/**
 * HttpSessionAttributeListener implementation that delegates all calls to an HttpSessionAttributeListener
 * loaded lazily from a WebApplicationContext.
 */
public class DelegatingHttpSessionAttributeListener implements HttpSessionAttributeListener {

    private static final Logger s_log = LogManager.getLogger(DelegatingHttpSessionAttributeListener.class.getName());
    
    private final WebApplicationContext m_applicationContext; 
    private final String m_listenerBeanName;
    /**
     * Null until the first event arrives, then set exactly once by compareAndSet and never
     * replaced.
     */
    private final AtomicReference<HttpSessionAttributeListener> m_delegateListener;

    /**
     * @param applicationContext WebApplicationContext to load the HttpSessionAttributeListener from on demand. 
     * @param listenerBeanName Bean name of the HttpSession attribute listener in the WebApplicationContext.
     */
    public DelegatingHttpSessionAttributeListener(WebApplicationContext applicationContext, String listenerBeanName) {
        m_applicationContext = applicationContext;
        m_listenerBeanName = listenerBeanName;
        m_delegateListener = new AtomicReference<HttpSessionAttributeListener>();
    }

    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
        getDelegateListener().attributeAdded(event);
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {
        getDelegateListener().attributeRemoved(event);
    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {
        getDelegateListener().attributeReplaced(event);
    }
    
    /**
     * The bean is fetched on the first event, not in the constructor. If getBean throws, nothing
     * is stored, the event fails, and the next event tries again. Threads racing on the first
     * event may each fetch the bean, but all of them get the first instance stored.
     */
    private HttpSessionAttributeListener getDelegateListener() {

        HttpSessionAttributeListener delegateListener;

        delegateListener = m_delegateListener.get();
        if (delegateListener != null) {
            return delegateListener;
        }
        
        // No delegate bean available: get it from the application context
        delegateListener = m_applicationContext.getBean(m_listenerBeanName, HttpSessionAttributeListener.class);
        
        // If another thread already activated a delegate bean, use that one.
        if (m_delegateListener.compareAndSet(null, delegateListener)) {
            // Only the thread whose compareAndSet succeeded logs, so this message appears once per
            // listener.
            s_log.debug(MessageFormat.format("Delegated HttpSessionAttributeListener has been initialized: {0}, class: {1}",
                                             m_listenerBeanName, delegateListener.getClass()));
            return delegateListener;
        }
        else {
            return m_delegateListener.get();
        }
    }

}
