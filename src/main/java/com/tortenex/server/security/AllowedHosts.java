package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.security.config.AllowedHostsConfiguration;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheManager;
import com.tortenex.server.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.Logger;

/**
 * This class contains the restrictions on which client hosts are allowed. The allowed hosts can be specified by host names, which are
 * resolved to IP addresses, and by regular expressions matching client IP addresses.
 * <p>
 * Specifying no hosts and no IP expressions means no host restrictions are applied.
 */
public class AllowedHosts {

  private static final Logger s_log = LogManager.getLogger(AllowedHosts.class.getName());

  private final Set<Pattern> m_allowedIpRegexps;
  private final Set<String> m_allowedHosts = new HashSet<String>();

  /**
   * Null when no host names are configured. Host names are only added in the branch that creates
   * the cache, so getHostIPs never sees null.
   */
  private final ItemCache<String, ?, HashSet<String>> m_hostLookupCache;

  /**
   * Creates an allowed hosts object from a default allowed hosts configuration.
   */
  public AllowedHosts() throws ServerInitializationException {
    this(new AllowedHostsConfiguration());
  }

  /**
   * Creates an allowed hosts restriction.
   *
   * @param configuration
   *          the allowed hosts configuration to initialize the restriction config (see {@link AllowedHostsConfiguration#getAllowedHosts() getAllowedHosts()}
   *          and {@link AllowedHostsConfiguration#getAllowedIpRegexps() getAllowedIpRegexps()}) or null
   * @throws ServerInitializationException
   *           in case of an invalid regular expression
   */
  public AllowedHosts(final AllowedHostsConfiguration configuration) throws ServerInitializationException {
    if (configuration == null || CollectionUtil.isEmpty(configuration.getAllowedHosts())) {
      m_hostLookupCache = null;
    } else {
      m_allowedHosts.addAll(configuration.getAllowedHosts());
      // Caches name lookups so DNS is not queried on every check. The cache is registered with the
      // manager and must be released through destroy().
      m_hostLookupCache = ItemCacheManager.getInstance().createItemCache("Hostname Lookup Cache", 30 * 60, false, null);
    }
    m_allowedIpRegexps = new HashSet<Pattern>();
    if (configuration != null && !CollectionUtil.isEmpty(configuration.getAllowedIpRegexps())) {
      for (final String allowedIpRegexp : configuration.getAllowedIpRegexps()) {
        try {
          m_allowedIpRegexps.add(Pattern.compile(allowedIpRegexp));
        } catch (final PatternSyntaxException e) {
          // One invalid pattern fails the whole construction; no partial set is kept.
          throw new ServerInitializationException("Invalid regular expression for allowed hosts: " + allowedIpRegexp, e);
        }
      }
    }
  }

  /**
   * Releases the lookup cache from the shared manager. Without this call the cache stays
   * registered.
   */
  public void destroy() {
    if (m_hostLookupCache != null) {
      ItemCacheManager.getInstance().destroyItemCache(m_hostLookupCache);
    }
  }

  /**
   * Returns a copy of the allowed hosts set.
   *
   * @return a copy of the allowed hosts set
   */
  public Set<String> getAllowedHosts() {
    return new HashSet<String>(m_allowedHosts);
  }

  /**
   * Returns true if access is open, i.e. both {@link #m_allowedHosts} and {@link #m_allowedIpRegexps} are empty.
   *
   * @return true if access is open, i.e. both {@link #m_allowedHosts} and {@link #m_allowedIpRegexps} are empty
   */
  public boolean isOpen() {
    return m_allowedHosts.isEmpty() && m_allowedIpRegexps.isEmpty();
  }

  /**
   * Checks if the host with the specified IP address is allowed. The result is true if access is open, if the IP address matches one of
   * the allowed IP expressions or if it is one of the IP addresses of the allowed hosts. Otherwise the result is false.
   *
   * @param hostIP
   *          an IP address
   * @return true if the host is allowed, otherwise false
   */
  public boolean isHostAddressAllowed(final String hostIP) {
    // Empty configuration allows every client. Otherwise an empty or null IP is always denied.
    if (isOpen()) {
      return true;
    }
    if (StringUtil.isEmpty(hostIP)) {
      return false;
    }
    // Patterns are checked first because they need no name resolution.
    for (final Pattern allowedIpRegexp : m_allowedIpRegexps) {
      if (allowedIpRegexp.matcher(hostIP).matches()) {
        s_log.trace("Client host IP " + hostIP + " matches allowed host IP expression " + allowedIpRegexp);
        return true;
      }
    }

    for (final String allowedHost : m_allowedHosts) {
      // Each allowed host is resolved (via the cache) on every check, so cost grows with the
      // number of configured hosts.
      final HashSet<String> allowedHostIPs = getHostIPs(allowedHost);
      if (allowedHostIPs.contains(hostIP)) {
        s_log.trace("Client host IP " + hostIP + " matches allowed host IP " + allowedHostIPs);
        return true;
      }
    }

    return false;
  }

  private HashSet<String> getHostIPs(final String hostname) {
    HashSet<String> hostIPs = m_hostLookupCache.get(hostname);
    if (hostIPs != null) {
      return hostIPs;
    }

    // All addresses of a host are included. A failed lookup is not cached, so it is retried on the
    // next check. In the meantime the host matches nothing.
    hostIPs = new HashSet<String>();
    try {
      for (final InetAddress address : InetAddress.getAllByName(hostname)) {
        hostIPs.add(address.getHostAddress());
      }
      m_hostLookupCache.put(hostname, hostIPs);
    } catch (final UnknownHostException e) {
      s_log.warn("Cannot resolve hostname to IP address for host " + hostname, e);
    }

    return hostIPs;
  }
}
