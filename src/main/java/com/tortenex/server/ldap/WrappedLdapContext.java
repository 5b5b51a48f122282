/*
 * Wraps an LdapContext so that one search form survives transient directory failures, while every
 * other LdapContext method passes straight through to the inner context. All public methods are
 * synchronized on the wrapper, because search(String, String, SearchControls) may close the inner
 * context and replace it with a fresh one from LdapContextFactory, and no other call may reach the
 * inner context during that swap. Retries wait with exponential backoff. Whether the context is
 * refreshed before a retry depends on the refresh policy in the factory's LdapConfig. Closing the
 * wrapper closes the inner context and then hands this wrapper back to the factory through
 * discardContext.
 */
package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InsufficientResourcesException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;

import org.apache.logging.log4j.Logger;

/**
 * Wrapper for a LDAP context which retries searches that fail with transient errors.
 */
public class WrappedLdapContext implements LdapContext {
    private static final Logger s_log = LogManager.getLogger(WrappedLdapContext.class.getName());

    /**
     * Total number of search tries, the first included, so a search that keeps failing transiently
     * waits three times (1, 2 and 4 seconds, 7 seconds in all) before the fourth failure is
     * rethrown.
     */
    private static final int MAX_ATTEMPTS = 4;
    /**
     * Base wait in milliseconds for the backoff; the wait after attempt i is this value times 2 to
     * the power i - 1.
     */
    private static final long RETRY_TIMESCALE = 1000;

    /**
     * Source of replacement contexts and of the LdapConfig holding the refresh policy; it is also
     * the party told when this wrapper closes.
     */
    private final LdapContextFactory m_contextFactory;

    /**
     * Not final because refreshContext swaps it. It is read and replaced only inside synchronized
     * methods, since refreshContext runs only from the synchronized search, so no caller sees the
     * swap half-done.
     */
    private LdapContext m_context;

    /**
     * Stores both arguments as given; every delegating method dereferences the context, so it must
     * be non-null.
     */
    public WrappedLdapContext(LdapContextFactory contextFactory, LdapContext context) {
        m_contextFactory = contextFactory;
        m_context = context;
    }

    /**
     * Like each pass-through below, this takes the wrapper's lock so that it cannot run while a
     * retrying search is replacing m_context.
     */
    @Override
    public synchronized Object addToEnvironment(final String propName, final Object propVal) throws NamingException {
        return m_context.addToEnvironment(propName, propVal);
    }

    @Override
    public synchronized void bind(final Name name, final Object obj) throws NamingException {
        m_context.bind(name, obj);
    }

    @Override
    public synchronized void bind(final String name, final Object obj) throws NamingException {
        m_context.bind(name, obj);
    }

    /**
     * Closes the inner context first; if that throws, the exception leaves before discardContext
     * is called, so the factory is not told.
     */
    @Override
    public synchronized void close() throws NamingException {
        m_context.close();
        m_contextFactory.discardContext(this);
    }

    @Override
    public synchronized Name composeName(final Name name, final Name prefix) throws NamingException {
        return m_context.composeName(name, prefix);
    }

    @Override
    public synchronized String composeName(final String name, final String prefix) throws NamingException {
        return m_context.composeName(name, prefix);
    }

    @Override
    public synchronized Context createSubcontext(final Name name) throws NamingException {
        return m_context.createSubcontext(name);
    }

    @Override
    public synchronized Context createSubcontext(final String name) throws NamingException {
        return m_context.createSubcontext(name);
    }

    @Override
    public synchronized void destroySubcontext(final String name) throws NamingException {
        m_context.destroySubcontext(name);
    }

    @Override
    public synchronized void destroySubcontext(final Name name) throws NamingException {
        m_context.destroySubcontext(name);
    }

    @Override
    public synchronized Hashtable<?, ?> getEnvironment() throws NamingException {
        return m_context.getEnvironment();
    }

    @Override
    public synchronized String getNameInNamespace() throws NamingException {
        return m_context.getNameInNamespace();
    }

    @Override
    public synchronized NameParser getNameParser(final String name) throws NamingException {
        return m_context.getNameParser(name);
    }

    @Override
    public synchronized NameParser getNameParser(final Name name) throws NamingException {
        return m_context.getNameParser(name);
    }

    @Override
    public synchronized NamingEnumeration<NameClassPair> list(final String name) throws NamingException {
        return m_context.list(name);
    }

    @Override
    public synchronized NamingEnumeration<NameClassPair> list(final Name name) throws NamingException {
        return m_context.list(name);
    }

    @Override
    public synchronized NamingEnumeration<Binding> listBindings(final String name) throws NamingException {
        return m_context.listBindings(name);
    }

    @Override
    public synchronized NamingEnumeration<Binding> listBindings(final Name name) throws NamingException {
        return m_context.listBindings(name);
    }

    @Override
    public synchronized Object lookup(final String name) throws NamingException {
        return m_context.lookup(name);
    }

    @Override
    public synchronized Object lookup(final Name name) throws NamingException {
        return m_context.lookup(name);
    }

    @Override
    public synchronized Object lookupLink(final String name) throws NamingException {
        return m_context.lookupLink(name);
    }

    @Override
    public synchronized Object lookupLink(final Name name) throws NamingException {
        return m_context.lookupLink(name);
    }

    @Override
    public synchronized void rebind(final Name name, final Object obj) throws NamingException {
        m_context.rebind(name, obj);
    }

    @Override
    public synchronized void rebind(final String name, final Object obj) throws NamingException {
        m_context.rebind(name, obj);
    }

    @Override
    public synchronized Object removeFromEnvironment(final String propName) throws NamingException {
        return m_context.removeFromEnvironment(propName);
    }

    @Override
    public synchronized void rename(final Name oldName, final Name newName) throws NamingException {
        m_context.rename(oldName, newName);
    }

    @Override
    public synchronized void rename(final String oldName, final String newName) throws NamingException {
        m_context.rename(oldName, newName);
    }

    @Override
    public synchronized void unbind(final Name name) throws NamingException {
        m_context.unbind(name);
    }

    @Override
    public synchronized void unbind(final String name) throws NamingException {
        m_context.unbind(name);
    }

    @Override
    public synchronized void bind(final Name name, final Object obj, final Attributes attrs) throws NamingException {
        m_context.bind(name, obj, attrs);
    }

    @Override
    public synchronized void bind(final String name, final Object obj, final Attributes attrs) throws NamingException {
        m_context.bind(name, obj, attrs);
    }

    @Override
    public synchronized DirContext createSubcontext(final Name name, final Attributes attrs) throws NamingException {
        return m_context.createSubcontext(name, attrs);
    }

    @Override
    public synchronized DirContext createSubcontext(final String name, final Attributes attrs) throws NamingException {
        return m_context.createSubcontext(name, attrs);
    }

    @Override
    public synchronized Attributes getAttributes(final Name name) throws NamingException {
        return m_context.getAttributes(name);
    }

    @Override
    public synchronized Attributes getAttributes(final Name name, final String[] attrIds) throws NamingException {
        return m_context.getAttributes(name, attrIds);
    }

    @Override
    public synchronized Attributes getAttributes(final String name) throws NamingException {
        return m_context.getAttributes(name);
    }

    @Override
    public synchronized Attributes getAttributes(final String name, final String[] attrIds) throws NamingException {
        return m_context.getAttributes(name, attrIds);
    }

    @Override
    public synchronized DirContext getSchema(final String name) throws NamingException {
        return m_context.getSchema(name);
    }

    @Override
    public synchronized DirContext getSchema(final Name name) throws NamingException {
        return m_context.getSchema(name);
    }

    @Override
    public synchronized DirContext getSchemaClassDefinition(final String name) throws NamingException {
        return m_context.getSchemaClassDefinition(name);
    }

    @Override
    public synchronized DirContext getSchemaClassDefinition(final Name name) throws NamingException {
        return m_context.getSchemaClassDefinition(name);
    }

    @Override
    public synchronized void modifyAttributes(final String name, final ModificationItem[] mods) throws NamingException {
        m_context.modifyAttributes(name, mods);
    }

    @Override
    public synchronized void modifyAttributes(final Name name, final ModificationItem[] mods) throws NamingException {
        m_context.modifyAttributes(name, mods);
    }

    @Override
    public synchronized void modifyAttributes(final String name, final int modOp, final Attributes attrs) throws NamingException {
        m_context.modifyAttributes(name, modOp, attrs);
    }

    @Override
    public synchronized void modifyAttributes(final Name name, final int modOp, final Attributes attrs) throws NamingException {
        m_context.modifyAttributes(name, modOp, attrs);
    }

    @Override
    public synchronized void rebind(final String name, final Object obj, final Attributes attrs) throws NamingException {
        m_context.rebind(name, obj, attrs);
    }

    @Override
    public synchronized void rebind(final Name name, final Object obj, final Attributes attrs) throws NamingException {
        m_context.rebind(name, obj, attrs);
    }

    /**
     * This and the other search overloads, except search(String, String, SearchControls), go
     * straight through, so a transient error from them reaches the caller on the first failure.
     */
    @Override
    public synchronized NamingEnumeration<SearchResult> search(final String name, final String filterExpr, final Object[] filterArgs, final SearchControls cons) throws NamingException {
        return m_context.search(name, filterExpr, filterArgs, cons);
    }

    @Override
    public synchronized NamingEnumeration<SearchResult> search(final String name, final Attributes matchingAttributes, final String[] attributesToReturn) throws NamingException {
        return m_context.search(name, matchingAttributes, attributesToReturn);
    }

    @Override
    public synchronized NamingEnumeration<SearchResult> search(final Name name, final Attributes matchingAttributes) throws NamingException {
        return m_context.search(name, matchingAttributes);
    }

    @Override
    public synchronized NamingEnumeration<SearchResult> search(final String name, final Attributes matchingAttributes) throws NamingException {
        return m_context.search(name, matchingAttributes);
    }

    @Override
    public synchronized NamingEnumeration<SearchResult> search(final Name name, final String filterExpr, final Object[] filterArgs, final SearchControls cons) throws NamingException {
        return m_context.search(name, filterExpr, filterArgs, cons);
    }

    /**
     * The only retrying method. Each pass of the loop makes one search call and then either breaks
     * on success or handles the failure. The loop therefore ends by a break or a throw, and the
     * value returned is what the last successful call gave.
     */
    @Override
    public synchronized NamingEnumeration<SearchResult> search(final String name, final String filter, final SearchControls cons) throws NamingException {
        NamingEnumeration<SearchResult> result = null;

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                result = m_context.search(name, filter, cons);
                break;
            } catch (CommunicationException | InsufficientResourcesException | NoInitialContextException | ServiceUnavailableException e) {
                // On the last attempt the same exception is rethrown without waiting, so the
                // caller sees the original exception rather than a wrapped one.
                if (i == MAX_ATTEMPTS) {
                    s_log.debug(getErrorMessage(e) + ", giving up after " + MAX_ATTEMPTS + " attempts", e);
                    throw e;
                }
                // Exponential backoff before the next attempt.
                long time = RETRY_TIMESCALE * (long) Math.pow(2, i - 1);
                // With the timescale of 1000 ms, attempts 1, 2 and 3 are followed by waits of
                // 1000, 2000 and 4000 ms. The lock stays held while sleeping, so other calls on
                // this wrapper block meanwhile.
                try {
                    Thread.sleep(time);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored so the caller can still see it. The original
                    // LDAP exception is thrown because the method may only throw NamingException.
                    s_log.debug("Could not repeat the search operation because the thread was interrupted", ie);
                    Thread.currentThread().interrupt();
                    throw e;
                }
                // The policy is fetched from the factory's config on every retry instead of being
                // kept.
                LdapContextRefreshPolicy ldapContextRefreshPolicy = m_contextFactory.getLdapConfig().getLdapContextRefreshPolicy();

                // && binds tighter than ||: ALWAYS refreshes before each retry, up to three times,
                // and FIRST refreshes only after the first failure. Any other policy only waits
                // and retries on the same context.
                if (ldapContextRefreshPolicy == LdapContextRefreshPolicy.ALWAYS || i == 1 && ldapContextRefreshPolicy == LdapContextRefreshPolicy.FIRST) {
                    s_log.debug(getErrorMessage(e) + ", refreshing LDAP context and retrying", e);
                    // A NamingException from the refresh is not caught by the sibling catch below,
                    // so it leaves search at once and ends the retries.
                    refreshContext();
                } else {
                    s_log.debug(getErrorMessage(e) + ", retrying", e);
                }
            } catch (NamingException e) {
                // Any NamingException not listed above is treated as permanent and rethrown
                // without a retry.
                s_log.debug("Error performing LDAP search operation, giving up since the error is permanent", e);
                throw e;
            }
        }

        return result;
    }

    /**
     * Replaces the inner context with a new one from the factory and copies the old request
     * controls onto it, so controls set through setRequestControls survive a refresh.
     */
    private void refreshContext() throws NamingException {
        // Taken before the old context is closed, for copying onto the replacement.
        Control[] requestControls = m_context.getRequestControls();
        try {
            // A failure closing the old context is logged and ignored, since that context is
            // dropped either way.
            m_context.close();
        } catch (NamingException e) {
            s_log.debug("Error closing old LDAP context (ignored)", e);
        }
        try {
            // If the factory throws here, m_context still refers to the old context, which has
            // already been closed; if setRequestControls throws, the new context stays in place
            // without the controls.
            m_context = m_contextFactory.createContextForWrapper();
            m_context.setRequestControls(requestControls);
        } catch (NamingException e) {
            s_log.debug("Error refreshing LDAP context: " + getErrorMessage(e) + ", giving up", e);
            throw e;
        }
    }

    /**
     * Maps an exception to fixed log text by its type. The fallback text is reached only from
     * refreshContext, whose failure can be any NamingException.
     */
    private String getErrorMessage(final NamingException e) {
        if (e instanceof CommunicationException) {
            return "Error communicating with LDAP directory";
        }
        if (e instanceof InsufficientResourcesException) {
            return "Insufficient resources";
        }
        if (e instanceof NoInitialContextException) {
            return "LDAP connection has been closed";
        }
        if (e instanceof ServiceUnavailableException) {
            return "Service is not available";
        }
        return "Error searching LDAP directory";
    }

    /**
     * Takes the same arguments as the retrying overload but with a Name, and makes a single
     * attempt.
     */
    @Override
    public synchronized NamingEnumeration<SearchResult> search(final Name name, final String filter, final SearchControls cons) throws NamingException {
        return m_context.search(name, filter, cons);
    }

    @Override
    public synchronized NamingEnumeration<SearchResult> search(final Name name, final Attributes matchingAttributes, final String[] attributesToReturn) throws NamingException {
        return m_context.search(name, matchingAttributes, attributesToReturn);
    }

    @Override
    public synchronized ExtendedResponse extendedOperation(final ExtendedRequest request) throws NamingException {
        return m_context.extendedOperation(request);
    }

    @Override
    public synchronized Control[] getConnectControls() throws NamingException {
        return m_context.getConnectControls();
    }

    @Override
    public synchronized Control[] getRequestControls() throws NamingException {
        return m_context.getRequestControls();
    }

    @Override
    public synchronized Control[] getResponseControls() throws NamingException {
        return m_context.getResponseControls();
    }

    /**
     * Returns the inner context's new instance itself, not a WrappedLdapContext, so searches
     * through it get no retry or refresh.
     */
    @Override
    public synchronized LdapContext newInstance(final Control[] requestControls) throws NamingException {
        return m_context.newInstance(requestControls);
    }

    /**
     * Acts on whichever inner context is current, which after a refresh is the replacement from
     * the factory.
     */
    @Override
    public synchronized void reconnect(final Control[] connControls) throws NamingException {
        m_context.reconnect(connControls);
    }

    /**
     * Sets controls on the current inner context; refreshContext reads them back from it and
     * applies them to any replacement.
     */
    @Override
    public synchronized void setRequestControls(final Control[] requestControls) throws NamingException {
        m_context.setRequestControls(requestControls);
    }
}
