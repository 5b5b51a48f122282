package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.ldap.LdapAccount;
import com.sun.jndi.ldap.ctl.VirtualListViewControl;
import com.sun.jndi.ldap.ctl.VirtualListViewResponseControl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.SortControl;

import org.apache.logging.log4j.Logger;

/**
 * Class that encapsulates lookups in an LDAP directory using the JNDI API. The same logic is used
 * for searches of different types. In those searches the supplied factory is used to determine
 * which actions that are performed on each search result object.
 */
public final class LdapSearcher {
    private static Logger s_log = LogManager.getLogger(LdapSearcher.class.getName());

    private LdapSearcher() {
        // Private constructor to prevent instantiation
    }

    /**
     * Used in LDAP searches to create an object, while reading an LDAP SearchResult, from each
     * object in an LDAP server.
     * 
     * @param <T> the Object representation returned by the SearchResult
     * @param <D> the object type to which a Distinguished Name is represented
     */
    public interface ResultObjectFactory<T, D> {

        /**
         * @param result the SearchResult from which the domain-specific representation of the
         * LDAP search result object is created a SearchResult
         * @param searchContext the search context from which the SearchResult is created 
         * @return Object representation of the SearchResult
         */
        T createResultObject(SearchResult result, String searchContext);

        /**
         * @param resultObject the result object that represents a SearchResult
         * @return a Distinguished Name from a search result object
         */
        D getDistinguishedName(T resultObject);

        /**
         * Should be updated for all duplicate search result objects.
         * 
         * @return a collection of duplicated search result object's Distinguished Names
         */
        Set<D> getDuplicateResults();
    }

    /**
     * Performs a paged LDAP search using the PagedResultsControl, as long as the control is
     * returned by the server.
     * <p>
     * Duplicate objects within this search are skipped.
     * 
     * @param <T> the object type that is returned by the factory when parsing SearchResults
     * @param <D> the object type that represents a Distinguished Name
     * @param context the LDAP JNDI context to use when searching
     * @param searchContext the context in which the LDAP search is performed
     * @param searchFilter the LDAP filter to use
     * @param searchControls the LDAP search controls that determines the search scope and
     * return attributes
     * @param pageSize the number of objects to be included per page
     * @param factory a factory that creates an object from the SearchResult and gets
     * distinguished name of a SearchResults and its related accounts
     * @return a set of search result object representing the Distinguished Names
     * @throws IOException if there is an error creating PagedResultsControl.
     * @throws NamingException if there is a problem while looking up in the server.
     */
    public static <T, D> Set<T> lookupUsingPagedResultsControl(final LdapContext context,
            final String searchContext, final String searchFilter,
            final SearchControls searchControls, final int pageSize,
            final ResultObjectFactory<T, D> factory)
            throws IOException, NamingException {
        s_log.trace("Performing an LDAP search using a PagedResultsControl, looking for '"
                + searchFilter + "' in context '" + searchContext + "' using page size " + pageSize);

        // Deduplication uses T's equals and hashCode; for an object already present, the first one
        // is kept and the later one is reported as a duplicate.
        Set<T> results = new HashSet<T>();
        // Request controls stay on the context for later operations. The control is marked
        // critical, so a server that cannot page should reject the search rather than ignore the
        // control.
        context.setRequestControls(new Control[] {new PagedResultsControl(pageSize, true)});

        byte[] cookie = null;
        int page = 0;
        do {
            s_log.trace("Retrieving page #" + ++page);
            NamingEnumeration<SearchResult> resultEnum = null;
            try {
                resultEnum = context.search(
                        LdapUtilities.getJndiNameFor(searchContext),
                        searchFilter, searchControls);

                while (resultEnum != null && resultEnum.hasMore()) {
                    SearchResult result = resultEnum.next();
                    T resultObject = factory.createResultObject(result, searchContext);
                    if (resultObject == null) {
                        s_log.trace("Failed to create result object, skipping the object");
                        continue;
                    }

                    boolean added = results.add(resultObject);
                    if (!added) {
                        handleDuplicate(factory, resultObject);
                    }
                }
            } catch (OperationNotSupportedException | InvalidSearchFilterException | InvalidSearchControlsException | SizeLimitExceededException e) {
                s_log.warn("Error performing an LDAP search, no more results will be retrieved",
                        e);
                break;
            } catch (NamingException e) {
                s_log.warn("Error performing an LDAP search", e);
                if (!(e instanceof PartialResultException)) {
                    throw e;
                }
            } finally {
                LdapContextFactory.close(resultEnum);
            }

            // Reset before reading the response. Without it, a response lacking the paged control
            // would resend the old cookie and repeat the same page forever.
            cookie = null;
            Control[] controls = context.getResponseControls();
            if (controls != null) {
                s_log.trace("A non-empty set of controls returned");
                for (Control control : controls) {
                    if (control instanceof PagedResultsResponseControl) {
                        s_log.trace("A PagedResultsResponseControl was returned");
                        PagedResultsResponseControl prrc = (PagedResultsResponseControl)control;
                        // getCookie() gives null once the server has no more entries, which ends
                        // the do-while.
                        cookie = prrc.getCookie();
                    } else {
                        s_log.trace("A control with ID " + control.getID() + " was returned");
                    }
                }
            }

            context.setRequestControls(
                    new Control[] {new PagedResultsControl(pageSize, cookie, true)});

        } while (cookie != null);

        s_log.trace("LDAP search using a PagedResultsControl returned #" + results.size()
                + " objects");
        return results;
    }

    /**
     * Performs a paged LDAP search using the VirtualListViewControl together with a SortControl,
     * as long as the control is returned by the server.
     * <p>
     * Duplicate objects within this search are skipped.
     * 
     * @param <T> the object type that is returned by the factory when parsing SearchResults
     * @param <D> the object type that represents a Distinguished Name
     * 
     * @param context the LDAP JNDI context to use when searching
     * @param searchContext the context in which the LDAP search is performed
     * @param searchFilter the LDAP filter to use
     * @param searchControls the LDAP search controls that determines the search scope and return attributes
     * @param pageSize the number of distinguished names to be included per page
     * @param factory a factory that creates an object from the SearchResult and gets
     * distinguished name of a SearchResults and its related accounts
     * 
     * @return a set of search result object representing Distinguished Names
     * @throws IOException if there is an error creating SortControl.
     * @throws NamingException if there is a problem while looking up in the server.
     */
    public static <T, D> Set<T> lookupUsingVirtualListViewControl(final LdapContext context,
            final String searchContext, final String searchFilter,
            final SearchControls searchControls,
            final int pageSize, final ResultObjectFactory<T, D> factory)
            throws IOException, NamingException {
        s_log.trace("Performing an LDAP search using a VirtualListViewControl, looking for '"
                + searchFilter + "' in context '" + searchContext + "' using page size " + pageSize);

        // The server needs a sort order to index the virtual list; this sorts on cn.
        SortControl sortControl = new SortControl(new String[] {"cn"}, true);

        Set<T> results = new HashSet<T>();
        String lastResultDN = null;
        String lastResultDNPreviousPage = null;
        // VLV offsets start at 1.
        int startReadNo = 1;
        int page = 0;
        // 0 tells the server the list size is not yet known; later requests send the size from the
        // last response.
        int contentCount = 0;
        byte[] contextID = null;
        searchLoop:
        while (true) {
            // No entries are requested before the target offset, so every page starts exactly at
            // startReadNo.
            VirtualListViewControl vlvControl = new VirtualListViewControl(
                    startReadNo, contentCount, 0, pageSize, true);
            // Echoes the server's context ID from the previous response; it is null on the first
            // page.
            vlvControl.setContextID(contextID);
            context.setRequestControls(new Control[] {vlvControl, sortControl});

            s_log.trace("Reading page #" + ++page + ", starting from position " + startReadNo);
            int subResultCount = 0;

            NamingEnumeration<SearchResult> resultEnum = null;
            try {
                resultEnum = context.search(
                        LdapUtilities.getJndiNameFor(searchContext),
                        searchFilter, searchControls);

                while (resultEnum != null && resultEnum.hasMore()) {
                    ++subResultCount;
                    SearchResult result = resultEnum.next();
                    String resultDN = result.getNameInNamespace(); 

                    // Prevent infinite search loops
                    if ((lastResultDN != null && lastResultDN.equals(resultDN))
                            || (lastResultDNPreviousPage != null
                            && lastResultDNPreviousPage.equals(resultDN))) {
                        s_log.trace("Search is finished: object " + resultDN
                                + " is returned twice");
                        break searchLoop;
                    }
                    lastResultDN = resultDN;

                    T resultObject = factory.createResultObject(result, searchContext);
                    if (resultObject == null) {
                        s_log.trace("Failed to create result object, skipping the object");
                        continue;
                    }

                    boolean added = results.add(resultObject);
                    if (!added) {
                        handleDuplicate(factory, resultObject);
                    }
                }
            } catch (OperationNotSupportedException | InvalidSearchFilterException | InvalidSearchControlsException | SizeLimitExceededException e) {
                s_log.warn("Error performing an LDAP search, no more results will be retrieved",
                        e);
                break;
            } catch (NamingException e) {
                // Ignore VLV control exceptions 
                s_log.warn("Error performing an LDAP search", e);
            } finally {
                LdapContextFactory.close(resultEnum);
            }
            // Save result
            lastResultDNPreviousPage = lastResultDN;

            // Reset per page, so a page without a VLV response control can end the search only by
            // returning no entries.
            contextID = null;
            contentCount = 0;
            boolean vlvrcFound = false;
            Control[] controls = context.getResponseControls();
            if (controls != null) {
                s_log.trace("A non-empty set of controls returned");
                for (Control control : controls) {
                    if (control instanceof VirtualListViewResponseControl) {
                        s_log.trace("A VirtualListViewResponseControl was returned");
                        VirtualListViewResponseControl vlvrc =
                                (VirtualListViewResponseControl)control;
                        vlvrcFound = true;
                        contentCount = vlvrc.getListSize();
                        contextID = vlvrc.getContextID();
                    } else {
                        s_log.trace("A control with ID " + control.getID() + " was returned");
                    }
                }
            }
            if (subResultCount == 0) {
                s_log.trace("Search is finished: no objects returned by last search");
                break;
            }

            s_log.trace("Search returned #" + subResultCount + " objects");
            // For example, start 1 with 101 entries read gives 102; with a content count of 101
            // the search then stops.
            startReadNo += subResultCount;
            if (vlvrcFound && startReadNo > contentCount) {
                s_log.trace("Search is finished: the next offset ({}) is greater than the content count ({})", startReadNo, contentCount); 
                break;
            }
        }

        s_log.trace("LDAP search using a VirtualListViewControl returned #" + results.size()
                + " objects");
        return results;
    }

    /**
     * Performs an LDAP search using no LDAP controls at all.
     * 
     * @param <T> the object type that is returned by the factory when parsing SearchResults
     * @param <D> the object type that represents a Distinguished Name
     * @param context the LDAP JNDI context to use when searching
     * @param searchContext the context in which the LDAP search is performed
     * @param searchFilter the LDAP filter to use
     * @param searchControls the LDAP search controls that determines the search scope and return attributes
     * @param importLimit the maximum number of imported objects, or 0 or less for no limit
     * @param currentImportCount the current number of imported objects
     * @param factory a factory that creates an object from the SearchResult and gets
     * distinguished name of a SearchResults and its related accounts
     * @return a set of search result object representing the Distinguished Names
     * @throws NamingException if there is a problem while looking up in the server.
     */
    public static <T, D> Set<T> lookupUsingNoRequestControl(final LdapContext context,
            final String searchContext, final String searchFilter,
            final SearchControls searchControls, final int importLimit, 
            final int currentImportCount, final ResultObjectFactory<T, D> factory)
                    throws IOException, NamingException {
        s_log.trace("Performing an LDAP search using no request control, looking for '"
                + searchFilter + "' in context '" + searchContext + "'");

        Set<T> results = new HashSet<T>();

        // The limit was already reached by earlier searches: an empty set is returned without
        // querying.
        if (importLimit > 0 && currentImportCount >= importLimit) {
            s_log.warn("The LDAP import limit has been reached, skipping all search results for context " + searchContext);
            return results;
        }
        
        int objectsReturned = 0;
        NamingEnumeration<SearchResult> resultEnum = null;
        try {
            resultEnum = context.search(
                    LdapUtilities.getJndiNameFor(searchContext),
                    searchFilter, searchControls);

            while (resultEnum.hasMore()) {
                // Counts every entry the server returned, including skipped and duplicate ones.
                // For example, with a limit of 100 and 95 already imported, reading stops after
                // the fifth entry.
                ++objectsReturned;

                SearchResult result = resultEnum.next();
                T resultObject = factory.createResultObject(result, searchContext);
                if (resultObject == null) {
                    s_log.trace("Failed to create result object, skipping the object");
                    continue;
                }

                boolean added = results.add(resultObject);
                if (!added) {
                   handleDuplicate(factory, resultObject);
                }

                if (importLimit > 0 && currentImportCount + objectsReturned >= importLimit) {
                    s_log.warn("The LDAP import limit has been reached, skipping remaining search results for context " + searchContext);
                    break;
                }
            }

        } catch (NamingException e) {
            s_log.warn("Error performing an LDAP search", e);
            if (!(e instanceof PartialResultException)) {
                throw e;
            }
        } finally {
            LdapContextFactory.close(resultEnum);
        }

        s_log.trace("LDAP search using no request control returned #" + results.size()
                + " objects");

        return results;
    }

    private static <T, D> void handleDuplicate(final ResultObjectFactory<T, D> factory, final T resultObject) {
        // getDuplicateResults() must return a mutable set, because the DN of the rejected object
        // is added to it here.
        factory.getDuplicateResults().add(factory.getDistinguishedName(resultObject));
        if (resultObject instanceof LdapAccount) {
            s_log.warn("Duplicate LDAP " + ((LdapAccount) resultObject).getType()
                    + " account found, skipping account: " + resultObject);
        } else {
            s_log.warn("Duplicate LDAP result object found, skipping object: " + resultObject);
        }
    }
}
