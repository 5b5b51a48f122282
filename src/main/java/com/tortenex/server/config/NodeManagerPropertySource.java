/*
 * Builds the node manager's Spring property source from a Properties object. On construction it
 * fills in defaults, clamps numeric settings, trims every value and then prints the resulting
 * configuration. The static helpers derive file locations from one working directory, which is
 * resolved from system properties, and they collect this machine's host names and addresses.
 * setDefaults uses both to fill in the install directory, the configuration and keystore paths,
 * and the host name list. getProperty reads the same Properties object that the constructor
 * changed in place, so the caller's object carries the defaults too.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.springframework.core.env.PropertySource;
import org.springframework.util.StringUtils;

public class NodeManagerPropertySource extends PropertySource<Properties> {
    private static final Logger s_log = LogManager.getLogger(NodeManagerPropertySource.class.getName());

    /**
     * System property naming the working directory; getWorkingDirectory checks it before
     * catalina.base and user.dir.
     */
    public static final String NM_HOME = "nm.home";

    public static final String CONFIG_DIR_NAME = "config";

    public static final String CONFIG_FILE_JSON = "config.json";

    public static final String TRUST_DIR_NAME = "trust";

    public static final String KEYSTORE_FILE = "keystore.p12";

    public static final String NODEMANAGER_HOST = "nodemanager.host";

    public static final String NODEMANAGER_HOST_NAMES = "nodemanager.host.names";

    public static final String NODEMANAGER_CONFIGURATION = "nodemanager.configuration";

    // NM communication port
    public static final String NODEMANAGER_PORT = "nodemanager.communication.port";

    // NM registration port
    public static final String NODEMANAGER_CLEAR_TEXT_PORT = "nodemanager.registration.port";

    /**
     * setDefaults always overwrites this key with getWorkingDirectory(), so any value supplied in
     * the source is replaced.
     */
    public static final String NODEMANAGER_INSTALL_DIR = "nodemanager.install.dir";

    public static final String USER_DIR = "user.dir";

    /**
     * logPropertyChanges leaves this key out of its output, along with the keystore password key.
     */
    public static final String NODEMANAGER_PASSWORD = "nodemanager.supervisor.password";

    public static final String NODEMANAGER_NODE_EXPIRE = "nodemanager.expire-offline";

    public static final String NODEMANAGER_HEARTBEAT_THRESHOLD = "nodemanager.heartbeat.threshold";

    // Client-side configuration of external nodes
    public static final String NODEMANAGER_SUPERVISOR_HOST = "server.name";

    public static final String NODEMANAGER_SUPERVISOR_PORT = "server.backend.communication.port";

    public static final String NODEMANAGER_SUPERVISOR_CLEAR_TEXT_PORT = "server.backend.registration.port";

    public static final String NODEMANAGER_SUPERVISOR_LIST = "nodemanager.supervisor.known";

    public static final String NODEMANAGER_PACKAGE_VERSION = "nodemanager.bundle.version";

    // if we run a standalone node
    public static final String NODEMANAGER_REMOTE = "nodemanager.remote";

    // Version backup.
    public static final String NODEMANAGER_PACKAGE_VERSION_BAK = "nodemanager.bundle.backup";

    // SSL settings for a secure communication of REST API.
    // keystore file is a .p12 file.
    private static final String NODEMANAGER_KEYSTORE_PASS = "nodemanager.keystore.pass";

    public static final String NODEMANAGER_KEYSTORE_LOCATION = "nodemanager.keystore.location";

    // Logging configuration file name
    public static final String NODEMANAGER_LOGGING_LEVEL = "log4j2.xml";

    // Http Timeouts
    private static final String NODEMANAGER_HTTP_REQUEST_TIMEOUT = "http.non-streaming.connection-request-timeout";

    private static final String NODEMANAGER_HTTP_CONNECT_TIMEOUT = "http.non-streaming.connect-timeout";

    private static final String NODEMANAGER_HTTP_READ_TIMEOUT = "http.non-streaming.read-timeout";

    private static final String NODEMANAGER_HTTP_LONG_CONNECT_TIMEOUT = "http.long-connect-timeout";

    private static final String NODEMANAGER_HTTP_LONG_READ_TIMEOUT = "http.long-read-timeout";

    // Shutdown of Tomcat, and after a delay, shutting down the NodeManager
    public static final String NODEMANAGER_SERVICE_SHUTDOWN_DELAY = "nodemanager.service.shutdown.delay";

    // Node manager id
    public static final String NODEMANAGER_ID = "com/tortenex/node-manager.id";

    // Option to use host name or host ip in generated NM configuration
    public static final String NODEMANAGER_USE_IP = "nodemanager.use.ip";

    // If we should force a memory dump after a number of stalled or failed status updates
    public static final String NODEMANAGER_DUMP_MEMORY_INTERVAL = "nodemanager.memorydump-after-failures";

    // Topology inspection interval
    public static final String NODEMANAGER_TOPOLOGY_INSPECTION_INTERVAL = "nodemanager.topology.inspection-interval";

    // Topology cache timeout
    public static final String NODEMANAGER_TOPOLOGY_CACHE_TIMEOUT = "nodemanager.topology.cache-timeout";

    // Whether the topology cache is enabled
    public static final String NODEMANAGER_TOPOLOGY_CACHE_ENABLED = "nodemanager.topology.cache-enabled";

    public static final String NODEMANAGER_TOPOLOGY_CACHE_ABSTIMEOUT = "nodemanager.topology.cache-timeout-absolute";

    private static final String CUSTOM_LOG_FILE_NAME = "logging.properties";

    public static final String NODEMANAGER_CORE_POOL_SIZE = "nodemanager.core-pool-size";

    public static final String NODEMANAGER_CORE_POOL_MAX_SIZE = "nodemanager.maximum-pool-size";

    public static final String NODEMANAGER_CORE_POOL_KEEPALIVE_TIME = "nodemanager.core-pool-keep-alive-time";

    public static final String LOG_CONFIG_NAME = "log-config";

    public static final String NODEMANAGER_AUTO_CFG_MAX_TRIES = "nodemanager.autoconfigure.pre-check.max-tries";

    public static final String NODEMANAGER_AUTO_CFG_RETRY_DELAY = "nodemanager.autoconfigure.pre-check.retry-delay-seconds";

    /**
     * An empty source is left untouched: no defaults, no trimming and no logging. Otherwise the
     * steps run in this order. Defaults come first, so that trimming also turns the Boolean
     * cache-enabled default into the String "true" that getProperty can return. Logging comes
     * last, so it shows the final values.
     */
    public NodeManagerPropertySource(String name, final Properties source) {
        super(name, source);
        if (source.isEmpty()) {
            s_log.warn("No default preferences configured.");
        } else {
            // Set defaults for mandatory properties
            setDefaults(source);
            // Trim so we don't get leading or trailing whitespaces.
            trimProperties(source);
            // Log the configuration
            logPropertyChanges(source, true);
        }
    }

    /**
     * Each value is rewritten as its trimmed toString() under the key's string form, so " 42 " is
     * stored as "42" and a non-String value becomes its string form.
     */
    private void trimProperties(final Properties source) {
        source.entrySet().stream()
                .forEach(e -> source.setProperty(e.getKey().toString(), e.getValue().toString().trim()));
    }

    @Override
    public Object getProperty(final String name) {
        // Properties.getProperty returns null both for a missing key and for a key whose value is
        // not a String.
        final String value = getSource().getProperty(name);
        if (s_log.isTraceEnabled()) {
            s_log.trace("Returning '" + value + "' as value of property '" + name + "'");
        }
        return value;
    }

    /**
     * Resolved afresh on each call from system properties, in this order: nm.home as it stands,
     * else catalina.base plus "../nm", else user.dir. For a catalina.base of /opt/tomcat the
     * result is /opt/tomcat/../nm, because getAbsolutePath does not collapse "..". Only a null
     * nm.home triggers the fallback, so an empty one is returned as it is.
     */
    public static String getWorkingDirectory() {
        String workingDirectory = System.getProperty(NM_HOME);
        // Fall back on catalina.base to get at ../nm
        if (workingDirectory == null) {
            String catalinaBase = System.getProperty("catalina.base");
            if (StringUtil.isEmpty(catalinaBase)) {
                s_log.warn("nm.home variable not present. Falling back to user.dir");
                workingDirectory = System.getProperty(USER_DIR);
            } else {
                workingDirectory = new File(catalinaBase, "../nm").getAbsolutePath();
                s_log.debug("nm.home variable not present. Falling back to location relative to catalina.base");
            }
        }

        return workingDirectory;
    }

    public static String getConfigurationFile() {
        // With a working directory of /opt/nm on a Unix-like system this gives
        // /opt/nm/config/config.json. The logging, keystore and log template helpers below build
        // their paths the same way, under config or trust.
        return getWorkingDirectory() + File.separator + CONFIG_DIR_NAME + File.separator + CONFIG_FILE_JSON;
    }

    public static String getLoggingConfigFile() {
        return getWorkingDirectory() + File.separator + CONFIG_DIR_NAME + File.separator + NODEMANAGER_LOGGING_LEVEL;
    }

    public static String getKeystoreFile() {
        return getWorkingDirectory() + File.separator + TRUST_DIR_NAME + File.separator + KEYSTORE_FILE;
    }

    public static String getLogTemplateDirectory() {
        return getWorkingDirectory() + File.separator + CONFIG_DIR_NAME + File.separator + LOG_CONFIG_NAME;
    }

    /**
     * Public entry point that writes to the logger at info level. The constructor calls the
     * private variant with stdout set to true, so its listing goes to standard output instead.
     */
    public static void logPropertyChanges(final Properties properties) {
        logPropertyChanges(properties, false);
    }

    /**
     * Keys are listed in sorted order and the keystore and supervisor password entries are never
     * printed. Values are read with getProperty, so a non-String value shows as null.
     */
    private static void logPropertyChanges(
            final Properties properties,
            boolean stdout) {
        // sorted() uses the keys' natural ordering, so it relies on the keys being mutually
        // Comparable, as String keys are.
        properties.keySet().stream().filter(k -> !NODEMANAGER_KEYSTORE_PASS.equals(k.toString())
                && !NODEMANAGER_PASSWORD.equals(k.toString())).sorted().forEach(
                k -> {
                    if (stdout) {
                        System.out.println(
                                "Defining configuration (system.out): " + k + ": " + properties.getProperty(k.toString()));
                    } else {
                        s_log.info("Defining configuration: " + k + ": " + properties.getProperty(k.toString()));
                    }
                });
    }

    /**
     * Most keys get a default only when they have no String value, and present values are kept
     * unless a clamping helper rewrites them. The install directory and the host name list are
     * always overwritten.
     */
    private void setDefaults(Properties properties) {
        if (properties.getProperty(NODEMANAGER_CONFIGURATION, null) == null) {
            properties.setProperty(NODEMANAGER_CONFIGURATION, getConfigurationFile());
        }

        if (properties.getProperty(NODEMANAGER_KEYSTORE_LOCATION, null) == null) {
            properties.setProperty(NODEMANAGER_KEYSTORE_LOCATION, getKeystoreFile());
        }

        // Node expire - default is to remove it instantly (expiration time
        // = -1)
        if (properties.getProperty(NODEMANAGER_NODE_EXPIRE, null) == null) {
            // Don't allow a residual of nodes not running
            properties.setProperty(NODEMANAGER_NODE_EXPIRE, "-1");
        }

        // Heartbeat threshold default = 12000, also the minimum
        if (properties.getProperty(NODEMANAGER_HEARTBEAT_THRESHOLD, null) == null) {
            properties.setProperty(NODEMANAGER_HEARTBEAT_THRESHOLD, "12000");
        } else {
            String property = properties.getProperty(NODEMANAGER_HEARTBEAT_THRESHOLD);
            int value = -1;
            try {
                value = Integer.parseInt(property);
                // Values below 12000 and anything that is not an integer become 12000. For
                // example, "5000" is stored as "12000", "15000" stays "15000", and "abc" becomes
                // "12000".
                if (value <= 11999) {
                    // Default is 12000
                    value = 12000;
                }
            } catch (NumberFormatException e) {
                value = 12000;
            }

            properties.setProperty(NODEMANAGER_HEARTBEAT_THRESHOLD, String.valueOf(value));

        }

        // Memory dump after failures is disabled by default.
        if (properties.getProperty(NODEMANAGER_DUMP_MEMORY_INTERVAL, null) == null) {
            properties.setProperty(NODEMANAGER_DUMP_MEMORY_INTERVAL, "-1");
        }

        // Update interval for topology inspection
        getDefaultForAboveZero(properties, NODEMANAGER_TOPOLOGY_INSPECTION_INTERVAL, 10);

        // Topology cache timeout
        getDefaultForAboveZero(properties, NODEMANAGER_TOPOLOGY_CACHE_TIMEOUT, 10);

        // Absolute topology cache timeout
        getDefaultForAboveZero(properties, NODEMANAGER_TOPOLOGY_CACHE_ABSTIMEOUT, 10);

        // How many times we try to check for upcoming restart when auto configuring
        getDefaultForAboveZero(properties, NODEMANAGER_AUTO_CFG_MAX_TRIES, 20);

        // Delay between retries when auto configuring
        getDefaultForAboveZero(properties, NODEMANAGER_AUTO_CFG_RETRY_DELAY, 20);

        // Topology cache is enabled by default
        if (properties.getProperty(NODEMANAGER_TOPOLOGY_CACHE_ENABLED, null) == null) {
            // Stored as a Boolean rather than a String, so getProperty(key) treats it as absent
            // until trimProperties in the constructor rewrites it as "true".
            properties.put(NODEMANAGER_TOPOLOGY_CACHE_ENABLED, true);
        }

        // Set the default for known supervisors to just a blank list.
        if (properties.getProperty(NODEMANAGER_SUPERVISOR_LIST, null) == null) {
            properties.setProperty(NODEMANAGER_SUPERVISOR_LIST, "");
        }

        // Set the default for package version
        if (properties.getProperty(NODEMANAGER_PACKAGE_VERSION, null) == null) {
            properties.setProperty(NODEMANAGER_PACKAGE_VERSION, "");
        }

        // Make sure there is something for time outs.

        getDefaultForNotZero(properties, NODEMANAGER_HTTP_REQUEST_TIMEOUT, 10000);

        // As with the request timeout above, a negative or non-integer value is replaced by the
        // default given here, while "0" is kept.
        getDefaultForNotZero(properties, NODEMANAGER_HTTP_CONNECT_TIMEOUT, 10000);

        getDefaultForNotZero(properties, NODEMANAGER_HTTP_READ_TIMEOUT, 60000);

        getDefaultForNotZero(properties, NODEMANAGER_HTTP_LONG_CONNECT_TIMEOUT, 100000);

        getDefaultForNotZero(properties, NODEMANAGER_HTTP_LONG_READ_TIMEOUT, 360000);

        // Pool sizes and the keep-alive time must be positive: "0" or "-3" becomes the default
        // here, for example 75 for the core size.
        getDefaultForAboveZero(properties, NODEMANAGER_CORE_POOL_SIZE, 75);

        getDefaultForAboveZero(properties, NODEMANAGER_CORE_POOL_MAX_SIZE, 100);

        getDefaultForAboveZero(properties, NODEMANAGER_CORE_POOL_KEEPALIVE_TIME, 10);

        // Set/Override install directory.
        properties.setProperty(NODEMANAGER_INSTALL_DIR, NodeManagerPropertySource.getWorkingDirectory());

        // Set the default for IP to be used
        boolean useOnlyIPs = false;
        // Boolean.valueOf treats every string other than "true" (in any case) as false, so only
        // that text turns on IP-only mode. An absent key is stored as "false".
        if (properties.getProperty(NODEMANAGER_USE_IP, null) == null) {
            properties.setProperty(NODEMANAGER_USE_IP, "false");
        } else {
            useOnlyIPs = Boolean.valueOf(properties.getProperty(NODEMANAGER_USE_IP));
        }

        // Set the host names as an environment property.
        properties.setProperty(NODEMANAGER_HOST_NAMES, getHostNames(useOnlyIPs));

        // A negative or non-integer shutdown delay becomes 60; "0" is kept.
        getDefaultForNotZero(properties, NODEMANAGER_SERVICE_SHUTDOWN_DELAY, 60);

    }

    /**
     * Stores the default when the key has no String value. It also replaces any value that does
     * not parse as an int or is zero or negative. Valid values are written back in parsed form, so
     * "007" becomes "7". With a default of 10: "0" -> "10", "25" -> "25", "x" -> "10".
     */
    private void getDefaultForAboveZero(
            Properties properties,
            final String parameter,
            int defaultValue) {
        if (properties.getProperty(parameter, null) == null) {
            properties.setProperty(parameter, String.valueOf(defaultValue));
        } else {
            String property = properties.getProperty(parameter);
            int value = -1;
            try {
                value = Integer.parseInt(property);
                // didn't really get any config then use the default.
                if (value <= 0) {
                    value = defaultValue;
                }
            } catch (NumberFormatException e) {
                value = defaultValue;
            }

            properties.setProperty(parameter, String.valueOf(value));

        }
    }

    /**
     * Same as getDefaultForAboveZero, except that only negative values are replaced, so "0"
     * survives. With a default of 10000: "-1" -> "10000", "0" -> "0".
     */
    private void getDefaultForNotZero(
            Properties properties,
            final String parameter,
            int defaultValue) {
        if (properties.getProperty(parameter, null) == null) {
            properties.setProperty(parameter, String.valueOf(defaultValue));
        } else {
            String property = properties.getProperty(parameter);
            int value = -1;
            try {
                value = Integer.parseInt(property);
                if (value < 0) {
                    value = defaultValue;
                }
            } catch (NumberFormatException e) {
                value = defaultValue;
            }

            properties.setProperty(parameter, String.valueOf(value));

        }
    }

    public static String getHostNames() {
        return getHostNames(false);
    }

    /**
     * First collects the local host's address, its canonical name and every address that name
     * resolves to. Then it adds the addresses of each interface that is up and not loopback,
     * skipping any-local, link-local, loopback and multicast addresses. In IP-only mode no names
     * are added, and resolved or interface addresses containing ':' (IPv6 text form) are dropped.
     * The HashSet removes duplicates but keeps no fixed order, so the comma-joined entries can
     * come out in any order; an empty set yields an empty string.
     */
    public static String getHostNames(boolean useOnlyIPs) {
        Set<String> hostNames = new HashSet<>();
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostAddress = localHost.getHostAddress();
            if (!StringUtil.isEmpty(hostAddress)) {
                hostNames.add(hostAddress);
            }
            // In IP-only mode hostAddress keeps the IP, so getAllByName below parses that literal
            // instead of resolving a name.
            if (!useOnlyIPs) {
                hostAddress = localHost.getCanonicalHostName();
            }
            if (!StringUtil.isEmpty(hostAddress)) {
                hostNames.add(hostAddress);
                InetAddress[] allByName = InetAddress.getAllByName(hostAddress);
                if (allByName != null) {
                    for (InetAddress address : allByName) {
                        if (!useOnlyIPs) {
                            hostNames.add(address.getCanonicalHostName());
                        }
                        String tmpAddress = address.getHostAddress();
                        if (useOnlyIPs) {
                            if (!StringUtils.isEmpty(tmpAddress) && !tmpAddress.contains(":")) {
                                hostNames.add(tmpAddress);
                            } else {
                                s_log.debug("Ignoring host address " + tmpAddress);
                            }
                        } else {
                            hostNames.add(tmpAddress);
                        }
                    }
                }
            }

            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }

                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isAnyLocalAddress() && !inetAddress.isLinkLocalAddress()
                            && !inetAddress.isLoopbackAddress() && !inetAddress.isMCGlobal()
                            && !inetAddress.isMCLinkLocal() && !inetAddress.isMulticastAddress()) {
                        if (!useOnlyIPs) {
                            hostNames.add(inetAddress.getCanonicalHostName());
                        }
                        String tmpAddress = inetAddress.getHostAddress();
                        if (useOnlyIPs) {
                            // Only IPv4 addresses are kept
                            if (!StringUtils.isEmpty(tmpAddress) && !tmpAddress.contains(":")) {
                                hostNames.add(tmpAddress);
                            } else {
                                if (s_log.isDebugEnabled()) {
                                    s_log.debug("Ignoring interface address " + tmpAddress);
                                }
                            }
                        } else {
                            hostNames.add(tmpAddress);
                        }
                    }
                }
            }
        } catch (UnknownHostException | SocketException e) {
            // A lookup failure ends collection early, but the entries added before it are still
            // joined and returned. A failure at getLocalHost therefore yields an empty string.
            s_log.warn("Cannot determine hostnames.", e);
        }

        return hostNames.stream().collect(Collectors.joining(","));
    }

    /**
     * Prefers the server alias that BootstrapConfigUtil.getServerAlias reads from the file named
     * by the bootconfig.file property. If that property is missing, the file cannot be read or the
     * alias is empty, it falls back to the local host's canonical name. It returns null if the
     * local host cannot be resolved either.
     */
    public static String getHost(Properties properties) {
        String serverName = null;
        String bootstrapFileName = null;
        try {
            bootstrapFileName = properties.getProperty("bootconfig.file");
            if (bootstrapFileName != null) {
                serverName = BootstrapConfigUtil.getServerAlias(new File(bootstrapFileName));
            }
        } catch (IOException e) {
            if (s_log.isDebugEnabled()) {
                s_log.debug("Unable to parse the bootconfig (" + bootstrapFileName + ") file.");
            }
        }

        if (StringUtils.isEmpty(serverName)) {
            InetAddress localHost = null;
            try {
                localHost = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                s_log.warn("Unable to determine server information");
            }
            if (localHost != null) {
                serverName = localHost.getCanonicalHostName();
            }
        }

        return serverName;
    }

}
