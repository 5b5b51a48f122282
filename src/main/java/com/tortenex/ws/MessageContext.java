package com.tortenex.ws;

import com.tortenex.util.Robustness;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.binding.soap.SoapMessage;

/**
 * Defines the context for web service operations.
 * <p>
 * This context class contains the information passed as the context of a request. For service operations handled
 * in the server, the context additionally contains the servlet request and servlet response objects allocated for
 * handling the web service request.
 */
public class MessageContext implements javax.xml.ws.handler.MessageContext
{
    /** Creates an un-initialized instance. */
    public MessageContext()
    {
        m_properties = new HashMap<String, Object>();
    }

    /**
     * Creates an initialized instance.
     *
     * @param message a reference to the {@link SoapMessage} containing the message context information.
     *
     * @exception IllegalArgumentException thrown if the message is {@code null}.
     */
    public MessageContext(final SoapMessage message)
    {
        Robustness.validateArgumentNotNull("message", message);
        // Entries are copied by reference into a new map. Later changes to the SoapMessage's own
        // entries are not seen here, and vice versa.
        m_properties = new HashMap<String, Object>(message.size());
        for (final Map.Entry<String, Object> entry : message.entrySet())
        {
            m_properties.put(entry.getKey(), entry.getValue());
        }

        // the stack trace flag must be copied; this is used in exceptions when creating FaultInfo
        final String key = "faultStackTraceEnabled";
        // getContextualProperty can find the flag outside the message's own entries, which the
        // loop above does not copy. It is copied here so AbstractWebServiceException can read it
        // from this context.
        final Object value = message.getContextualProperty(key);
        if (value != null)
        {
            m_properties.put(key, value);
        }
    }

    /**
     * Gets the current thread-local context.
     *
     * @return
     *      the current thread-local context, or {@code null} if no context is set.
     */
    public static MessageContext getCurrent()
    {
        // The context is per thread. Code running on another thread, such as a worker pool, sees
        // null unless setCurrent was called there.
        return s_context.get();
    }

    /**
     * Sets the current thread-local context.
     *
     * @param context
     *      the current thread-local context. Can be {@code null} if no context is to be set on the thread.
     */
    public static void setCurrent(final MessageContext context)
    {
        // On pooled threads the context must be reset with null after each request; otherwise the
        // next request on that thread inherits this one's properties.
        s_context.set(context);
    }

    /**
     * Gets the servlet request associated with this request.
     *
     * @return the servlet request, or null if this operation is not executed on behalf of a servlet request.
     */
    public HttpServletRequest getServletRequest()
    {
        // Null unless the copied message carried the CXF "HTTP.REQUEST" property.
        return (HttpServletRequest)get("HTTP.REQUEST");
    }

    /**
     * Gets the servlet response associated with this request.
     *
     * @return the servlet response, or null if this operation is not executed on behalf of a servlet response.
     */
    public HttpServletResponse getServletResponse()
    {
        return (HttpServletResponse)get("HTTP.RESPONSE");
    }

    /**
     * Same as getCurrent() != null, for callers that only need to know whether a context is set.
     */
    public static boolean isSet()
    {
        return s_context.get() != null;
    }

    /**
     * Gets the scope of the named property. (Always {@link Scope#HANDLER}).
     *
     * @param name the name.
     *
     * @return {@link Scope#HANDLER}.
     */
    @Override
    public Scope getScope(final String name)
    {
        // Scope is not tracked. Every property reports HANDLER, and setScope below discards its
        // argument.
        return Scope.HANDLER;
    }

    /**
     * Sets the scope (Does nothing).
     *
     * @param name the name of the property.
     * @param scope the scope to use (ignored).
     */
    @Override
    public void setScope(final String name, final Scope scope)
    {
    }

    /**
     * Clears the message context and removes all entries.
     *
     * @see java.util.Map#clear()
     */
    @Override
    public void clear()
    {
        m_properties.clear();
    }

    /**
     * Does this message context contain a mapping for the named property?
     *
     * @param key the property key.
     *
     * @return {@code true} if the property exists in the collection.
     *
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    @Override
    public boolean containsKey(final Object key)
    {
        return m_properties.containsKey(key);
    }

    /**
     * Does this message context contain a mapping with the given value?
     *
     * @param value the property value.
     *
     * @return {@code true} if the property value exists in the collection.
     *
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    @Override
    public boolean containsValue(final Object value)
    {
        return m_properties.containsValue(value);
    }

    /**
     * Gets a set of mappings from context properties to their values.
     *
     * @return a set of mappings.
     *
     * @see java.util.Map#entrySet()
     */
    @Override
    public Set<Map.Entry<String, Object>> entrySet()
    {
        // The returned views are backed by the internal HashMap, so changes through them change
        // this context. The map is unsynchronized, so one context belongs to one thread at a time.
        return m_properties.entrySet();
    }

    /**
     * Gets the value of the property mapped to the given key. Returns {@code null} if the mapping does not exist.
     *
     * @param key the property key whose value is to be returned
     *
     * @return the property value.
     *
     * @see java.util.Map#get(java.lang.Object)
     */
    @Override
    public Object get(final Object key)
    {
        return m_properties.get(key);
    }

    /**
     * Is the collection empty?
     *
     * @return {@code true} if empty.
     *
     * @see java.util.Map#isEmpty()
     */
    @Override
    public boolean isEmpty()
    {
        return m_properties.isEmpty();
    }

    /**
     * Gets a set view of the keys of the mapping.
     *
     * @return a set view of the context property names.
     *
     * @see java.util.Map#keySet()
     */
    @Override
    public Set<String> keySet()
    {
        return m_properties.keySet();
    }

    /**
     * Sets the value of a property and associates it with the property key. If the property key already exists, the previous
     * value is returned.
     *
     * @param key the property key to associate the value with
     * @param value the value of the property to be set.
     *
     * @return the old value associated with the property or {@code null}.
     *
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    @Override
    public Object put(final String key, final Object value)
    {
        return m_properties.put(key, value);
    }

    /**
     * Copies a series of properties to the map.
     *
     * @param m the map that contains the properties to set.
     *
     * @see java.util.Map#putAll(java.util.Map)
     */
    @Override
    public void putAll(final Map<? extends String, ? extends Object> m)
    {
        m_properties.putAll(m);
    }

    /**
     * Removes a property from the context.
     *
     * @param key the property to remove.
     *
     * @return the value of the property or {@code null} if the property does not exist.
     *
     * @see java.util.Map#remove(java.lang.Object)
     */
    @Override
    public Object remove(final Object key)
    {
        return m_properties.remove(key);
    }

    /**
     * The number of properties.
     *
     * @return the number of properties.
     *
     * @see java.util.Map#size()
     */
    @Override
    public int size()
    {
        return m_properties.size();
    }

    /**
     * Gets a collection of the values mapped by the context.
     *
     * @return a view of the values.
     *
     * @see java.util.Map#values()
     */
    @Override
    public Collection<Object> values()
    {
        return m_properties.values();
    }

    /** The container of the properties. */
    private final Map<String, Object> m_properties;
    /** The thread-local message context. */
    private static ThreadLocal<MessageContext> s_context = new ThreadLocal<MessageContext>();
}
