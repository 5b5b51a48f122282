/*
 * Builds a zip archive of diagnostic text, XML and properties entries about the running server and
 * its collective, and manages asynchronous creation of such archives as stored attachments.
 * generate writes entries in a fixed order onto one ZipOutputStream: thread dump, registered
 * appenders, diagnostics, online servers, certificates, bundle properties and sites, then the
 * database-backed entries that share one connection, then configuration and service configuration.
 * Each step catches its own IOException, so a failing step only loses its entry. assembleBundle
 * runs generate on a three-thread pool and tracks progress in bundleMap and the running Future in
 * bundleCreationTasksMap, both keyed by process ID; getBundle, getBundleInformation and
 * cancelTroubleshootingBundleCreationTask read and remove entries from those maps. The static
 * writeThreadDump(String) writes a throttled thread dump file independently of any bundle.
 */
package com.tortenex.logging;

import com.tortenex.server.LifecycleUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.config.ConfigCredentialsTransformer;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.ConfigurationProvider;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.config.services.ServiceConfiguration;
import com.tortenex.server.config.services.ServiceConfigurationException;
import com.tortenex.server.config.services.ServiceConfigurationManager;
import com.tortenex.server.config.services.ServiceConfigurationManagerFactory;
import com.tortenex.server.diagnostics.DiagnosticsManager;
import com.tortenex.server.diagnostics.DiagnosticsReport;
import com.tortenex.server.diagnostics.XmlSerializer;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.trust.CAException;
import com.tortenex.server.security.trust.CertificateEntry;
import com.tortenex.server.security.trust.TortenexCA;
import com.tortenex.server.site.Site;
import com.tortenex.server.site.SiteException;
import com.tortenex.server.site.SiteManager;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.transform.CredentialTransform;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.server.util.transform.CredentialTransformInitializationException;
import com.tortenex.server.util.transform.SubstitutingCredentialTransform;
import com.tortenex.util.Robustness;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.attachment.AttachmentOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

/**
 * Class responsible for generating bundle with useful information for troubleshooting purpose and
 * collect extrenal content from appenders.
 *
 * <p>The bundle is a zip archive containing various text files.
 */
public class TroubleshootingBundleGenerator implements ApplicationContextAware {
    /** Date time format used when adding time information to the troubleshooting bundle. */
    private static final DateTimeFormatter DTF =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssz").withZone(ZoneId.systemDefault());

    /**
     * Shared by instance and static methods; writeThreadDump(String) also uses its debug level to
     * decide whether to write a dump at all.
     */
    private static final Logger s_log =
            LogManager.getLogger(TroubleshootingBundleGenerator.class.getName());

    /**
     * Set of registered appenders, if needed used CopyOnWriteArraySet instead to avoid another
     * synchronization layer
     */
    private final Set<TroubleshootingAppender> appenders = new CopyOnWriteArraySet<>();

    /** Used to trottle thread dumps when having high severity exceptions. */
    private static final AtomicLong s_previousThreadDump = new AtomicLong();

    /**
     * Pool size, so at most three bundles are assembled at the same time; further submissions wait
     * in the pool's queue.
     */
    private static final int THREADS = 3;
    /**
     * Has two roles: the expected task count per server in assembleBundle, and the bundleMap size
     * above which a finishing task prunes old entries.
     */
    private static final int LIMIT = 10;
    /**
     * Created in the constructor and shut down in destroy; after destroy, a submit from
     * assembleBundle is rejected by the pool.
     */
    private final ExecutorService executorService;

    /**
     * Progress records keyed by process ID. They are added in assembleBundle and removed by
     * getBundle when the bundle is collected, by cancellation, or by the pruning pass once the map
     * grows past LIMIT.
     */
    private final Map<Guid, TroubleshootingBundleInfo> bundleMap = new ConcurrentHashMap<>();

    /**
     * Future of each queued or running assembly, kept so that
     * cancelTroubleshootingBundleCreationTask can interrupt it; the task removes its own entry
     * when it ends.
     */
    private final Map<Guid, Future<?>> bundleCreationTasksMap = new ConcurrentHashMap<>();

    /**
     * Set by Spring through setApplicationContext. Every bean lookup here (diagnostics manager,
     * data source manager, CA, site manager, configuration properties) goes through it, so it must
     * be set before any bundle is generated.
     */
    private ApplicationContext ctx;

    public TroubleshootingBundleGenerator() {
        // A fixed pool keeps its THREADS threads alive until destroy is called.
        this.executorService = Executors.newFixedThreadPool(THREADS);
    }

    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts running assembly tasks and discards queued ones; a discarded task
        // never runs its finally block, so its Future stays in bundleCreationTasksMap.
        this.executorService.shutdownNow();
    }

    /**
     * Creates a new Troubleshooting bundle with useful information for troubleshooting purpose and
     * collect extrenal content from appenders. The TroubleshootingBundleInfo object is used to track
     * current status of the Troubleshooting Bundle creation.
     *
     * @param os the output stream to where the bundle is written.
     * @param includeExternalContent to flag to include external content (logs, etc.) from
     *     registered appenders
     * @throws IOException
     */
    public void generate(
            OutputStream os,
            boolean includeExternalContent,
            boolean includeLogs,
            Period period,
            TroubleshootingBundleInfo troubleshootingBundleInfo,
            Set<Guid> serverIds)
            throws IOException {
        // Only the stream is checked; troubleshootingBundleInfo is dereferenced without a check
        // and must be non-null.
        Robustness.validateArgumentNotNull("os", os);
        s_log.trace("Generating a new Troubleshooting Bundle");
        // zos and con are declared outside the try so the finally block can close whatever was
        // actually opened.
        ZipOutputStream zos = null;
        Connection con = null;

        try {
            zos = new ZipOutputStream(os);
            // Maximum deflate level; the entries are mostly text, so this spends CPU time to get a
            // smaller archive.
            zos.setLevel(Deflater.BEST_COMPRESSION);

            // dump all the threads
            try {
                // Each step has its own try, so an IOException is logged and the bundle moves on.
                // completeTask is reached only when the step succeeds, so failed steps leave the
                // progress count short. An entry left open by a failure is closed by the next
                // putNextEntry.
                addThreadDump(zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn("Exception caught while adding the thread dump", e);
            }
            try {
                // No completeTask here because invokeAppenders calls it once per appender.
                invokeAppenders(
                        zos, includeExternalContent, period, troubleshootingBundleInfo, serverIds);
            } catch (IOException e) {
                s_log.warn(
                        "Unable to create output stream needed when adding information to the TB",
                        e);
            }
            // Diagnostics serialize under the security context of the current thread's
            // RequestContext; assembleBundle installs the caller's context on the pool thread
            // before calling generate.
            try {
                // collect internal diagnostics
                addDiagnostics(zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn(
                        "Exception caught while adding diagnostics measures and add the results", e);
            }
            try {
                addListOfOnlineServers(zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn("Exception caught while adding the list of the servers", e);
            }

            try {
                addListOfCertificates(zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn(
                        "Exception caught while adding list of all certificates issued by the internal CA",
                        e);
            }

            try {
                addTBProperties(zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn(
                        "Exception caught while adding some basic properties about the TB itself",
                        e);
            }

            try {
                // Unlike the neighbouring steps, a successful sites entry does not call
                // completeTask.
                addListOfSites(zos);
            } catch (IOException e) {
                s_log.warn("Exception caught while adding list of all sites in the collective", e);
            }

            // One connection serves the four following database steps and the service
            // configuration query. If getConnection throws SQLException, every remaining step is
            // skipped and control jumps to the outer catch, while the entries already written stay
            // in the archive.
            con = getConnection();
            try {
                addStartupAndShutdownEvents(con, zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn(
                        "Exception caught while adding list of all startup and shutdown events", e);
            }

            try {
                addListOfNodes(con, zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn("Exception caught while adding list of all nodes in the collective", e);
            }

            try {
                showConfigurationHistory(con, zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn("Exception caught while adding the configuration history", e);
            }

            try {
                addRoutingRules(con, zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn("Exception caught while adding the routing rules", e);
            }

            try {
                // addConfiguration does not use con; it builds its own provider from the pooled
                // data source.
                addConfiguration(zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException e) {
                s_log.warn("Exception caught while adding the server configuration", e);
            }

            try {
                // The service configuration manager is built from the data source, but the
                // assignment query below runs on con.
                addServiceConfiguration(con, zos);
                troubleshootingBundleInfo.completeTask();
            } catch (IOException | ServerInitializationException e) {
                s_log.warn("Exception caught while adding the service configuration", e);
            }

        } catch (SQLException e) {
            // Only getConnection can raise SQLException at this level, because each step handles
            // its own SQL errors; runtime exceptions from a step still leave generate after the
            // finally block runs.
            s_log.warn("Unable to create connection needed when adding information to the TB", e);
        } finally {
            // Closing zos writes the zip central directory and also closes os, so the caller's
            // stream is closed when generate returns.
            ConnectionUtil.close(con);
            StreamUtil.close(zos);
        }
    }

    /**
     * Writes tb.properties with the generation time, formatted with DTF in the system default
     * zone, and the server's technical version.
     */
    private void addTBProperties(ZipOutputStream zos) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("generated.on", DTF.format(ZonedDateTime.now()));
        properties.setProperty("generated.by", ServerVersion.getTechnicalVersion());
        zos.putNextEntry(new ZipEntry("tb.properties"));
        // Properties.store flushes the writer, so its buffered characters reach the current entry
        // before closeEntry; the writer is left open because closing it would close zos.
        properties.store(new OutputStreamWriter(zos, "UTF-8"), "Tortenex Troubleshooting Bundle");
        zos.closeEntry();
    }

    /**
     * Every registered appender gets the same zip stream and options and writes its own entries
     * into it.
     */
    private void invokeAppenders(
            ZipOutputStream zos,
            boolean includeExternalContent,
            Period period,
            TroubleshootingBundleInfo troubleshootingBundleInfo,
            Set<Guid> serverIds)
            throws IOException {
        // Iterates a snapshot of the copy-on-write set, so appenders added or removed during a run
        // do not affect it. An IOException from one appender ends the loop and skips the appenders
        // after it.
        for (TroubleshootingAppender appender : this.appenders) {
            // Adds a progress message naming the appender's class before it runs, so a stalled
            // appender can be identified from the bundle info.
            troubleshootingBundleInfo.add("Invoking appender " + appender.getClass().getSimpleName());
            appender.append(
                    zos, includeExternalContent, period, troubleshootingBundleInfo, serverIds);
            troubleshootingBundleInfo.completeTask();
        }
    }

    /**
     * Writes service_configs.txt, listing the active configurations, and
     * service_configs_assigned.txt, listing NODE_SERVICES rows with each service's active
     * configuration ID.
     */
    private void addServiceConfiguration(Connection con, ZipOutputStream zos)
            throws IOException, ServerInitializationException {
        s_log.trace("Adding a list of service configuration information to the Troubleshooting Bundle");
        // The manager feeds both the active-configuration list and the per-row lookup in the
        // second entry.
        ServiceConfigurationManager serviceConfigurationManager =
                new ServiceConfigurationManagerFactory(getDataSource()).create();
        PreparedStatement pst;
        ResultSet rs;
        try {
            Map<Guid, ServiceConfiguration> allActiveConfigurations =
                    serviceConfigurationManager.getAllActiveConfigurations();

            // An empty map produces no service_configs.txt entry at all, not even a header.
            if (allActiveConfigurations.size() > 0) {
                zos.putNextEntry(new ZipEntry("service_configs.txt"));
                String linesep = System.lineSeparator();
                zos.write(
                        ("id;name;capabilities;version;modification date;package version;" + linesep)
                                .getBytes("utf-8"));

                // forEach cannot pass on a checked IOException, so write failures are logged
                // inside the lambda; the failed row is skipped and the rest are still written.
                allActiveConfigurations.entrySet().stream()
                        .forEach(
                                e -> {
                                    ServiceConfiguration serviceConfiguration = e.getValue();
                                    try {
                                        // The seventh argument, {6}, is the line separator, so
                                        // each formatted row ends its own line.
                                        zos.write(
                                                MessageFormat.format(
                                                        "{0};{1};{2};{3};{4};{5}{6}",
                                                        serviceConfiguration.getId(),
                                                        serviceConfiguration.getName(),
                                                        serviceConfiguration.getCapability(),
                                                        serviceConfiguration.getConfigVersion(),
                                                        serviceConfiguration.getModificationDate(),
                                                        serviceConfiguration.getPackageVersion(),
                                                        linesep)
                                                        .getBytes("utf-8"));
                                    } catch (IOException ex) {
                                        s_log.warn(
                                                "Could not include information about active service configs",
                                                ex);
                                    }
                                });
                zos.closeEntry();
            }
            // Resetting these means the finally block below only closes what this query opens.
            pst = null;
            rs = null;
            try {
                // Only rows with SERVICE_TYPE 0 are listed.
                pst =
                        con.prepareStatement(
                                "select ID, CAPABILITIES, SERVICENAME, SERVICEVERSION, NODE_ID FROM NODE_SERVICES WHERE SERVICE_TYPE = 0");
                rs = pst.executeQuery();
                zos.putNextEntry(new ZipEntry("service_configs_assigned.txt"));
                String sep = System.lineSeparator();
                zos.write(
                        ("id;config id;capabilities;service name;service version; node id" + sep)
                                .getBytes("utf-8"));
                while (rs.next()) {
                    StringBuilder event = new StringBuilder();
                    String serviceIdString = rs.getString(1);
                    event.append(serviceIdString).append(";");
                    // Makes one extra lookup per row; a malformed ID makes the Guid constructor
                    // throw, and that RuntimeException is caught by the outer catch, which ends
                    // this entry.
                    Guid activeConfiguration =
                            serviceConfigurationManager.getActiveConfiguration(
                                    new Guid(serviceIdString));
                    // A service with no active configuration gets an empty config id column.
                    event.append(activeConfiguration == null ? "" : activeConfiguration)
                            .append(";");
                    event.append(rs.getString(2)).append(";"); // capabilities
                    event.append(rs.getString(3)).append(";"); // service name
                    event.append(rs.getString(4)).append(";"); // service version
                    // Rows end with a semicolon before the separator, which the header line does
                    // not have.
                    event.append(rs.getString(5)).append(";"); // node id
                    event.append(sep);

                    zos.write(event.toString().getBytes("utf-8"));
                }
                zos.closeEntry();

            } catch (SQLException e) {
                s_log.warn(
                        "Unable to add all startup and shutdown events to the Troubleshooting Bundle",
                        e);
            } finally {
                ConnectionUtil.close(pst, rs);
            }
        } catch (IOException | ServiceConfigurationException | RuntimeException e) {
            s_log.warn("Unable to add service configuration to the troubleshooting bundle", e);
        }
    }

    /**
     * Writes the stored server configuration as configuration.xml.
     */
    private void addConfiguration(ZipOutputStream zos) throws IOException {
        try {
            PoolingDataSource dataSource = getDataSource();
            ConfigurationProvider sourceCP = new DatabaseConfigurationProvider(dataSource);
            // sourceCT is the server's current credential transform, used to read the credentials
            // as stored.
            CredentialTransform sourceCT = CredentialTransformFactory.getInstance().getCredentialTransform();
            CredentialTransform targetCT = new SubstitutingCredentialTransform();
            targetCT.initialize(new Properties());
            // The wrapper provider converts credentials from sourceCT to targetCT, initialized
            // with empty properties, so the exported XML carries targetCT's form of each
            // credential rather than the stored one.
            ConfigurationProvider cp = ConfigCredentialsTransformer.createConfigProvider(sourceCP, sourceCT, targetCT);
            Document config = cp.loadConfiguration();
            XMLOutputter outputter = XMLUtil.createXMLOutputter();
            zos.putNextEntry(new ZipEntry("configuration.xml"));
            outputter.output(config, zos);
            zos.closeEntry();
        } catch (CredentialTransformInitializationException e) {
            s_log.warn("Unable to add the server configuration to the Troubleshooting Bundle", e);
        }
    }

    private void addDiagnostics(ZipOutputStream zos) throws IOException {
        // The bean is fetched on every call, not cached, so each bundle gets the context's current
        // instance.
        DiagnosticsManager dm =
                (DiagnosticsManager)
                        this.ctx.getBean("diagnosticsManager", DiagnosticsManager.class);
        DiagnosticsReport results = dm.collect("All");
        XmlSerializer xmlSerializer = new XmlSerializer(true);
        zos.putNextEntry(new ZipEntry("diagnostics.xml"));
        // The serializer receives the current thread's security context; on a pool thread this is
        // the one assembleBundle installed.
        xmlSerializer.serialize(zos, results, RequestContext.getCurrent().getSecurityContext());
        zos.closeEntry();
    }

    private void addThreadDump(ZipOutputStream zos) throws IOException {
        // The dump goes straight into the entry; writeThreadDump does not close the stream, so the
        // entry can be closed normally.
        zos.putNextEntry(new ZipEntry("thread_dump.txt"));
        writeThreadDump(zos);
        zos.closeEntry();
    }

    /*
     * threadInfo.toString() only shows a limited number of stack frames, so longer stack traces
     * are written out completely here, together with the monitors locked at each frame.
     */
    public static String getCompleteStackTrace(ThreadInfo ti) {
        StackTraceElement[] stackTrace = ti.getStackTrace();
        // ThreadInfo.toString prints at most eight frames, so a trace of eight or fewer is already
        // complete and nothing is added. A twelve-frame trace returns a block with twelve "@"
        // lines.
        if (stackTrace.length <= 8) return ""; // already presented in the standard format

        StringBuilder sb = new StringBuilder();

        sb.append("\n\tComplete Stack Trace: \n");

        // This array is filled only when the dump asked for locked monitors, as writeThreadDump
        // does with dumpAllThreads(true, true).
        MonitorInfo[] lockedMonitors = ti.getLockedMonitors();

        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement ste = stackTrace[i];
            sb.append("\t@ ");
            sb.append(ste.toString());
            sb.append('\n');

            for (MonitorInfo mi : lockedMonitors) {
                // A monitor is printed under the frame at its locked stack depth; a monitor with
                // depth 0 appears directly under the top frame.
                if (mi.getLockedStackDepth() == i) {
                    sb.append("\t-  locked " + mi);
                    sb.append('\n');
                }
            }
        }

        // The three newlines separate this block from the next thread's toString output.
        sb.append("\t===== end of Complete Stack Trace =====\n\n\n");

        return sb.toString();
    }

    /**
     * Add lifecycle information to the Troubleshooting Bundle with information about online servers
     *
     * @throws IOException
     */
    private void addListOfOnlineServers(ZipOutputStream zos) throws IOException {
        s_log.trace("Adding a list of online servers to the Troubleshooting Bundle");
        try {
            // The same bean that getDataSource uses, looked up directly here.
            DataSourceManager dm =
                    (DataSourceManager)
                            this.ctx.getBean("dataSourceManager", DataSourceManager.class);
            PoolingDataSource dataSource = dm.getDataSource();
            ConfigurationProperties config =
                    (ConfigurationProperties)
                            this.ctx.getBean(
                                    "configurationProperties", ConfigurationProperties.class);
            // Defaults of 15 and 5 apply when these properties are absent; both are passed on to
            // LifecycleUtil unchanged.
            int pingInterval = config.getInteger("lifecycle.ping-interval", 15);
            int serverOnlineMargin = config.getInteger("lifecycle.server-online-margin", 5);

            // Get all online servers
            List<LifecycleUtil.Server> servers =
                    LifecycleUtil.listOnlineServers(dataSource, pingInterval, serverOnlineMargin, null);
            // The entry is opened only after the server list has been fetched, so a failure in
            // that query leaves no online_servers.txt entry.
            zos.putNextEntry(new ZipEntry("online_servers.txt"));
            String linesep = System.lineSeparator();
            zos.write(
                    ("server alias;version;primus;site primus;backend addresses" + linesep)
                            .getBytes("utf-8"));
            for (LifecycleUtil.Server server : servers) {
                StringBuilder row = new StringBuilder();
                row.append(server.getServerAlias()).append(";");
                row.append(server.getVersion()).append(";");
                // isPrimus and isSitePrimus are written as the strings true or false.
                row.append(server.isPrimus()).append(";");
                row.append(server.isSitePrimus()).append(";");
                // Several addresses are joined with commas so they stay in one semicolon-separated
                // column; an empty list gives an empty column.
                row.append(server.getAddresses().stream().collect(Collectors.joining(",")))
                        .append(linesep);
                zos.write(row.toString().getBytes("utf-8"));
            }

            zos.closeEntry();
        } catch (ConfigurationException | SQLException e) {
            s_log.warn("Unable to add a list of online servers to the Troubleshooting Bundle", e);
        }
    }

    /**
     * Add lifecycle information to the Troubleshooting Bundle with information about when no when
     * servers have started and shutdown.
     *
     * @throws IOException
     */
    private void addStartupAndShutdownEvents(Connection con, ZipOutputStream zos) throws IOException {
        s_log.trace("Adding all startup and shutdown events to the Troubleshooting Bundle");
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            // Get lifecycle events from DB
            pst =
                    con.prepareStatement(
                            "select SERVER_NAME, SERVER_IP, SERVER_VERSION, IS_PRIMUS, EVENT_DATE, EVENT_NAME, NODE_ID from LIFECYCLE_EVENTS"
                                    + " where EVENT_NAME in (?, ?) order by EVENT_DATE, SERVER_NAME");
            // Binding the two event names restricts the output to startup and shutdown events,
            // sorted by date and then by server name.
            pst.setString(1, "STARTUP");
            pst.setString(2, "SHUTDOWN");
            rs = pst.executeQuery();

            zos.putNextEntry(new ZipEntry("lifecycle_events.txt"));
            String sep = System.lineSeparator();
            zos.write(
                    ("server name;ip address;version;primus;event date;event name;node id" + sep)
                            .getBytes("utf-8"));

            // use utc time zone when converting from sql timestamp to maintain history in spite of daylight saving
            // time changes
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            while (rs.next()) {
                StringBuilder event = new StringBuilder();
                event.append(rs.getString(1)).append(";"); // server name
                event.append(rs.getString(2)).append(";"); // ip address
                event.append(rs.getString(3)).append(";"); // version
                event.append(rs.getBoolean(4)).append(";"); // primus
                // The timestamp is read with the UTC calendar and formatted by DTF in the system
                // default zone, so a stored 10:00 prints as 12:00 with the zone name on a server
                // two hours ahead of UTC.
                DTF.formatTo(rs.getTimestamp(5, cal).toInstant(), event); // event date
                event.append(";");
                event.append(rs.getString(6)).append(";"); // event name
                String nodeID = rs.getString(7);
                // A null node ID becomes an empty last column instead of the text "null".
                event.append(nodeID == null ? "" : nodeID).append(sep); // node id

                zos.write(event.toString().getBytes("utf-8"));
            }

            zos.closeEntry();
        } catch (SQLException e) {
            s_log.warn(
                    "Unable to add all startup and shutdown events to the Troubleshooting Bundle",
                    e);
        } finally {
            ConnectionUtil.close(pst, rs);
        }
    }

    private void showConfigurationHistory(Connection con, ZipOutputStream zos) throws IOException {
        s_log.trace("Adding the configuration history to the Troubleshooting Bundle");
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst =
                    con.prepareStatement(
                            "select CONFIG_HASH, CONFIG_DATE, CONFIG_COMMENT from CONFIG_HISTORY order by CONFIG_DATE asc");
            rs = pst.executeQuery();

            zos.putNextEntry(new ZipEntry("configuration_history.txt"));
            String sep = System.lineSeparator();
            zos.write(("hash;date;comment" + sep).getBytes("utf-8"));

            // use utc time zone when converting from sql timestamp to maintain history in spite of daylight saving
            // time changes
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            while (rs.next()) {
                StringBuilder event = new StringBuilder();
                event.append(rs.getString(1)).append(";"); // hash
                // Uses the same UTC read and system-zone formatting as the lifecycle events.
                DTF.formatTo(rs.getTimestamp(2, cal).toInstant(), event); // config date
                event.append(";");
                // A null comment is written as the text "null".
                event.append(rs.getString(3)).append(sep); // config comment
                zos.write(event.toString().getBytes("utf-8"));
            }

            zos.closeEntry();
        } catch (SQLException | RuntimeException e) {
            s_log.warn("Unable to add the configuration history to the Troubleshooting Bundle", e);
        } finally {
            ConnectionUtil.close(pst, rs);
        }
    }

    private void addListOfCertificates(ZipOutputStream zos) throws IOException {
        try {
            // A missing bean throws a BeansException, which is a RuntimeException, so it lands in
            // the catch below with nothing written.
            TortenexCA tortenexCA = (TortenexCA) ctx.getBean("tortenexCa", TortenexCA.class);
            Set<CertificateEntry> certEntries = tortenexCA.getCertificateEntries();
            zos.putNextEntry(new ZipEntry("certificates.txt"));
            for (CertificateEntry certEntry : certEntries) {
                // Each entry prints its own line using DTF for dates; lines end with "\n", not the
                // system line separator used by the other entries.
                zos.write(
                        (certEntry.toString(true, DTF) + "\n")
                                .getBytes("utf-8"));
            }
            zos.closeEntry();
        } catch (CAException | RuntimeException e) {
            s_log.warn("Unable to add a list of certificates to the Troubleshooting Bundle", e);
        }
    }

    /**
     * Add node information to the Troubleshooting Bundle with information about the nodes in the
     * environment.
     *
     * @throws IOException
     */
    private void addListOfNodes(Connection con, ZipOutputStream zos) throws IOException {
        // Lists one row per node joined to its priority-1 server info and its site. The left join
        // keeps nodes without an authorization request, whose timestamp and fingerprint columns
        // come back null.
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst =
                    con.prepareStatement(
                            "select n.ID, nsi.SERVERNAME, s.NAME, n.PRIMUS_CAPABLE, nar.LAST_MODIFIED, nar.FINGERPRINT as TRUST_REQUESTED_ON, "
                                    + "case when exists (select 1 from CERTIFICATES where NODE_ID = n.ID and STATUS = 'VALID') then 1 else 0 end as HAS_CERTIFICATE "
                                    + "from NODES n "
                                    + "left join NODE_AUTH_REQUEST nar on nar.ID = n.ID "
                                    + "inner join NODE_SERVER_INFO nsi on n.ID = nsi.NODE_ID "
                                    + "inner join SITES s on n.SITE_ID = s.SITE_ID and nsi.PRIORITY = '1'");
            rs = pst.executeQuery();

            zos.putNextEntry(new ZipEntry("nodes.txt"));
            String sep = System.lineSeparator();
            zos.write(
                    ("node id;server name;site;remote;has valid certificate;trust requested;fingerprint"
                                    + sep)
                            .getBytes("utf-8"));

            // use utc time zone when converting from sql timestamp to maintain history in spite of daylight saving
            // time changes
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

            while (rs.next()) {
                StringBuilder node = new StringBuilder();
                node.append(rs.getString(1)).append(";"); // id
                node.append(rs.getString(2)).append(";"); // server name
                node.append(rs.getString(3)).append(";"); // site name
                // The remote column is the negation of PRIMUS_CAPABLE; getBoolean returns false
                // for SQL NULL, so a null flag prints as remote true.
                node.append(!rs.getBoolean(4)).append(";"); // isRemote
                Date timestamp = rs.getTimestamp(5, cal);
                String fingerprint = rs.getString(6);
                // HAS_CERTIFICATE is read with getBoolean, so 1 prints true and 0 prints false.
                node.append(rs.getBoolean(7)).append(";");

                // Without an authorization request both trust columns stay empty. Otherwise the
                // timestamp is formatted and the fingerprint follows, which prints as "null" if
                // only that column is missing.
                if (timestamp == null) {
                    node.append(";");
                    node.append(sep);
                } else {
                    DTF.formatTo(timestamp.toInstant(), node);
                    node.append(";");
                    node.append(fingerprint).append(sep);
                }

                zos.write(node.toString().getBytes("utf-8"));
            }

            zos.closeEntry();
        } catch (SQLException | RuntimeException e) {
            s_log.warn("Unable to add a list of nodes to the Troubleshooting Bundle", e);
        } finally {
            ConnectionUtil.close(pst, rs);
        }
    }

    /**
     * Add site information to the Troubleshooting Bundle with information about the sites in the
     * collective.
     *
     * @throws IOException
     */
    private void addListOfSites(ZipOutputStream zos) throws IOException {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            // A missing bean throws a RuntimeException, which the catch below logs with no entry
            // written.
            SiteManager siteManager = (SiteManager) ctx.getBean("siteManager", SiteManager.class);
            List<Site> sites = siteManager.getSites();
            zos.putNextEntry(new ZipEntry("sites.txt"));
            String sep = System.lineSeparator();
            zos.write(("site id;site name;public address" + sep).getBytes("utf-8"));
            for (Site site : sites) {
                StringBuilder row = new StringBuilder();
                // getId must be non-null; a null ID throws, and the catch below ends the entry.
                row.append(site.getId().toString()).append(";");
                row.append(site.getName()).append(";");

                String address = site.getProperties().getPublicAddress();
                // An empty or absent address prints "<unknown>". Otherwise the address is followed
                // by " (c)" when isPublicAddressConfigured is true and " (a)" when it is false.
                if (StringUtil.isEmpty(address)) {
                    row.append("<unknown>").append(sep);
                } else {
                    row.append(
                                    address
                                            + (site.getProperties().isPublicAddressConfigured()
                                                    ? " (c)"
                                                    : " (a)"))
                            .append(sep);
                }
                zos.write(row.toString().getBytes("utf-8"));
            }
            zos.closeEntry();
        } catch (SiteException | RuntimeException e) {
            s_log.warn("Unable to add the list of sites to the Troubleshooting Bundle", e);
        } finally {
            ConnectionUtil.close(pst, rs);
        }
    }

    /**
     * Writes routing_rules.txt with one line per rule, and for file rules adds their schedules to
     * the end of the same line.
     */
    private void addRoutingRules(Connection con, ZipOutputStream zos) throws IOException {
        s_log.trace("Adding a list of routing rules to the Troubleshooting Bundle");

        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            pst =
                    con.prepareStatement(
                            "SELECT RR.NAME AS RR_NAME, RR.ID AS RR_ID, RP.NAME AS RESOURCE_POOL_NAME, "
                                    + " RR.PRIORITY AS RR_PRIORITY, RR.STATUS AS RR_STATUS, LI.TITLE AS LI_TITLE, "
                                    + " G.DISPLAY_NAME as G_DISPLAY_NAME, U.DISPLAY_NAME as U_DISPLAY_NAME, "
                                    + " RR.LIB_ITEM_ID, RR.GROUP_ID, RR.USER_ID, RR.SITE_ID AS RR_SITE_ID FROM ROUTING_RULES RR "
                                    + " JOIN SITES S ON RR.SITE_ID = S.SITE_ID LEFT JOIN RESOURCE_POOLS RP ON RR.RESOURCE_POOL_ID = RP.ID "
                                    + " LEFT JOIN LIB_ITEMS LI ON RR.LIB_ITEM_ID = LI.ITEM_ID  LEFT JOIN GROUPS G ON G.GROUP_ID = RR.GROUP_ID "
                                    + " LEFT JOIN USERS U ON U.USER_ID = RR.USER_ID " + " WHERE RR.STATUS <> 2 AND RR.TYPE = 'R' "
                                    + " ORDER BY RR.PRIORITY");
            rs = pst.executeQuery();
            zos.putNextEntry(new ZipEntry("routing_rules.txt"));
            String linesep = System.lineSeparator();
            zos.write(
                    ("rule name;rule id;resource pool;priority;status;type;entity;entity id;site id;schedules;"
                                    + linesep)
                            .getBytes("utf-8"));
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                row.append(rs.getString(1)).append(";"); // rule name
                row.append(rs.getString(2)).append(";"); // rule id
                String resourcePool = rs.getString(3);
                // A rule with no resource pool is shown as "System Default".
                if (resourcePool == null) {
                    resourcePool = "System Default";
                }
                row.append(resourcePool).append(";"); // resource pool
                row.append(rs.getInt(4)).append(";"); // priority
                String status = "Enabled";
                // getInt returns 0 for SQL NULL, so a null status shows as Disabled, and any value
                // other than 0 shows as Enabled.
                Integer statusValue = rs.getInt(5);
                if (Integer.valueOf(0).equals(statusValue)) {
                    status = "Disabled";
                }
                row.append(status).append(";"); // status

                String type = "";
                String name = "";
                String id = "";
                // The entity is the first non-null of item title, group name and user name, in
                // that order. A rule with both an item and a group is shown as FILE; one with none
                // gets three empty columns.
                if (rs.getString(6) != null) {
                    type = "FILE";
                    name = rs.getString(6);
                    id = rs.getString(9);
                } else if (rs.getString(7) != null) {
                    type = "GROUP";
                    name = rs.getString(7);
                    id = rs.getString(10);
                } else if (rs.getString(8) != null) {
                    type = "USER";
                    name = rs.getString(8);
                    id = rs.getString(11);
                }
                row.append(type).append(";"); // type
                row.append(name).append(";"); // entity name
                row.append(id).append(";"); // entity id
                row.append(rs.getString(12)).append(";"); // site id
                // Only FILE rules have their schedules looked up, one extra query per such rule;
                // each schedule adds a " Schedule:" block after the site id column, so one line
                // can hold several.
                if ("FILE".equals(type)) {
                    PreparedStatement schedulesPst = null;
                    ResultSet schedulesRs = null;
                    try {
                        schedulesPst =
                                con.prepareStatement(
                                        "SELECT JS.START_TIME AS JS_START_TIME, JS.END_TIME AS JS_END_TIME, "
                                                + " JS.WEEK_DAYS AS JS_WEEK_DAYS, JS.NAME AS JS_NAME, JS.RELOAD_FREQUENCY AS JS_RELOAD_FREQUENCY, "
                                                + " JS.RELOAD_UNIT AS JS_RELOAD_UNIT, JS.TIMEZONE AS JS_TIMEZONE FROM JOB_SCHEDULES JS "
                                                + " LEFT JOIN RULES_SCHEDULES RS ON RS.SCHEDULE_ID = JS.ID WHERE RS.ROUTING_RULE_ID = ?");
                        // Schedules are matched by the rule ID from column 2 of the outer query.
                        schedulesPst.setString(1, rs.getString(2));
                        schedulesRs = schedulesPst.executeQuery();
                        while (schedulesRs.next()) {
                            // getLong and getInt return 0 for SQL NULL, so startTime, endTime and
                            // reloadFrequency reach appendSchedule as non-null values, and a
                            // missing start time prints as 0:0.
                            Long startTime = schedulesRs.getLong(1);
                            Long endTime = schedulesRs.getLong(2);
                            String weekDays = schedulesRs.getString(3);
                            // The schedule name is read with getNString, the national-character
                            // accessor.
                            String scheduleName = schedulesRs.getNString(4);
                            Integer reloadFrequency = schedulesRs.getInt(5);
                            String reloadUnit = schedulesRs.getString(6);
                            String timeZone = schedulesRs.getString(7);
                            appendSchedule(
                                    row,
                                    startTime,
                                    endTime,
                                    weekDays,
                                    scheduleName,
                                    reloadFrequency,
                                    reloadUnit,
                                    timeZone);
                        }
                    } finally {
                        // The schedule statement is closed for every rule; if its query fails, the
                        // SQLException goes on to the outer catch, which ends the entry after the
                        // lines already written.
                        ConnectionUtil.close(schedulesPst, schedulesRs);
                    }
                }
                // The line separator is added only here, after any schedules have been appended to
                // the row.
                zos.write((row.toString() + linesep).getBytes("utf-8"));
            }

            zos.closeEntry();
        } catch (SQLException | RuntimeException e) {
            s_log.warn("Unable to add routing rules to the troubleshooting bundle", e);
        } finally {
            ConnectionUtil.close(pst, rs);
        }
    }

    /**
     * Appends one schedule to the row. Times are epoch milliseconds shown as hour and minute in
     * UTC without zero padding: 34,200,000 ms gives 9:30 and 3,600,000 ms gives 1:0. The stored
     * time zone is printed but not applied to the times.
     */
    private void appendSchedule(
            StringBuilder sb,
            Long startTime,
            Long endTime,
            String weekDays,
            String name,
            Integer reloadFrequency,
            String reloadUnit,
            String timeZone) {
        // The block starts with a space so that it reads apart from the previous column's
        // semicolon.
        sb.append(" Schedule:");
        ZoneId utc = ZoneId.of("UTC");
        if (startTime != null) {
            sb.append(" startTime = ");
            ZonedDateTime dateTime = Instant.ofEpochMilli(startTime).atZone(utc);
            sb.append(dateTime.getHour()).append(":").append(dateTime.getMinute());
        }
        if (endTime != null) {
            sb.append(", endTime = ");
            ZonedDateTime dateTime = Instant.ofEpochMilli(endTime).atZone(utc);
            sb.append(dateTime.getHour()).append(":").append(dateTime.getMinute());
        }
        if (weekDays != null) {
            sb.append(", weekDays = ");
            sb.append(weekDays);
        }
        if (name != null) {
            sb.append(", name = ");
            sb.append(name);
        }
        if (reloadFrequency != null) {
            sb.append(", reloadFrequency = ");
            sb.append(reloadFrequency);
        }
        if (reloadUnit != null) {
            sb.append(", reloadUnit = ");
            sb.append(reloadUnit);
        }
        if (timeZone != null) {
            sb.append(", timeZone = ");
            sb.append(timeZone);
        }
    }

    /**
     * Each call takes a new connection from the pool; the caller must close it, as generate does
     * in its finally block.
     */
    private Connection getConnection() throws SQLException {
        PoolingDataSource dataSource = getDataSource();
        return dataSource.getConnection();
    }

    /**
     * Looked up on every call, so the data source comes from the context's current data source
     * manager.
     */
    private PoolingDataSource getDataSource() {
        DataSourceManager dm =
                (DataSourceManager)
                        this.ctx.getBean("dataSourceManager", DataSourceManager.class);
        PoolingDataSource dataSource = dm.getDataSource();
        return dataSource;
    }

    /**
     * dumpAllThreads(true, true) also collects locked monitors and synchronizers. Each thread's
     * standard summary is followed by its full trace when that has more than eight frames, all
     * encoded as UTF-8. The stream is left open for the caller.
     */
    private static void writeThreadDump(OutputStream os) throws IOException {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        ThreadInfo[] infos = bean.dumpAllThreads(true, true);
        for (ThreadInfo info : infos) {
            os.write(info.toString().getBytes("utf-8"));
            os.write(getCompleteStackTrace(info).getBytes("utf-8"));
        }
    }

    /**
     * Returns the set of registered appenders.
     *
     * @return a set of Troubleshooting appender
     */
    public Set<TroubleshootingAppender> getAppenders() {
        // Returns the live set itself, so callers register appenders by adding to it, and the next
        // generate sees the change.
        return this.appenders;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Must run before generate or assembleBundle, since every bean lookup uses this context.
        this.ctx = applicationContext;
    }

    /**
     * Dumps all threads to a file which is suitable for Troubleshooting. This will add the current
     * time to the file name. The thread dump will produce a file with a unique file name. NOTE: The
     * thread dump will not be written if it has been less than 4 hours since the last thread dump.
     *
     * @param reason a reason included in the log we we trigger the dump from elsewhere
     */
    public static void writeThreadDump(String reason) {
        // only on debug level to avoid having unneccessary and unwanted thread dumps
        if (!s_log.isDebugEnabled()) {
            // Nothing is written unless debug logging is on for this class.
            return;
        }

        FileOutputStream fos = null;
        try {
            long now = System.currentTimeMillis();

            // The stamp starts at 0, so the first call after startup always passes the four-hour
            // check below.
            long previousThreadDump = s_previousThreadDump.get();
            // make sure that we do not spam the logs
            if (now - previousThreadDump < TimeUnit.HOURS.toMillis(4)) {
                return;
            }

            // Of several threads that read the same previous stamp, only the one whose
            // compareAndSet succeeds writes a dump. The stamp is set before writing, so a failed
            // write still blocks dumps for four hours; a dump at time T blocks calls at T+3h but
            // allows one at T+5h.
            if (!s_previousThreadDump.compareAndSet(previousThreadDump, now)) {
                // somebody else already wrote the thread dump
                return;
            }

            // The millisecond timestamp in the name keeps files unique. If the log.dir property is
            // unset, the null parent makes File resolve the name against the working directory.
            File f = new File(System.getProperty("log.dir"), "thread_dump" + now + ".txt");
            fos = new FileOutputStream(f);
            writeThreadDump(fos);
            s_log.debug("Thread dump written to: " + f.getName() + ". Reason: " + reason);
        } catch (IOException | RuntimeException e) {
            // just swallow the exception
            s_log.debug("Failed to write thread dump", e);
        } finally {
            // The stream is closed even when writing fails, and the failure stays at debug level.
            StreamUtil.close(fos);
        }
    }

    /**
     * Registers the bundle info and returns at once; the zip is built on the pool and stored as an
     * attachment whose ID ends up on the info. The includeLogs argument is not passed on; the task
     * calls generate with true.
     */
    public void assembleBundle(
            TroubleshootingBundleInfo troubleshootingBundleInfo,
            boolean includeExternalContent,
            boolean includeLogs,
            Period period,
            Set<Guid> serverIds) {
        // The info is registered before submission, so getBundleInformation can report progress as
        // soon as this method returns.
        this.bundleMap.put(troubleshootingBundleInfo.getProcessId(), troubleshootingBundleInfo);

        int length = 0;
        // The expected length is LIMIT for a null or empty server set, otherwise LIMIT per server;
        // three server IDs give 30.
        if (CollectionUtils.isEmpty(serverIds)) {
            length = LIMIT;
        } else {
            length = serverIds.size() * LIMIT;
        }

        troubleshootingBundleInfo.setExpectedLength(length);

        s_log.info(
                "Creating a new troubleshooting bundle attachment with process ID "
                        + troubleshootingBundleInfo.getProcessId());
        // Captured on the calling thread and installed on the pool thread, so diagnostics and
        // appenders run under the requester's security context.
        InternalSecurityContext securityContext = RequestContext.getCurrent().getSecurityContext();
        Future<?> tbBundleAssemblyTask;
        // Submitting the task and storing its Future happen under the same lock the task takes
        // before removing its entry, so a task that ends at once cannot remove before the put and
        // leave a stale Future behind.
        synchronized (this.bundleCreationTasksMap) {
        tbBundleAssemblyTask =
                this.executorService.submit(
                        () -> {
                            RequestContext.getCurrent().setSecurityContext(securityContext, false);
                            AttachmentOutputStream aos = null;
                            try {
                                AttachmentManager am =
                                        AttachmentManagerFactory.getAttachmentManager();
                                aos = am.createOutputStream();
                                aos.setContentType("application/zip");
                                generate(
                                        aos,
                                        includeExternalContent,
                                        true,
                                        period,
                                        troubleshootingBundleInfo,
                                        serverIds);

                                // getBundle later uses the attachment ID recorded on the info to
                                // fetch the attachment.
                                Attachment bundleAttachment = aos.toAttachment();
                                troubleshootingBundleInfo.setAttachmentId(
                                        bundleAttachment.getId());
                                s_log.info(
                                        "Generated a the troubleshooting bundle as attachment ID "
                                                + troubleshootingBundleInfo.getAttachmentId());
                                am.destroyAfterRead(bundleAttachment);
                            } catch (Exception e) {
                                s_log.error("Could not generate troubleshooting bundle", e);
                                troubleshootingBundleInfo.setFailed(true);
                            } finally {
                                StreamUtil.close(aos);
                                synchronized (this.bundleCreationTasksMap) {
                                    this.bundleCreationTasksMap.remove(
                                            troubleshootingBundleInfo.getProcessId());
                                }
                                // The cutoff is now minus ten minutes; only entries that started
                                // before it can be pruned.
                                long timetoLive = getTimeToLive();
                                // Pruning runs only when more than LIMIT entries exist, for
                                // example on the eleventh. Old complete entries have their
                                // attachments destroyed and are removed, old failed entries are
                                // removed, and old entries still running are kept.
                                if (this.bundleMap.size() > LIMIT) {
                                    AttachmentManager am =
                                            AttachmentManagerFactory.getAttachmentManager();
                                    // Keys are collected first and removed only after the stream
                                    // has finished iterating the map.
                                    Set<Guid> keySet = new HashSet<>();
                                    this.bundleMap.entrySet().stream()
                                            .forEach(
                                                    e -> {
                                                        TroubleshootingBundleInfo bundleInfo =
                                                                e.getValue();
                                                        if (bundleInfo.getTimeStart()
                                                                < timetoLive) {
                                                            if (bundleInfo.isComplete()) {
                                                                // they should not be many of them, try and detroy and
                                                                // if exception, log and remove from the map
                                                                Attachment attachment =
                                                                        am.getAttachment(
                                                                                bundleInfo
                                                                                        .getAttachmentId());
                                                                s_log.info(
                                                                        "Destroying unused bundle attachment "
                                                                                + bundleInfo
                                                                                        .getAttachmentId());
                                                                // The key is recorded before the destroy, so the
                                                                // entry is dropped from the map even if
                                                                // destroyAttachment throws.
                                                                keySet.add(e.getKey());
                                                                try {
                                                                    am.destroyAttachment(
                                                                            attachment);
                                                                } catch (Exception ex) {
                                                                    s_log.warn(
                                                                            "Exception deleting attachment for process id "
                                                                                    + e.getKey()
                                                                                    + " attachment id "
                                                                                    + bundleInfo
                                                                                            .getAttachmentId(),
                                                                            ex);
                                                                }
                                                            } else if (bundleInfo.isFailed()) {
                                                                keySet.add(e.getKey());
                                                            }
                                                        }
                                                    });
                                    if (!CollectionUtils.isEmpty(keySet)) {
                                        s_log.info(
                                                "Discarded references to TroubleshootingBundleInfo objects with IDs: "
                                                        + keySet);
                                        this.bundleMap.keySet().removeAll(keySet);
                                    }
                                }
                            }
                        });
        this.bundleCreationTasksMap.put(
                troubleshootingBundleInfo.getProcessId(), tbBundleAssemblyTask);
        }
    }

    /**
     * Returns a cutoff timestamp, not a duration: the current time minus ten minutes. It is
     * protected, so a subclass can change the cutoff.
     */
    protected long getTimeToLive() {
        return System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
    }

    /**
     * Cancel the task in the executor service spawned from the {@link
     * #assembleBundle(TroubleshootingBundleInfo, boolean, boolean, Period, Set)}
     *
     * @param processId process ID of the troubleshooting bundle assembly task
     */
    public void cancelTroubleshootingBundleCreationTask(Guid processId) {
        // When the task has already ended and removed its Future, the if body is skipped and only
        // the map removals in finally run.
        Future<?> tbBundleAssemblyTask = this.bundleCreationTasksMap.get(processId);
        try {
            if (tbBundleAssemblyTask != null) {
                // cancel(true) interrupts a running task and stops a queued one from starting; the
                // result is false when the task has already completed.
                boolean cancelled = tbBundleAssemblyTask.cancel(true);
                s_log.info(
                        "User cancelled bundle creation task for "
                                + processId
                                + " Result was: "
                                + cancelled);
                TroubleshootingBundleInfo troubleshootingBundleInfo =
                        this.bundleMap.get(processId);
                if (troubleshootingBundleInfo != null) {
                    // Returns an attachment only if the bundle is already complete; getBundle also
                    // removes the info from bundleMap.
                    Attachment attachment = getBundle(processId);
                    if (attachment != null) {
                        AttachmentManager am = AttachmentManagerFactory.getAttachmentManager();
                        am.destroyAttachment(attachment);
                    }
                }
            }
        } finally {
            // Both maps are cleared for this ID even if cancelling or destroying the attachment
            // throws.
            this.bundleCreationTasksMap.remove(processId);
            this.bundleMap.remove(processId);
        }
    }

    /**
     * Gets the assembled troubleshooting as an attachment.
     *
     * @param troubleshootingBundleInfoId ID of the troubleshooting bundle task
     * @return null if assembly task failed or not yet completed, otherwise returns the attachment
     */
    public Attachment getBundle(Guid troubleshootingBundleInfoId) {
        TroubleshootingBundleInfo troubleshootingBundleInfo =
                getBundleInformation(troubleshootingBundleInfoId);
        // Incomplete or failed bundles return null and stay tracked. A complete one is handed out
        // once: the info is removed, so a second call with the same ID returns null.
        if (troubleshootingBundleInfo != null && troubleshootingBundleInfo.isComplete()) {
            // Yay! The bundle is generated, can release it
            AttachmentManager am = AttachmentManagerFactory.getAttachmentManager();
            Attachment attachment = am.getAttachment(troubleshootingBundleInfo.getAttachmentId());
            this.bundleMap.remove(troubleshootingBundleInfoId);
            return attachment;
        }
        return null;
    }

    public TroubleshootingBundleInfo getBundleInformation(Guid troubleshootingBundleInfoId) {
        // Returns null for an unknown ID, or for one already removed by getBundle, cancellation or
        // pruning.
        TroubleshootingBundleInfo troubleshootingBundleInfo =
                this.bundleMap.get(troubleshootingBundleInfoId);
        return troubleshootingBundleInfo;
    }

    protected int getBundleMapSize() {
        // Counts every tracked bundle, including finished ones not yet collected or pruned.
        return bundleMap.size();
    }

}
