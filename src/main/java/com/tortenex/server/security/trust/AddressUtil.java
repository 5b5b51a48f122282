package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Utility class that determines the available host names and IP addresses of this host.
 * Filters out loopback and local host addresses.
 */
public final class AddressUtil {

    // Instantiate a logger
    private static final Logger s_log = LogManager.getLogger(AddressUtil.class.getName());

    /**
     * Static helpers only. The class cannot be instantiated.
     */
    private AddressUtil()
    {
    }

    /**
     * Returns a list of the host names and IP addresses reported by this host,
     * excluding link local addresses.
     * 
     * @see #lookupLocalAddresses(boolean)
     */
    public static List<String> lookupLocalAddresses()
    {
        // Link-local addresses are excluded by default.
        return lookupLocalAddresses(true);
    }

    /**
     * Returns a list of the host names and IP addresses reported by this host.
     * 
     * Includes general information about the local host and the IP bound to each
     * available network interface (except loopback addresses).
     *
     * Any scope id ('%' suffix) is stripped and all entries are lower-cased.
     * The resulting list is sorted in reverse collation order.
     * 
     * @param excludeLinkLocal Set to true if the link local addresses should be excluded.
     * @return the sorted list of host names and addresses
     */
    public static List<String> lookupLocalAddresses(boolean excludeLinkLocal)
    {
        // The set collapses duplicates after normalisation. The order of the result comes from the
        // sort at the end.
        HashSet<String> set = new HashSet<String>();

        // Add some generic Host information
        try {
            // Throws UnknownHostException when this host's own name does not resolve. The whole
            // block is then skipped and only interface addresses remain.
            InetAddress localHost = InetAddress.getLocalHost();
            String canonicalHostName = localHost.getCanonicalHostName();
            validateAndAdd(set, localHost.getHostName());
            validateAndAdd(set, canonicalHostName);

            // Add any other addresses assigned to this computer name (not just NICs)
            for (InetAddress name : InetAddress.getAllByName(canonicalHostName)) {
                // Loopback addresses are always skipped. Link-local addresses are skipped only
                // when excludeLinkLocal is set.
                if (!(name.isLoopbackAddress()) && !(name.isLinkLocalAddress() && excludeLinkLocal)) {
                    validateAndAdd(set, name.getHostName());
                    // Does a reverse lookup, which may be slow. If the lookup fails, the textual
                    // IP is returned instead.
                    validateAndAdd(set, name.getCanonicalHostName());
                    validateAndAdd(set, name.getHostAddress());
                }
            }
        }
        catch (UnknownHostException e) {
            s_log.warn("Unable to retrieve the host names and IP addresses of the current host", e);
        }

        // Add any IPs by a NIC
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();

                // Skip the loopback interface and interfaces that are down
                if (ni.isLoopback() || !ni.isUp()) {
                    s_log.trace("Skipping network interface: " + ni.getDisplayName());
                    continue;
                }
 
                s_log.trace("Adding the addresses bound to network interface: " + ni.getDisplayName());

                // There are NICs that can have multiple IPs bound
                for (Enumeration<InetAddress> inetAddresses = ni.getInetAddresses(); inetAddresses.hasMoreElements();) {
                    InetAddress inetAddress = inetAddresses.nextElement();

                    // Wildcard and multicast addresses are always skipped, whatever
                    // excludeLinkLocal says.
                    if ((inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress()) ||
                        (inetAddress.isMCGlobal() || inetAddress.isMCLinkLocal() || inetAddress.isMulticastAddress()) ||
                        (inetAddress.isLinkLocalAddress() && excludeLinkLocal)) {
                        s_log.trace("Skipping address: " + inetAddress.getHostAddress());
                    } else {
                        validateAndAdd(set, inetAddress.getCanonicalHostName());
                        validateAndAdd(set, inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            s_log.warn("Unable to retrieve the host names and IP addresses of the current host", e);
        }

        ArrayList<String> result = new ArrayList<String>(set);
        result.sort(new AddressComparator());
        return result;
    }

    /**
     * Returns a list of the addresses of the given server names.
     *
     * For the given host names it will resolve all their corresponding addresses
     * and optionally filter out all of the addresses that are not reachable.
     *
     * @param serverNames the server names or addresses to resolve
     * @param checkIsReachable whether or not to check the availability of the address
     * @param excludeLocal whether or not to exclude loop back addresses
     * @return the list of available addresses
     * @throws SocketException
     */
    public static List<InetAddress> discoverReachableInterfaces(List<String> serverNames, boolean checkIsReachable, boolean excludeLocal)
            throws SocketException {

        List<InetAddress> listOfAddresses = new LinkedList<InetAddress>();

        for (String serverName : serverNames) {

            s_log.debug("Discovering available interfaces for given server name: " + serverName);

            try {
                InetAddress serverAddress = InetAddress.getByName(serverName);

                // A literal address comes back with the same text and is kept as is. A literal
                // written in another form falls through to getAllByName, which yields the same
                // address.
                if (serverAddress.getHostAddress().equals(serverName)) {
                    listOfAddresses.add(serverAddress);
                } else {
                    // Server name given, lookup all addresses.
                    InetAddress[] inetAddresses = InetAddress.getAllByName(serverName);
                    if (inetAddresses != null && inetAddresses.length > 0) {
                        listOfAddresses.addAll(Arrays.asList(inetAddresses));
                    }
                }

            } catch (UnknownHostException e) {
                // Unresolvable names are logged and skipped. If none resolve, the result is empty.
                s_log.warn("Can not resolve given server name: " + serverName);
            }
        }

        List<InetAddress> interfaces = filterAddresses(listOfAddresses, checkIsReachable, excludeLocal);

        return interfaces;
    }

    /**
     * Normalize the given address 's', check for validity and then add it to the given set.
     */
    private static void validateAndAdd(HashSet<String> set, String s)
    {
        // Normalising first lets "LOCALHOST" or "::1%lo0" match the localhost checks. For example,
        // "fe80::1%eth0" becomes "fe80::1".
        String address = stripScopeIdAndDowncase(s);
        if (!("127.0.0.1".equals(address) || "::1".equals(address) || // Remove localhost IP based addresses
              "localhost".equals(address) || "localhost.localdomain".equals(address)))
        { // Remove localhost name based addresses.
            set.add(address);
        } else {
            s_log.trace("Cannot use local host address: " + address);
        }
        return;
    }

    private static List<InetAddress> filterAddresses(List<InetAddress> listOfAddresses, boolean checkIsReachable, boolean excludeLocal) {
        // Only allow one copy of each address (create a Set)
        Set<InetAddress> addresses = new HashSet<InetAddress>(); 

        for (InetAddress inetAddress : listOfAddresses) {
            try {
                s_log.debug("Checking address availability: " + inetAddress.getHostAddress());                

                if (excludeLocal && inetAddress.isLoopbackAddress()) {
                    s_log.debug("Address: " + inetAddress.getHostAddress() + " is excluded since it is a loopback.");
                    continue;
                }

                // The probes run one after another with a 1000 ms timeout each. Five unreachable
                // addresses can take about 5 s.
                if (checkIsReachable && !inetAddress.isReachable(1000)) {
                    s_log.debug("Address: " + inetAddress.getHostAddress() + " is excluded since it is not reachable.");
                    continue;
                }
                
                addresses.add(inetAddress);
                s_log.debug("Adding an interface: " + inetAddress.getHostAddress());

            } catch (IOException e)
            {
                // An I/O failure while probing drops that address.
                s_log.info("Can not reach address: " + inetAddress.getHostAddress() + ", cause: " + e.getMessage());
            }
        }        

        // Copying through a HashSet removes duplicates but loses the input order.
        return new LinkedList<InetAddress>(addresses);
    }

    private static String stripScopeIdAndDowncase(String s)
    {
        // Everything from the first '%' onward is dropped.
        int i = s.indexOf('%');
        String result = (i != -1) ? s.substring(0, i) : s;
        // A fixed locale keeps lower-casing the same on every system locale, for example for 'I'.
        return result.toLowerCase(Locale.ENGLISH);
    }
    
    private static class AddressComparator implements Comparator<String> {
        private final Comparator<Object> m_comparator;
        
        AddressComparator() {
            // Tertiary strength distinguishes case, though all entries are already lower-cased.
            // Ordering is textual, not by numeric address value.
            Collator collator = Collator.getInstance(Locale.ENGLISH);
            collator.setStrength(Collator.TERTIARY);
            m_comparator = collator;
        }

        @Override
        public int compare(String o1, String o2) {
            // Sort in reverse order
            return m_comparator.compare(o2, o1);
        }
    }
}
