/*
 * Keeps deployment areas, distributions and packages in database tables and mirrors each deployed
 * area onto the local file system. Area definitions, group assignments and package zip blobs are
 * read and written in short JDBC transactions. Each transaction commits on success or rolls back,
 * and toException turns SQL errors into DeploymentException. When file system operations are
 * enabled, a single scheduled thread first checks existing area folders against the hashes stored
 * in deployment.properties. It then keeps comparing DEP_AREAS deployment times with the in-memory
 * Area map, unpacking changed areas into temp directories that are swapped in under a per-area
 * write lock. File serving waits on an area's initial-unpack latch and holds its read lock while
 * streaming.
 */
package com.tortenex.server.deployment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.AbstractInitializable;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.HttpUtils;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.util.Base64;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheManager;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.deployments.DeploymentContent;
import com.tortenex.ws.deployments.DeploymentContentStorage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * Base class for managing Tortenex deployments on the server filesystem, <br>
 * unpacking distribution content from the DB onto the filesystem, ...
 *
 */
public abstract class DeploymentManager extends AbstractInitializable implements ApplicationListener<ContextRefreshedEvent> {

    /**
     * Digest algorithm behind every stored file hash: the deployment.properties entries, the Area
     * hash map and the Content-MD5 response header. Values are Base64 of the raw digest. Changing
     * it makes every hash already on disk differ from a freshly computed one, so
     * validateFileSystemContent would treat every area as stale on the next start.
     */
    private static final String HASH_ALGORITHM = "MD5";

    /**
     * Read buffer size for the copy loops, and the internal buffer size passed to GZIPOutputStream
     * in unzip.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Used both when the delay setting is absent and when it is zero or negative, so the
     * fixed-delay schedule always gets a positive period.
     */
    private static final long DELAY_BETWEEN_REFRESH_MINUTES_DEFAULT_VALUE = 5L;

    /**
     * Millisecond precision plus zone offset. Deployment times are written to
     * deployment.properties in this pattern. Database timestamps are round-tripped through it by
     * normalizeTimestamp, so both sides compare equal at millisecond precision.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    /**
     * Bound to the system default zone so that format and parse of Instants work with this
     * pattern. A time written and read back by the same JVM gives the same Instant whatever the
     * zone is.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT).withZone(ZoneId.systemDefault());

    /**
     * Lives inside each area folder and holds the deployment time plus one hash per unpacked file.
     * computeFileDigests skips it so the file never hashes itself.
     */
    private static final String DEPLOYMENT_PROPERTIES_FILENAME = "deployment.properties";

    /**
     * The one non-hash key in deployment.properties. readHashValuesFromPropertiesFile drops it so
     * the remaining map can be compared directly with computed digests.
     */
    private static final String DEPLOYMENT_TIMESTAMP_KEY = "area.deployment.timestamp";

    private static final String CLASS = DeploymentManager.class.getName();

    /**
     * Package-visible and static, so the nested Area and DeploymentUpdater classes log through it
     * as well.
     */
    static Logger s_log = LogManager.getLogger(CLASS);

    /**
     * The alias is accepted by String.getBytes and ByteArrayOutputStream.toString. Metadata,
     * manifest and addins XML are stored as UTF-8 bytes and decoded the same way.
     */
    static final String UTF8_ENCODING = "UTF8";

    /**
     * Key for the configuration setting that holds the delay between refreshes.
     */
    public static final String DELAY_BETWEEN_REFRESH_MINUTES = "deployment.delay-between-refresh-minutes";
    /**
     * When true, initImpl runs the updater once right after startup instead of at a fixed delay,
     * so later database deployments reach disk only through deployDistribution on this instance.
     */
    public static final String DISABLE_SCHEDULED_REFRESHES = "deployment.disable-scheduled-refreshes";
    /**
     * Turns on writing a compressed .gz copy next to each file unpacked under the contents folder.
     * Both copies get their own hash entry.
     */
    public static final String GZIP_ENABLED = "deployment.gzip-precompression-enabled";
    /**
     * Read into m_sendFileEnabled. Even when true, the sendFile path is used only if
     * HttpUtils.canUseSendFile accepts the request.
     */
    public static final String SENDFILE_ENABLED = "deployment.sendfile-enabled";
    /**
     * A positive value fixes the ForkJoinPool size for unpacking and hashing. Any other value
     * falls back to half the processors, with at least two threads.
     */
    public static final String UNPACK_THREADS = "deployment.unpack-threads";
    /**
     * The constructor accepts 0 to 9 or Deflater.DEFAULT_COMPRESSION (-1). For example, 12 or -5
     * are logged as invalid and replaced by the default level.
     */
    public static final String GZIP_COMPRESSION_LEVEL = "deployment.gzip-precompression-level";

    /**
     * Path below the constructor's tempDir. It holds one folder per area, named by the area GUID,
     * plus the temporary unpack folders created beside them.
     */
    public static final String DEPLOY_DIRECTORY = "TIBCO/TSS/deploy";
    /**
     * Folder inside each area that receives AddIns.xml and manifest.xml. Zip entries whose names
     * start with this folder plus "/" are also the ones gzip-precompressed in unzip.
     */
    public static final String CONTENTS_DIRECTORY = "Contents";

    /**
     * Anchored, so the whole name must be one or more ASCII letters, digits, underscores or
     * hyphens. "prod_1" and "a-b" pass; "my area" (space), "x.y" (dot) and the empty string fail.
     */
    protected static final String AREA_NAME_REGEXP = "^[\\p{Alpha}\\p{Digit}_-]+$";
    /**
     * Only feeds the error message; AREA_NAME_REGEXP alone decides what is accepted.
     */
    protected static final String AREA_NAME_VALID_CHARS = "[a-z, A-Z, 0-9, - and _]";

    /**
     * Returns a Calendar set to the UTC timezone.
     */
    static protected final ThreadLocal<Calendar> t_cal = new ThreadLocal<Calendar>() {

        /**
         * Returns a Calendar set to the UTC timezone.
         */
        @Override
        protected synchronized Calendar initialValue() {
            // Each thread gets its own UTC Calendar, because Calendar is not thread-safe and the
            // unpack pool, scheduler and request threads all read and write timestamps. Passing it
            // to getTimestamp and setTimestamp makes the driver treat stored timestamps as UTC.
            return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
    };

    private final PoolingDataSource m_dataSource;

    private final ConfigurationProperties m_configuration;

    /**
     * Threadpool containing the scheduler for refreshing deployed content.
     */
    private final ScheduledExecutorService m_scheduledThreadPool;

    /**
     * Number of threads in the scheduled thread pool.
     */
    private static final int MAX_NUMBER_OF_DEPLOYMENT_THREADS = 1;

    /**
     * Delay between Runs of deployment update scheduler;
     */
    private long m_delayBetweenRefreshMinutes;

    /**
     * Root for all area folders. getAreaFolderPath joins it with a GUID, and cleanDeployFolder
     * deletes anything directly under it that is not a known area.
     */
    private final File m_deploymentDir;

    /**
     * When false, no scheduler is created, initImpl does nothing, and deployment methods only
     * change the database without touching disk.
     */
    private final boolean m_performFileSystemOps;
    private final boolean m_gzipEnabled;
    private final boolean m_sendFileEnabled;
    private final int m_gzipCompressionLevel;
    private final int m_unpackThreads;

    /**
     * Only read back through isEnsureScheduledUpdatesLicenses and
     * isEnsureDiagnosticsAdministratorLicenses; nothing in this class acts on the two flags
     * itself.
     */
    private final boolean m_ensureScheduledUpdatesLicenses;
    private final boolean m_ensureDiagnosticsAdministratorLicenses;

    /**
     * Maps area GUID to DistributionInfo, or is null when caching is disabled by configuration.
     * Nothing in this class evicts it on deploy, so a cached entry can outlive a redeploy until
     * the cache drops it.
     */
    private final ItemCache<Guid, ?, DistributionInfo> m_deploymentAreaDistributionCache;

    /**
     * LinkedHashSet, so post-processors are notified in registration order and a processor
     * registered twice is called once. Exposed live through getProcessors.
     */
    private final Set<IDeploymentPostProcessor> processors = new LinkedHashSet<>();

    /**
     * Map from area id to the area state on disk
     */
    private final ConcurrentHashMap<Guid, Area> m_refreshedAreas;

    /**
     * Instantiates a new deployment manager.
     *
     * @param dataSource the data source
     * @param configuration the configuration
     * @param tempDir the temporary directory
     * @param performFileSystemOps true if this deployment manager is allowed to perform filesystem operations such as unpacking package content to filesystem
     */
    public DeploymentManager(PoolingDataSource dataSource, ConfigurationProperties configuration, File tempDir, boolean performFileSystemOps) {
        m_dataSource = dataSource;
        m_configuration = configuration;
        m_deploymentDir = new File(tempDir, DEPLOY_DIRECTORY);
        m_performFileSystemOps = performFileSystemOps;
        // The setting is read with default 5. For example, a configured 0 or -3 falls back to 5
        // minutes, and 15 is kept.
        Long delayBetweenRefreshMinutes = m_configuration.getLong(DELAY_BETWEEN_REFRESH_MINUTES, DELAY_BETWEEN_REFRESH_MINUTES_DEFAULT_VALUE);
        if (delayBetweenRefreshMinutes > 0L) {
            m_delayBetweenRefreshMinutes = delayBetweenRefreshMinutes;
        } else {
            m_delayBetweenRefreshMinutes = DELAY_BETWEEN_REFRESH_MINUTES_DEFAULT_VALUE;
        }

        // The two expiration values default to 10 and are passed with false and null to
        // createItemCache. With caching off, every getDistributionInArea call goes to the
        // database.
        if (m_configuration.getBoolean("deployment.distribution-info.cache.enabled", true)) {
            m_deploymentAreaDistributionCache = ItemCacheManager.getInstance().createItemCache("deployment area distribution info",
                    m_configuration.getInteger("deployment.distribution-info.cache.absolute-expiration-time-seconds", 10),
                    m_configuration.getInteger("deployment.distribution-info.cache.idle-expiration-time-seconds", 10), false, null);
        } else {
            m_deploymentAreaDistributionCache = null;
        }

        Boolean ensureScheduledUpdatesLicenses = m_configuration.getBoolean("deployment.ensure-scheduled-updates-licenses", true);
        // getBoolean returns a boxed value; null is mapped to true so the license checks stay on
        // unless explicitly turned off.
        m_ensureScheduledUpdatesLicenses = ensureScheduledUpdatesLicenses == null ? true : ensureScheduledUpdatesLicenses.booleanValue();

        Boolean ensureDiagnosticsAdministratorLicenses = m_configuration.getBoolean("deployment.ensure-diagnostics-administrator-licenses", true);
        m_ensureDiagnosticsAdministratorLicenses = ensureDiagnosticsAdministratorLicenses == null ? true : ensureDiagnosticsAdministratorLicenses.booleanValue();

        Integer unpackThreads = m_configuration.getInteger(UNPACK_THREADS, -1);
        // -1 is the marker for "not configured" that getNoWorkerThreads turns into a
        // processor-based default.
        m_unpackThreads = unpackThreads == null ? -1 : unpackThreads.intValue();

        m_sendFileEnabled = m_configuration.getBoolean(SENDFILE_ENABLED, true);
        s_log.debug("sendfile is " + (m_sendFileEnabled ? "enabled" : "disabled"));

        m_gzipEnabled = m_configuration.getBoolean(GZIP_ENABLED, true);

        if (m_gzipEnabled) {
            // Read only when gzip is enabled. A missing or out-of-range value becomes
            // Deflater.DEFAULT_COMPRESSION, so def.setLevel in unzip never receives an invalid
            // level.
            Integer gzipCompressionLevel = m_configuration.getInteger(GZIP_COMPRESSION_LEVEL, -1);

            if (gzipCompressionLevel == null) {
                s_log.debug("Invalid configuration for " + GZIP_COMPRESSION_LEVEL + ", using default compression.");
                m_gzipCompressionLevel = Deflater.DEFAULT_COMPRESSION;
            } else if ((gzipCompressionLevel >= Deflater.NO_COMPRESSION && gzipCompressionLevel <= Deflater.BEST_COMPRESSION) || gzipCompressionLevel == Deflater.DEFAULT_COMPRESSION) {
                m_gzipCompressionLevel = gzipCompressionLevel;
            } else {
                s_log.debug("Invalid value " + gzipCompressionLevel + " for " + GZIP_COMPRESSION_LEVEL + ", using default compression.");
                m_gzipCompressionLevel = Deflater.DEFAULT_COMPRESSION;
            }
            s_log.debug("Using gzip compression level : " + (m_gzipCompressionLevel == Deflater.DEFAULT_COMPRESSION ? "Default" : gzipCompressionLevel.toString()));
        } else {
            s_log.debug("gzip pre-compression is not enabled.");
            // The field is final and must be assigned on every path, even though unzip ignores the
            // level when gzip is off.
            m_gzipCompressionLevel = Deflater.DEFAULT_COMPRESSION;
        }

        if (m_performFileSystemOps) {
            // One thread, so the initial disk scan and every later refresh run strictly one after
            // another and never modify area folders at the same time.
            m_scheduledThreadPool = Executors.newScheduledThreadPool(MAX_NUMBER_OF_DEPLOYMENT_THREADS);
        } else {
            m_scheduledThreadPool = null;
        }

        // Starts empty. It is filled by writeInitialManifestFilesToDisk and replaceAreaDirectory,
        // and only entries present here can be served or report ready.
        m_refreshedAreas = new ConcurrentHashMap<Guid, Area>();
    }

    /**
     * Gets the distribution info in an area.
     * 
     * @param area the area name
     * @return the area distribution
     */
    public DistributionInfo getDistributionInArea(String area) throws DeploymentException {
        s_log.debug("Retrieving the distribution deployed to the area " + area);
        // Name to GUID resolution always queries the database and throws DeploymentException for
        // an unknown name, even when the distribution itself is cached.
        Guid areaGuid = getAreaGuid(area);
        if (m_deploymentAreaDistributionCache != null) {
            DistributionInfo distributionInfo = m_deploymentAreaDistributionCache.get(areaGuid);
            // A null result is not cached, so an area with no deployed distribution hits the
            // database on every call.
            if (distributionInfo == null) {
                distributionInfo = getDistributionInArea(areaGuid);
                if (distributionInfo != null) {
                    m_deploymentAreaDistributionCache.put(areaGuid, distributionInfo);
                }
            }
            return distributionInfo;
        } else {
            return getDistributionInArea(areaGuid);
        }
    }

    /**
     * Gets the distribution in an area
     * 
     * @param areaGuid the area GUID
     * @return the area distribution
     * @throws DeploymentException 
     */
    private DistributionInfo getDistributionInArea(Guid areaGuid) throws DeploymentException {
        s_log.debug("Retrieving the distribition deployed to the area " + areaGuid + " from the database");
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            try {
                conn = getConnection();
                // The subquery finds the area's distribution in DEP_AREAS. An area with no
                // DEP_AREAS row yields no result and the method returns null.
                pst = conn.prepareStatement(
                        " select DISTRIBUTION_ID, MODIFIED_DATE, DESCRIPTION, VERSION, NAME, METADATA_XML "
                                + " from DEP_DISTRIBUTIONS where DISTRIBUTION_ID = (select DISTRIBUTION_ID from DEP_AREAS  where AREA_ID = ?) ");
                pst.setString(1, areaGuid.toString());
                rs = pst.executeQuery();
                if (!rs.next()) {
                    return null;
                }
                DistributionInfo di = new DistributionInfo();
                di.setDistributionID(rs.getString(1));
                // The stored timestamp is read through the UTC calendar and converted to a
                // java.util.Date.
                di.setModifiedDate(new Date(rs.getTimestamp(2, t_cal.get()).getTime()));
                di.setDescription(rs.getString(3));
                di.setVersion(rs.getString(4));
                di.setName(rs.getString(5));
                // getDeployedAreas opens its own connection while this one is still open, so each
                // call briefly uses two pooled connections.
                di.setDeployedTo(getDeployedAreas(di.getDistributionID()));
                // Only the metadata XML blob is read here, decoded as UTF-8. A null blob leaves
                // the metadata unset rather than empty.
                Blob b = rs.getBlob(6);
                if (b != null) {
                    InputStream bis = b.getBinaryStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        copyStreams(bis, bos);
                        di.setMetaDataXML(bos.toString(UTF8_ENCODING));
                    } catch (UnsupportedEncodingException e) {
                        throw new DeploymentException("Unsupported encoding: " + UTF8_ENCODING, e);
                    } finally {
                        StreamUtil.close(bis);
                        StreamUtil.close(bos);
                    }
                }
                return di;
            } catch (SQLException e) {
                rollback(conn);
                throw toException(e);
            }
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Returns registered deployment post processors
     *
     * @return deployment post processors
     */
    public Set<IDeploymentPostProcessor> getProcessors() {
        // Returns the live set, not a copy. Processors added to it are called after
        // deployDistribution and after each area refreshed by the scheduler.
        return processors;
    }

    /**
     * Creates a new deployment area in the deployment area definition table.
     * 
     * @param newAreaName the new area name
     * @return the new area name
     * @throws DeploymentException 
     */
    public String createDeploymentArea(String newAreaName) throws DeploymentException {
        s_log.debug("Creating a new deployment area with name: " + newAreaName);
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            // Validation runs before a connection is taken, so an invalid name never reaches the
            // database.
            validateAreaName(newAreaName);
            conn = getConnection();
            // Each new area gets a fresh GUID, which later names its folder on disk.
            Guid guid = new Guid();
            pst = conn.prepareStatement("insert into DEP_AREAS_DEF (AREA_ID, DEP_AREA_NAME, IS_DEFAULT_AREA) values (?, ?, ?)");
            pst.setString(1, guid.toString());
            pst.setString(2, newAreaName);
            // New areas are never default; setDefaultDeploymentArea is the path for changing that
            // flag.
            pst.setInt(3, 0);
            pst.executeUpdate();
            conn.commit();
            return newAreaName;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    protected void validateAreaName(String newAreaName) throws DeploymentException {
        // Pattern.matches compiles the expression on each call. A null name makes the matcher
        // throw NullPointerException instead of DeploymentException.
        if (!Pattern.matches(AREA_NAME_REGEXP, newAreaName)) {
            throw new DeploymentException("The area name is not valid. Valid characters are " + AREA_NAME_VALID_CHARS + ".");
        }
    }

    public String getDefaultDeploymentAreaName() throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // Returns the first row with the flag set. setDefaultDeploymentArea enforces that
            // exactly one such row exists after its own changes.
            pst = conn.prepareStatement(" select DEP_AREA_NAME, AREA_ID from DEP_AREAS_DEF where IS_DEFAULT_AREA = 1 ");
            rs = pst.executeQuery();
            if (rs.next()) {
                String defaultAreaName = rs.getString("DEP_AREA_NAME");
                String defaultAreaGuid = rs.getString("AREA_ID");
                if (s_log.isDebugEnabled()) {
                    s_log.debug("Default deployment area is '" + defaultAreaName + "' with GUID '" + defaultAreaGuid + "'.");
                }
                return defaultAreaName;
            }
            String message = "No default deployment area found. Check database consistency.";
            s_log.debug(message);
            throw new DeploymentException(message);
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Switches the single default flag inside one transaction: set the new name to 1, clear the
     * old one, then require the column sum to be exactly 1 before committing. For example, with
     * old "A" and new "B", each update touches one row and the sum is 1. Any failed step rolls
     * back, so the table keeps its previous default.
     */
    public String setDefaultDeploymentArea(String defaultArea) throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        String oldDefaultDeploymentArea = null;
        int affectedRows = 0;
        try {
            // A failed lookup, for example no default at all, is swallowed so the method can still
            // repair a table with no default; oldDefaultDeploymentArea then stays null.
            oldDefaultDeploymentArea = getDefaultDeploymentAreaName();
            // The comparison ignores case, but the updates below match DEP_AREA_NAME exactly as
            // the database compares strings.
            if (defaultArea != null && defaultArea.equalsIgnoreCase(oldDefaultDeploymentArea)) {
                s_log.debug("Default deployment area is already set to '" + defaultArea + "'.");
                return defaultArea;
            }
        } catch (DeploymentException e) {
            // Ignore, will set default area here:.
        }
        try {
            conn = getConnection();
            // Set new default area:.
            pst = conn.prepareStatement(" update DEP_AREAS_DEF set IS_DEFAULT_AREA = 1 where DEP_AREA_NAME = ? ");
            pst.setString(1, defaultArea);
            affectedRows = pst.executeUpdate();
            // Exactly one row must change. Zero means the name is unknown, and
            // logAndThrowException rolls back and throws.
            if (affectedRows == 1) {
                s_log.debug("Setting default area to '" + defaultArea + "'.");
            } else {
                logAndThrowException("The default deployment area could not be set. Deployment area '" + defaultArea + "' does not exist. Check database consistency.", true, conn);
            }
            // Remove old default area:.
            if (oldDefaultDeploymentArea != null) {
                ConnectionUtil.close(pst);
                pst = null;
                // Remove old default area (only set to false if other than the new one)
                pst = conn.prepareStatement(" update DEP_AREAS_DEF set IS_DEFAULT_AREA = 0 where DEP_AREA_NAME = ? ");
                pst.setString(1, oldDefaultDeploymentArea);
                affectedRows = pst.executeUpdate();
                if (affectedRows == 1) {
                    s_log.debug("Removed '" + oldDefaultDeploymentArea + "' as default deployment area.");
                } else {
                    logAndThrowException("The old default deployment area could not be unset. Rolling back transaction. Check database consistency.", true, conn);
                }
            }
            // Check database consistency:.
            ConnectionUtil.close(pst);
            pst = null;
            // Sums the flag column after both updates and before commit, so the check sees this
            // transaction's own changes.
            pst = conn.prepareStatement(" select sum(cast(IS_DEFAULT_AREA as INT)) sum_default_areas from DEP_AREAS_DEF ");
            rs = pst.executeQuery();
            if (rs.next()) {
                int numberOfDefaultAreas = rs.getInt(1);
                if (numberOfDefaultAreas != 1) {
                    logAndThrowException("Number of default deployment areas is '" + numberOfDefaultAreas + "'. Rolling back to earlier state.", true, conn);
                }
            } else {
                // Passes false, so no explicit rollback happens here. The exception still skips
                // the commit, and the connection is closed in finally.
                logAndThrowException("Could not calculate sum from IS_DEFAULT_AREA. Check database consistency.", false, conn);
            }
            conn.commit();
            return defaultArea;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Always throws, so callers can treat the call as the end of a failure branch. Because it is
     * declared void, the compiler does not know this.
     */
    protected void logAndThrowException(String logMessage, boolean rollbackTransaction, Connection conn) throws DeploymentException {
        s_log.warn(logMessage);
        if (rollbackTransaction && conn != null) {
            rollback(conn);
        }
        throw new DeploymentException(logMessage);
    }

    public Guid getDefaultDeploymentAreaGuid() throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // Same query as getDefaultDeploymentAreaName, but returns the GUID parsed from
            // AREA_ID.
            pst = conn.prepareStatement(" select DEP_AREA_NAME, AREA_ID from DEP_AREAS_DEF where IS_DEFAULT_AREA = 1 ");
            rs = pst.executeQuery();
            if (rs.next()) {
                String defaultAreaName = rs.getString("DEP_AREA_NAME");
                Guid defaultAreaGuid = new Guid(rs.getString("AREA_ID"));
                if (s_log.isDebugEnabled()) {
                    s_log.debug("Default deployment area is '" + defaultAreaName + "' with GUID '" + defaultAreaGuid + "'.");
                }
                return defaultAreaGuid;
            }
            String message = "No default deployment area found. Check database consistency.";
            s_log.debug(message);
            throw new DeploymentException(message);
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Renames a deployment area in the deployment area definition table.
     * 
     * @param oldAreaName the old area name.
     * @param newAreaName the new area name.
     * @return the new area name
     * @throws DeploymentException 
     */
    public String renameDeploymentArea(String oldAreaName, String newAreaName) throws DeploymentException {
        if (s_log.isDebugEnabled()) {
            s_log.debug("Renaming deployment area '" + oldAreaName + "' to '" + newAreaName + "'");
        }
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        // Resolved before the try block, so an unknown old name throws DeploymentException from
        // getAreaGuid before the new name is validated.
        Guid areaGuid = getAreaGuid(oldAreaName);
        try {
            validateAreaName(newAreaName);
            conn = getConnection();
            // Updates by GUID, not old name, so the rename touches exactly the row found above.
            // Folders on disk are named by GUID and need no change.
            pst = conn.prepareStatement("update DEP_AREAS_DEF set DEP_AREA_NAME = ? where AREA_ID = ? ");
            pst.setString(1, newAreaName);
            pst.setString(2, areaGuid.toString());
            int updatedRows = pst.executeUpdate();
            // Anything other than one updated row is rolled back and reported.
            if (updatedRows != 1) {
                String message = "No deployment areas updated for old area name '" + oldAreaName + "' in the DEP_AREAS_DEF table";
                s_log.warn(message);
                conn.rollback();
                throw new DeploymentException(message);
            }
            if (s_log.isDebugEnabled()) {
                s_log.debug("DEP_AREA_NAME '" + oldAreaName + "' updated to '" + newAreaName + "' in the DEP_AREAS_DEF table.");
            }
            conn.commit();
            return newAreaName;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Ensure that a certain deployment area is not the default area and is not used by any nodes or services.
     * @param area the name of the deployment area.
     * @throws DeploymentException if deployment cannot be removed
     */
    public void validateAreaIsNotInUse(String area) throws DeploymentException {
        if (s_log.isDebugEnabled()) {
            s_log.debug("Confirming use of the deployment area with name: " + area);
        }
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            // Prevent from deleting default area:.
            if (isDefaultArea(area)) {
                throw new DeploymentException("The area '" + area + "' is default area. This area cannot be removed.");
            }
            Guid areaGuid = getAreaGuid(area);
            boolean inUse = false;
            StringBuilder errorMessage = new StringBuilder();
            conn = getConnection();
            pst = conn.prepareStatement("select count(ID) from NODES where DEPLOYMENT_AREA = ?");
            pst.setString(1, areaGuid.toString());
            rs = pst.executeQuery();
            if (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    inUse = true;
                    // Node and service counts are collected into one message. For example, 2 nodes
                    // and 1 service give "2 node(s) ... 1 service(s) ...", joined by a space.
                    errorMessage.append(count).append(" node(s) are using the deployment area. Move the node(s) to another area first.");
                }
            }
            // Closes the first statement and result set before the variables are reused, so only
            // the final pair is left for the finally block.
            ConnectionUtil.close(pst, rs);
            pst = null;
            rs = null;
            pst = conn.prepareStatement("select count(ID) from NODE_SERVICES where DEPLOYMENT_AREA = ?");
            pst.setString(1, areaGuid.toString());
            rs = pst.executeQuery();
            if (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    if (inUse) {
                        errorMessage.append(" ");
                    }
                    errorMessage.append(count).append(" service(s) are using the deployment area. Move the service(s) to another area first.");
                    inUse = true;
                }
            }
            if (inUse) {
                throw new DeploymentException(errorMessage.toString());
            }
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Removes an area from the deployment area definition table.
     * 
     * @param area the name of the deployment area to be deleted.
     * @return the number of deleted rows
     * @throws DeploymentException 
     */
    public int deleteDeploymentArea(String area) throws DeploymentException {
        s_log.debug("Deleting deployment area with name: " + area);
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            // Prevent from deleting default area:.
            if (isDefaultArea(area)) {
                throw new DeploymentException("The area '" + area + "' is default area. " + "This area cannot be removed.");
            }
            conn = getConnection();
            pst = conn.prepareStatement("delete from DEP_AREAS_DEF where DEP_AREA_NAME = ?");
            pst.setString(1, area);
            int deletedSuccessfullyDepAreasDef = pst.executeUpdate();
            // An unknown name is not an error: a warning is logged, the empty delete is committed
            // and 0 is returned.
            if (deletedSuccessfullyDepAreasDef < 1) {
                s_log.warn("Deployment area '" + area + "' not deleted in DEP_AREAS_DEF table. Area not found.");
            }
            conn.commit();
            s_log.debug("Deployment area '" + area + "' deleted successfully.");
            return deletedSuccessfullyDepAreasDef;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    public boolean isDefaultArea(String area) throws DeploymentException {
        // A null name returns false without a query. Otherwise the current default is fetched and
        // compared ignoring case, which throws if the table has no default.
        return area == null ? false : area.equalsIgnoreCase(getDefaultDeploymentAreaName());
    }

    /**
     * Checks if scheduled update licenses should be ensured.
     * @return true if scheduled update licenses should be ensured, false to skip this check
     */
    public boolean isEnsureScheduledUpdatesLicenses() {
        return m_ensureScheduledUpdatesLicenses;
    }

    /**
     * Checks if diagnostics administrator licenses should be ensured.
     * @return true if administrator licenses should be ensured, false to skip this check
     */
    public boolean isEnsureDiagnosticsAdministratorLicenses() {
        return m_ensureDiagnosticsAdministratorLicenses;
    }

    /**
     * Gets a list of Deployment Areas
     * 
     * @return a list of deployment areas or an empty list if none exists
     * @throws DeploymentException 
     */
    public List<DeploymentArea> listDeploymentAreas() throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // No ORDER BY, so the list follows whatever order the database returns.
            pst = conn.prepareStatement("select AREA_ID, DEP_AREA_NAME, IS_DEFAULT_AREA from DEP_AREAS_DEF");
            rs = pst.executeQuery();
            ArrayList<DeploymentArea> depAreasList = new ArrayList<DeploymentArea>();
            while (rs.next()) {
                Guid id = new Guid(rs.getString(1));
                String name = rs.getString(2);
                boolean isDefault = rs.getBoolean(3);
                DeploymentArea area = new DeploymentArea(id, name, isDefault);
                depAreasList.add(area);
            }
            if (s_log.isDebugEnabled()) {
                s_log.debug("Listing all deployment areas: " + depAreasList);
            }
            return depAreasList;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Returns the deployment area name for a particular group
     * 
     * @param principal the group
     * @return the area for this group or null
     * @throws DeploymentException 
     */
    public String getDeploymentAreaForGroup(GroupPrincipalImpl principal) throws DeploymentException {
        s_log.debug("Fetching primary deployment area for group '" + principal.getCompositeName() + "'");
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            String groupId = principal.getGuid().toString();
            // Only the first matching row is used; the area name is then looked up on a separate
            // connection through getAreaName.
            pst = conn.prepareStatement("select AREA_ID from DEP_AREA_ALLOWED_GRP where GROUP_ID = ? ");
            pst.setString(1, groupId);
            rs = pst.executeQuery();
            if (rs.next()) {
                // get deployment area name
                Guid deploymentAreaGuid = new Guid(rs.getString(1));
                String deploymentArea = getAreaName(deploymentAreaGuid);
                if (s_log.isDebugEnabled()) {
                    s_log.debug("Primary deployment area for group '" + principal.getCompositeName() + "' is '" + deploymentArea + "' (" + deploymentAreaGuid + ").");
                }
                return deploymentArea;
            }
            // Row not found in DEP_AREA_ALLOWED_GRP table:.
            s_log.debug("No primary deployment area for group '" + principal.getCompositeName() + "' is set.");
            return null;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Get deployment area dir
     * 
     * @param areaName name of area
     * @return the area dir
     * @throws DeploymentException 
     */
    public File getAreaDirectory(String areaName) throws DeploymentException {
        // Resolves the name through the database, then looks the GUID up in the in-memory map.
        Guid areaGuid = getAreaGuid(areaName);
        return getAreaDirectory(areaGuid);
    }

    /**
     * Gets deployment area directory
     * 
     * @param areaGuid guid of area
     * @return the area dir
     */
    public File getAreaDirectory(Guid areaGuid) throws DeploymentException {
        // The map holds only areas found at startup or swapped in by replaceAreaDirectory. The
        // path is returned even if the area's initial unpack has not finished.
        Area area = m_refreshedAreas.get(areaGuid);
        if (area == null) {
            // The deployment area was not found in the refreshed areas map:.
            String message = "The area name to GUID mapping does not contain the area id '" + areaGuid + "'.";
            s_log.warn(message);
            throw new DeploymentException(message);
        }
        return area.getAreaGuidPath();
    }

    public boolean isAreaReady(Guid areaGuid) throws DeploymentException {
        // An area not yet in the map is reported as not ready rather than unknown, so callers can
        // poll this during startup.
        Area area = m_refreshedAreas.get(areaGuid);
        if (area == null) {
            String message = "The area with the guid '" + areaGuid + "' is not yet ready for use.";
            s_log.warn(message);
            return false;
        }
        // True once the initial-unpack latch has reached zero: immediately for areas created by
        // replaceAreaDirectory, and after validation or the first refresh for areas found at
        // startup.
        return area.isAreaReady();
    }

    public void writeFileContentToOutputStreamAndSetContentLength(File file, String areaName, HttpServletRequest request, HttpServletResponse response)
            throws IOException, DeploymentException, InterruptedException {
        // The area must exist in both the database and the in-memory map; the latter is filled
        // only when file system operations are enabled.
        Guid areaGuid = getAreaGuid(areaName);
        Area area = m_refreshedAreas.get(areaGuid);
        if (area == null) {
            String message = "No mapping found for the area name '" + areaName + "' and GUID '" + areaGuid + "'.";
            s_log.warn(message);
            throw new DeploymentException(message);
        }
        // Wait for initial deployment of this area:.
        if (!"manifest.xml".equals(file.getName())) {
            area.awaitInitialSynchronization();
        }
        // The read lock is held from the hash lookup until streaming ends, so replaceAreaDirectory
        // and removeFileSystemArea cannot delete or swap the folder mid-transfer. Both branches
        // release it in finally.
        area.acquireReadLock();
        // Looks up the Base64 digest by lowercased path relative to the area folder; files with no
        // recorded hash get no Content-MD5 header.
        String fileHash = area.getFileHash(file);
        if (fileHash != null) {
            response.setHeader("Content-MD5", fileHash);
        }
        long fileSize = file.length();
        // Length comes from the file on disk, taken under the read lock, so it matches the bytes
        // streamed afterwards.
        response.setContentLengthLong(fileSize);
        if (m_sendFileEnabled && HttpUtils.canUseSendFile(request)) {
            s_log.debug("Using sendFile for " + file.getName() + " size " + fileSize);
            try {
                // The read lock stays held until useSendFile returns.
                HttpUtils.useSendFile(request, file, fileSize);
            } finally {
                area.releaseReadLock();
            }
        } else {
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(file);
                os = response.getOutputStream();
                // Streams the whole file. Both streams are closed before the lock is released.
                StreamPumper.pump(is, os);
            } finally {
                StreamUtil.close(is);
                StreamUtil.close(os);
                area.releaseReadLock();
            }
        }
    }

    public Guid getAreaGuid(String areaName) throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        String areaId = null;
        try {
            conn = getConnection();
            // Name matching uses the database's string comparison.
            pst = conn.prepareStatement(" select AREA_ID from DEP_AREAS_DEF where DEP_AREA_NAME = ? ");
            pst.setString(1, areaName);
            rs = pst.executeQuery();
            if (rs.next()) {
                areaId = rs.getString(1);
                Guid areaGuid = new Guid(areaId);
                return areaGuid;
            }
            String message = "No deployment area with name '" + areaName + "' found. Check database consistency.";
            s_log.warn(message);
            throw new DeploymentException(message);
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    public String getAreaName(Guid areaGuid) throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        String areaName = null;
        try {
            conn = getConnection();
            // Reverse lookup of getAreaGuid; throws when the GUID has no definition row.
            pst = conn.prepareStatement(" select DEP_AREA_NAME from DEP_AREAS_DEF where AREA_ID = ? ");
            pst.setString(1, areaGuid.toString());
            rs = pst.executeQuery();
            if (rs.next()) {
                areaName = rs.getString(1);
                return areaName;
            }
            String message = "No deployment area with name '" + areaGuid + "' found. Check database consistency.";
            s_log.warn(message);
            throw new DeploymentException(message);
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Gets the deployment area defined by a GUID.
     * 
     * @param areaGuid
     * @return the deployment area
     * @throws DeploymentException 
     */
    public DeploymentArea getDeploymentArea(Guid areaGuid) throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        DeploymentArea area = null;
        try {
            conn = getConnection();
            // Builds a DeploymentArea with name and default flag, without package count.
            pst = conn.prepareStatement("select AREA_ID, DEP_AREA_NAME, IS_DEFAULT_AREA from DEP_AREAS_DEF where AREA_ID = ? ");
            pst.setString(1, areaGuid.toString());
            rs = pst.executeQuery();
            if (rs.next()) {
                Guid id = new Guid(rs.getString(1));
                String name = rs.getString(2);
                boolean isDefault = rs.getBoolean(3);
                area = new DeploymentArea(id, name, isDefault);
                return area;
            }
            String message = "No deployment area with name '" + areaGuid + "' found. Check database consistency.";
            s_log.warn(message);
            throw new DeploymentException(message);
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * This method sets the deployment area for a group. <br>
     * If there is already a row in the database for the group id in the DEP_AREA_ALLOWED_GRP table then update. If not then insert a new row.
     * 
     * @param area Deployment Area name
     * @param principal the group
     * @return area
     * @throws DeploymentException 
     */
    public String setDeploymentAreaForGroup(String area, GroupPrincipalImpl principal) throws DeploymentException {
        String groupName = principal.getCompositeName();
        Guid groupId = principal.getGuid();
        s_log.debug("Setting deployment area '" + area + "' for group '" + groupName + "'.");
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        int affectedRows = 0;
        // Resolved before connecting, so an unknown area name throws before the group table is
        // read.
        Guid areaGuid = getAreaGuid(area);
        try {
            conn = getConnection();
            // check db for group id
            pst = conn.prepareStatement("select AREA_ID from DEP_AREA_ALLOWED_GRP where GROUP_ID = ? ");
            pst.setString(1, groupId.toString());
            rs = pst.executeQuery();
            if (rs.next()) {
                // Database: update the deployment area
                ConnectionUtil.close(pst, rs);
                pst = null;
                rs = null;
                pst = conn.prepareStatement("update DEP_AREA_ALLOWED_GRP set AREA_ID = ? where GROUP_ID = ? ");
                pst.setString(1, areaGuid.toString());
                pst.setString(2, groupId.toString());
                affectedRows = pst.executeUpdate();
                conn.commit();
                // Debug in case no rows updated
                if (affectedRows == 1) {
                    if (s_log.isDebugEnabled()) {
                        s_log.debug(
                                "Updated one row when setting deployment area for group with name'" + groupName + "' and group id '" + groupId + "' to area '" + area + "' (" + areaGuid + ").");
                    }
                } else {
                    s_log.warn(
                            "No rows updated when setting deployment area for group with name'" + groupName + "' and group id '" + groupId + "'to area '" + area + "' (" + areaGuid + ").");
                }
                return area;
            }
            ConnectionUtil.close(pst, rs);
            pst = null;
            rs = null;
            // Not in database: insert a new row with deployment area name
            pst = conn.prepareStatement("insert into DEP_AREA_ALLOWED_GRP (AREA_ID, GROUP_ID) values (?, ?) ");
            pst.setString(1, areaGuid.toString());
            pst.setString(2, groupId.toString());
            affectedRows = pst.executeUpdate();
            // A failed insert would normally raise SQLException; this count check only adds a
            // warning for a zero result.
            if (affectedRows == 1) {
                if (s_log.isDebugEnabled()) {
                    s_log.debug(
                            "Inserted one row and set the deployment area for group with name'" + groupName + "' and group id '" + groupId + "' to area '" + area + "' (" + areaGuid + ").");
                }
            } else {
                s_log.warn("Deployment area was NOT set to '" + area + "' and no rows inserted " + "for group with name'" + groupName + "' and group id '" + groupId
                        + "' to area '" + area + "' (" + areaGuid + ").");
            }
            conn.commit();
            return area;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * This method removes primary deployment area for all groups.
     * 
     * @return the number of affected rows
     * @throws DeploymentException 
     */
    public int removeDeploymentAreasForAllGroups() throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        int affectedRows = 0;
        try {
            conn = getConnection();
            // Delete all rows in DEP_AREA_ALLOWED_GRP
            pst = conn.prepareStatement(" delete from DEP_AREA_ALLOWED_GRP ");
            affectedRows = pst.executeUpdate();
            conn.commit();
            s_log.debug("Deployment Areas for all groups removed successfully. " + "Number of affected rows: " + affectedRows);
            return affectedRows;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * This method removes primary deployment area for the group whose id matches the id of the given principal.
     * 
     * @param principal the group
     * @return success
     * @throws DeploymentException 
     */
    public boolean removeDeploymentAreaForGroup(GroupPrincipalImpl principal) throws DeploymentException {
        String groupName = principal.getCompositeName();
        Guid groupGuid = principal.getGuid();
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // The delete is committed whatever the count. True is returned only for exactly one
            // removed row, so zero rows gives false.
            pst = conn.prepareStatement("delete from DEP_AREA_ALLOWED_GRP where GROUP_ID = ?");
            pst.setString(1, groupGuid.toString());
            int updatedRows = pst.executeUpdate();
            conn.commit();
            if (updatedRows == 1) {
                s_log.debug("Removed the primary deployment area for group '" + groupName + "'.");
                return true;
            } else {
                s_log.debug("No primary deployment area for group '" + groupName + "' found. " + "Nothing deleted.");
                return false;
            }
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    /**
     * Get info about deployment areas, its AREAId and number of distribution packages per each area.
     * 
     * @return deployment areas with package count.
     * @throws DeploymentException 
     */
    public Collection<DeploymentArea> getDeploymentAreaInfo() throws DeploymentException {
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = getConnection();

            // The right outer join keeps areas with no distribution, and count(PACKAGE_ID) skips
            // the resulting nulls. For example, an area whose distribution has 3 packages reports
            // 3, and an empty area reports 0. The outer join back to DEP_AREAS_DEF adds name and
            // default flag.
            pst = conn
                    .prepareStatement("select NUM_PKGS, DEP_AREA_NAME, IS_DEFAULT_AREA, gb.AREA_ID from "
                            + " (select count(PACKAGE_ID) NUM_PKGS, daf.AREA_ID "
                            + " from ((DEP_AREAS da join DEP_DISTRIBUTION_CONTENTS ddc on "
                            + "da.DISTRIBUTION_ID = ddc.DISTRIBUTION_ID) " + " right outer join DEP_AREAS_DEF daf on "
                            + "daf.AREA_ID = da.AREA_ID) " + " group by daf.AREA_ID) gb " + " join DEP_AREAS_DEF on gb.AREA_ID = DEP_AREAS_DEF.AREA_ID");
            rs = pst.executeQuery();

            Collection<DeploymentArea> deploymentAreas = new ArrayList<DeploymentArea>();
            while (rs.next()) {
                int packageCount = rs.getInt(1);
                String name = rs.getString(2);
                boolean isDefault = rs.getBoolean(3);
                Guid id = new Guid(rs.getString(4));
                DeploymentArea area = new DeploymentArea(id, name, isDefault);
                area.setPackageCount(packageCount);
                deploymentAreas.add(area);
            }
            return deploymentAreas;
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, pst, rs);
        }
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext context = event.getApplicationContext();
        // Only the root context, the one with no parent, triggers initialization, and only when it
        // is a web context. Refreshes of child contexts are ignored.
        if (context.getParent() == null) {
            if (context instanceof ConfigurableWebApplicationContext) {
                try {
                    init();
                } catch (IllegalStateException | ServerInitializationException e) {
                    s_log.error("failed to inialize deployment manager", e);
                    // Wraps the failure unchecked so it propagates out of the event callback
                    // instead of being lost in the log.
                    throw new RuntimeException("failed to inialize deployment manager", e);
                }
            }
        }
    }

    /**
     * returns list of deployment areas for particular user or null if the user isn't member of any group with a particular area assigned. The '*' should be returned here "as
     * is", and not changed to list of all deployment areas in the database.
     * 
     * @param principal
     * @param checkAccess
     * @return list of area names
     * @throws DeploymentException 
     */
    public abstract ArrayList<String> getDeploymentAreasForUser(TortenexPrincipalImpl principal, boolean checkAccess) throws DeploymentException;

    @Override
    protected void initImpl() throws ServerInitializationException {
        // Without file system operations there is no scheduler and nothing to start.
        if (m_performFileSystemOps) {
            // Returns at once; the startup scan runs on the scheduler thread, and request threads
            // block on each area's latch until it finishes.
            m_scheduledThreadPool.execute(() -> {
                try {
                    // A failed scan is logged, and the updater is still scheduled so it can unpack
                    // the areas later.
                    writeInitialManifestFilesToDisk();
                } catch (DeploymentException e) {
                    s_log.error("Error refreshing deployments on file system", e);
                }
                s_log.debug("Update areas if needed");
                // Because the pool has one thread, the updater is queued behind this task and
                // always starts after the startup scan has finished.
                if (m_configuration.getBoolean(DISABLE_SCHEDULED_REFRESHES, false)) {
                    m_scheduledThreadPool.schedule(new DeploymentUpdater(), 0, TimeUnit.MINUTES);
                } else {
                    // Starts immediately, then repeats m_delayBetweenRefreshMinutes after each run
                    // completes, so runs never overlap.
                    m_scheduledThreadPool.scheduleWithFixedDelay(new DeploymentUpdater(), 0, m_delayBetweenRefreshMinutes, TimeUnit.MINUTES);
                }
            });
        }
    }

    @Override
    protected void destroyImpl() {
        if (m_scheduledThreadPool != null) {
            try {
                // shutdownNow also interrupts a refresh that is running.
                m_scheduledThreadPool.shutdownNow();
            } catch (Exception e) {
                s_log.warn("Error shutting down scheduler", e);
            }
        }
        if (m_deploymentAreaDistributionCache != null) {
            // Empties the cache before handing it back to the manager.
            m_deploymentAreaDistributionCache.evictAllItems();
            ItemCacheManager.getInstance().destroyItemCache(m_deploymentAreaDistributionCache);
        }
    }

    /**
     * In-memory state of one area folder: its deployment timestamp, the hashes of its files, a
     * one-shot latch that opens after the first successful sync, and a read/write lock guarding
     * the folder contents. The read lock is taken by file serving, and the write lock by the
     * startup scan, directory replacement and removal.
     */
    private static class Area {

        private final Guid m_area;

        /**
         * Starts at the epoch, so any real deployment time is after it and refreshUpdated treats
         * an unsynced area as needing an update.
         */
        private Date m_timestamp;

        /**
         * Count 1 for areas found at startup, which must be validated or unpacked before they are
         * served, and 0 for areas created already populated. It is opened only by
         * setTimestampAndReleaseInitialSynchLock.
         */
        private final CountDownLatch m_initialUnpackLatch;

        private final ReentrantReadWriteLock m_areaDirLock;

        private final File m_areaGuidPath;

        /**
         * A plain HashMap. It is written only in setTimestampAndReleaseInitialSynchLock, whose
         * callers hold the write lock, and read in getFileHash under the read lock.
         */
        private final Map<String, String> m_fileHashes;

        public Area(Guid area, boolean contentInitializedAsynchronously, File areaGuidPath) {
            m_area = area;
            // Epoch timestamp; see the field note above.
            m_timestamp = new Date(0L);
            if (contentInitializedAsynchronously) {
                m_initialUnpackLatch = new CountDownLatch(1);
            } else {
                m_initialUnpackLatch = new CountDownLatch(0);
            }
            m_areaDirLock = new ReentrantReadWriteLock();
            m_areaGuidPath = areaGuidPath;
            m_fileHashes = new HashMap<>();
        }

        public Date getTimestamp() {
            try {
                acquireReadLock();
                // Read under the read lock so a timestamp being set by a writer is not seen
                // halfway through a replacement.
                return m_timestamp;
            } finally {
                releaseReadLock();
            }
        }

        /**
         * Callers hold the write lock. putAll adds to the existing entries without clearing them,
         * and countDown on an already open latch does nothing, so repeated calls are harmless.
         */
        public void setTimestampAndReleaseInitialSynchLock(Date timestamp, Map<String, String> fileHashes) {
            m_timestamp = timestamp;
            m_fileHashes.putAll(fileHashes);
            m_initialUnpackLatch.countDown();
            if (s_log.isTraceEnabled()) {
                s_log.trace("Unlocking initial unpack latch for area GUID '" + m_area + "' and latch count " + m_initialUnpackLatch.getCount());
            }
        }

        public File getAreaGuidPath() {
            return m_areaGuidPath;
        }

        public void awaitInitialSynchronization() throws InterruptedException {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Getting latch for area GUID '" + m_area + "' and latch count " + m_initialUnpackLatch.getCount());
            }
            // Blocks without a timeout until the area's first sync completes; an interrupt
            // surfaces as InterruptedException to the request.
            m_initialUnpackLatch.await();
        }

        public boolean isAreaReady() {
            return m_initialUnpackLatch.getCount() == 0;
        }

        /**
         * Must always be called before accessing the files to make sure that nobody else writes to the files at the same time.
         */
        public void acquireReadLock() {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Acquring read lock for area with GUID '" + m_area + "'");
            }
            // The lock is reentrant, so a thread holding the write lock may also take the read
            // lock, as getTimestamp does. A thread holding only the read lock cannot upgrade to
            // write.
            m_areaDirLock.readLock().lock();
        }

        /**
         * Must always be called after usage of the files is finished.
         */
        public void releaseReadLock() {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Releasing read lock for area with GUID '" + m_area + "'");
            }
            m_areaDirLock.readLock().unlock();
        }

        /**
         * Must always be called before changing the files to make sure that nobody is reading them at the same time.
         */
        public void acquireWriteLock() {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Acquring write lock for area with GUID '" + m_area + "'");
            }
            // Each acquire must be matched by one release, since the lock counts reentrant holds
            // per thread.
            m_areaDirLock.writeLock().lock();
        }

        /**
         * Must always be called after changing of the files is finished.
         */
        public void releaseWriteLock() {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Releasing write lock for area with GUID '" + m_area + "'");
            }
            m_areaDirLock.writeLock().unlock();
        }

        public String getFileHash(File file) {
            // Uses the same key rule as the hash producers (absolute path minus area path,
            // lowercased), so a file passed here must lie inside m_areaGuidPath to match.
            String relativePath = createRelativePath(m_areaGuidPath, file);
            return m_fileHashes.get(relativePath);
        }
    }

    /**
     * Internal class used by the Refresh Scheduler: <br>
     * The DeploymentUpdater run method is called every time the scheduled thread pool is executed.
     */
    private class DeploymentUpdater implements Runnable {

        public DeploymentUpdater() {
        }

        @Override
        public void run() {
            // Saves the thread's logging tag, marks scheduler output, and restores the tag
            // afterwards because pool threads are reused.
            String tsi = LogManager.getThreadSpecificInfo();
            LogManager.setThreadSpecificInfo("*DeploymentUpdater*");
            s_log.trace("Refreshing updated deployments");
            try {
                refreshUpdated();
                s_log.trace("...finished refreshing updated deployments");
            } catch (Exception e) {
                s_log.warn("Exception refreshing updated deployments", e);
            } finally {
                LogManager.setThreadSpecificInfo(tsi);
            }
        }
    }

    DeploymentException toException(SQLException ex) {
        String msg = ex.getMessage();
        if (s_log.isDebugEnabled()) {
            s_log.debug("Caught database exception", ex);
        }
        DeploymentException ret = null;
        // For a message containing an ORA- code, the nine characters starting at that code are
        // kept. For example, "... ORA-02291: integrity ..." becomes "ORA-02291", which maps to
        // "Item does not exists".
        int s = msg.indexOf("ORA-");
        if (s != -1) {
            msg = msg.substring(s, s + 9);
        }
        // Anything not matching the three listed codes, including messages from drivers that do
        // not use ORA- codes, becomes the generic "Database error". The original exception is kept
        // as the cause.
        if (msg.startsWith("ORA-00001")) {
            ret = new DeploymentException("Item already exists", ex);
        } else if (msg.startsWith("ORA-01691")) {
            ret = new DeploymentException("Database full", ex);
        } else if (msg.startsWith("ORA-02291")) {
            ret = new DeploymentException("Item does not exists", ex);
        } else {
            ret = new DeploymentException("Database error", ex);
        }
        return ret;
    }

    /**
     * Inserts the content from the input stream into the DEP_PACKAGES table.
     * 
     * @param inputStream the content to be added
     * @param packageInfo information about the package to be added
     */
    public void addPackage(PackageInfo packageInfo, InputStream inputStream, long length) throws DeploymentException {
        if (s_log.isTraceEnabled()) {
            s_log.trace("Adding package: " + packageInfo);
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement("insert into DEP_PACKAGES " + " (PACKAGE_ID, SERIE_ID, NAME, ZIP, MODIFIED_DATE, VERSION, DESCRIPTION) " + " values (?, ?, ?, ?, ?, ?, ?)");
            stmt.setString(1, packageInfo.getPackageID());
            stmt.setString(2, packageInfo.getSerieID());
            stmt.setString(3, packageInfo.getName());
            // Streams the zip into the blob using the caller's length; the input stream is not
            // closed here.
            stmt.setBinaryStream(4, inputStream, length);
            // Stored through the UTC calendar, matching how package dates are read back in
            // getPackageInfoForDistribution.
            stmt.setTimestamp(5, new Timestamp(packageInfo.getModifiedDate().getTime()), t_cal.get());
            stmt.setString(6, packageInfo.getVersion());
            stmt.setString(7, packageInfo.getDescription());
            stmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    /**
     * Inserts a distribution in the DEP_DISTRIBUTIONS table.
     * 
     * @param distInfo information about the distribution to be added
     * @param packageIDs an array containing the ids of the packages to be added
     */
    public void addDistributionToDb(DistributionInfo distInfo, String[] packageIDs) throws DeploymentException {
        if (s_log.isTraceEnabled()) {
            s_log.trace("Adding distribution: " + distInfo);
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = getConnection();
            // remove the distribution
            pst = conn.prepareStatement("delete from DEP_DISTRIBUTIONS where DISTRIBUTION_ID = ?");
            pst.setString(1, distInfo.getDistributionID());
            pst.executeUpdate();

            ConnectionUtil.close(null, pst, null);

            // Two column lists, because ADDINS_XML is optional. The counter i keeps parameter
            // positions in step: 8 placeholders with addins and 7 without.
            if (distInfo.getAddinsXML() != null) {
                pst = conn.prepareStatement("insert into DEP_DISTRIBUTIONS (" + "DISTRIBUTION_ID, " + "NAME, " + "MODIFIED_DATE, " + "DESCRIPTION, "
                        + " VERSION, " + "METADATA_XML, " + "MANIFEST_XML, " + "ADDINS_XML) values (?, ?, ?, ?, ?, ?, ?, ?)");
            } else {
                pst = conn.prepareStatement("insert into DEP_DISTRIBUTIONS (" + "DISTRIBUTION_ID, " + "NAME, " + "MODIFIED_DATE, " + "DESCRIPTION, "
                        + " VERSION, " + "METADATA_XML, " + "MANIFEST_XML) values (?, ?, ?, ?, ?, ?, ?)");
            }

            int i = 1;
            pst.setString(i++, distInfo.getDistributionID());
            pst.setString(i++, distInfo.getName());
            pst.setTimestamp(i++, new Timestamp(distInfo.getModifiedDate().getTime()), t_cal.get());
            pst.setString(i++, distInfo.getDescription());
            pst.setString(i++, distInfo.getVersion());

            // Metadata and manifest XML are required, since getBytes is called on them directly;
            // addins is checked for null first.
            ByteArrayInputStream bais = new ByteArrayInputStream(distInfo.getMetaDataXML().getBytes(UTF8_ENCODING));
            pst.setBinaryStream(i++, bais, bais.available());

            bais = new ByteArrayInputStream(distInfo.getManifestXML().getBytes(UTF8_ENCODING));
            pst.setBinaryStream(i++, bais, bais.available());

            if (distInfo.getAddinsXML() != null) {
                bais = new ByteArrayInputStream(distInfo.getAddinsXML().getBytes(UTF8_ENCODING));
                pst.setBinaryStream(i++, bais, bais.available());
            }

            pst.executeUpdate();

            ConnectionUtil.close(null, pst, null);

            // Add the distribution contents
            pst = conn.prepareStatement("insert into DEP_DISTRIBUTION_CONTENTS (DISTRIBUTION_ID, PACKAGE_ID) " + " VALUES (?, ?)");
            // One insert per package ID. An empty array adds a distribution with no contents, and
            // all inserts are committed together with the distribution row.
            for (String packageID : packageIDs) {
                pst.setString(1, distInfo.getDistributionID());
                pst.setString(2, packageID);
                pst.executeUpdate();
            }
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } catch (UnsupportedEncodingException e) {
            rollback(conn);
            throw new DeploymentException("Unsupported encoding: " + UTF8_ENCODING, e);
        } finally {
            ConnectionUtil.close(conn, pst, null);
        }
    }

    /**
     * Copies the content of package to a location in the content storage.
     * 
     * @param packageId id of the package to be copied
     * @param cs the content storage
     * @return the content in the destination
     */
    public DeploymentContent copyPackageToContentStorage(String packageId, DeploymentContentStorage cs) throws DeploymentException {
        s_log.debug("Writing package " + packageId + " to content storage");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InputStream is = null;
        try {
            // Read-only, so the pool connection is used directly without switching off
            // auto-commit.
            conn = m_dataSource.getConnection();
            // lookup the package
            stmt = conn.prepareStatement("select ZIP from DEP_PACKAGES where PACKAGE_ID = ?");
            stmt.setString(1, packageId);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new DeploymentException("No such item (id: " + packageId + ")");
            }
            Blob b = rs.getBlob(1);
            if (b == null) {
                throw new DeploymentException("Missing blob");
            }
            is = b.getBinaryStream();
            // The blob stream is closed in finally right after create returns, so create must read
            // what it needs before returning.
            return cs.create(is);
        } catch (SQLException e) {
            throw toException(e);
        } catch (IOException e) {
            throw new DeploymentException("IO error", e);
        } finally {
            StreamUtil.close(is);
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    public void copyPackageToStream(String packageId, OutputStream os) throws DeploymentException {
        s_log.debug("Writing package " + packageId + " to stream");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = m_dataSource.getConnection();
            // lookup the package
            stmt = conn.prepareStatement("select ZIP from DEP_PACKAGES where PACKAGE_ID = ?");
            stmt.setString(1, packageId);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new DeploymentException("No such item (id: " + packageId + ")");
            }
            Blob b = rs.getBlob(1);
            if (b == null) {
                throw new DeploymentException("Missing blob");
            }
            try {
                // The caller's OutputStream is left open; closing it is the caller's job.
                StreamPumper.pump(b.getBinaryStream(), os);
            } catch (IOException e) {
                throw new DeploymentException("IO error", e);
            }
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    /**
     * Lists the deployed distributions.
     * 
     * @return a list containing information about the distributions
     */
    public List<DistributionInfo> listDistributions() throws DeploymentException {
        s_log.debug("Listing distributions");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DistributionInfo> results = new ArrayList<DistributionInfo>();
        try {
            conn = m_dataSource.getConnection();
            stmt = conn.prepareStatement("select DISTRIBUTION_ID, MODIFIED_DATE, " + "DESCRIPTION, VERSION, NAME, METADATA_XML from DEP_DISTRIBUTIONS");
            rs = stmt.executeQuery();
            while (rs.next()) {
                DistributionInfo di = new DistributionInfo();
                di.setDistributionID(rs.getString(1));
                di.setModifiedDate(new Date(rs.getTimestamp(2, t_cal.get()).getTime()));
                di.setDescription(rs.getString(3));
                di.setVersion(rs.getString(4));
                di.setName(rs.getString(5));
                // Each row opens one more connection through getDeployedAreas, so the cost grows
                // with the number of distributions.
                di.setDeployedTo(getDeployedAreas(di.getDistributionID()));
                Blob b = rs.getBlob(6);
                if (b != null) {
                    InputStream bis = b.getBinaryStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        copyStreams(bis, bos);
                        di.setMetaDataXML(bos.toString(UTF8_ENCODING));
                    } catch (UnsupportedEncodingException e) {
                        throw new DeploymentException("Unsupported encoding: " + UTF8_ENCODING, e);
                    } finally {
                        StreamUtil.close(bis);
                        StreamUtil.close(bos);
                    }
                }
                results.add(di);
            }
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, rs);
        }
        return results;
    }

    private String[] getDeployedAreas(String distributionID) throws DeploymentException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> areas = new ArrayList<String>();
        try {
            conn = m_dataSource.getConnection();
            // Returns area GUIDs as plain strings, or an empty array when the distribution is
            // deployed nowhere.
            stmt = conn.prepareStatement("select AREA_ID from DEP_AREAS where DISTRIBUTION_ID = ?");
            stmt.setString(1, distributionID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                areas.add(rs.getString(1));
            }
            return areas.toArray(new String[areas.size()]);
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    /**
     * Checks if the packages in the input list have been deployed
     * 
     * @param packages a list of packages to be checked
     * @return the same list, with the deployed packages marked as uploaded
     */
    public List<PackageInfo> checkIfDeployed(List<PackageInfo> packages) throws DeploymentException {
        s_log.debug("Checking if packages have been deployed");
        Connection con = null;
        PreparedStatement selectById = null;
        PreparedStatement selectByNameVersion = null;
        ResultSet rs = null;
        try {
            con = m_dataSource.getConnection();
            selectById = con.prepareStatement("select PACKAGE_ID from DEP_PACKAGES where PACKAGE_ID = ?");
            selectByNameVersion = con.prepareStatement("select PACKAGE_ID from DEP_PACKAGES where NAME = ? and VERSION = ?");
            for (PackageInfo packageInfo : packages) {
                // A package ID, when present, decides on its own; otherwise name and version must
                // both match a stored package.
                if (packageInfo.getPackageID() != null) {
                    selectById.setString(1, packageInfo.getPackageID());
                    rs = selectById.executeQuery();
                } else {
                    selectByNameVersion.setString(1, packageInfo.getName());
                    selectByNameVersion.setString(2, packageInfo.getVersion());
                    rs = selectByNameVersion.executeQuery();
                }
                if (rs.next()) {
                    // Only ever sets the flag to true; entries already marked uploaded stay so
                    // even if no row is found.
                    packageInfo.setUploaded(true);
                }
                // Each result set is closed before the next iteration; the two statements are
                // closed together in finally.
                ConnectionUtil.close(null, null, rs);
            }
            return packages;
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(null, selectById, rs);
            ConnectionUtil.close(con, selectByNameVersion, null);
        }
    }

    /**
     * Gets information about packages in a distribution.
     * 
     * @param distributionID the id of the distribution
     * @return package information
     */
    public List<PackageInfo> getPackageInfoForDistribution(String distributionID) throws DeploymentException {
        s_log.debug("Get package info for distribution: " + distributionID);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PackageInfo> results = new ArrayList<PackageInfo>();
        try {
            conn = m_dataSource.getConnection();
            stmt = conn.prepareStatement("select p.PACKAGE_ID, p.SERIE_ID, p.NAME, " + "p.MODIFIED_DATE, p.DESCRIPTION, p.VERSION from DEP_PACKAGES p, "
                    + "DEP_DISTRIBUTION_CONTENTS d where d.DISTRIBUTION_ID = ? and d.PACKAGE_ID = p.PACKAGE_ID order by p.NAME asc");
            stmt.setString(1, distributionID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                PackageInfo pi = new PackageInfo();
                pi.setPackageID(rs.getString(1));
                pi.setSerieID(rs.getString(2));
                pi.setName(rs.getString(3));
                pi.setModifiedDate(new Date(rs.getTimestamp(4, t_cal.get()).getTime()));
                pi.setDescription(rs.getString(5));
                pi.setVersion(rs.getString(6));
                results.add(pi);
            }
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, rs);
        }
        return results;
    }

    /**
     * Deploy a distribution to an area. Note that sweeping of undeployed distributions and orphan packages is done as part of this operation.
     * 
     * @param distributionID the distribution id
     * @param areaName the area name
     */
    public void deployDistribution(String distributionID, String areaName) throws DeploymentException {
        // The order is deliberate. The old DEP_AREAS row is deleted and committed, then a new row
        // with the database's current time is committed. Only then is the distribution unpacked,
        // because getDeplTimeFromDb reads that new time for deployment.properties. The unpacked
        // temp folder is then swapped in. The swap sets the Area timestamp equal to the normalized
        // DEP_AREAS time, so the next refreshUpdated sees no change and does not unpack again.
        File tempAreaDir = null;
        try {
            s_log.debug("Deploying distribution " + distributionID + " to area: " + areaName);
            Guid areaGuid = getAreaGuid(areaName);
            DeploymentArea area = getDeploymentArea(areaGuid);
            // Created before any database change, under a name starting with the area GUID, so a
            // failure here leaves the area untouched.
            tempAreaDir = createTempDir(areaGuid.toString(), m_deploymentDir);
            verifyInSandbox(tempAreaDir, areaGuid);
            // The package list is read before the area's DEP_AREAS row is replaced.
            List<PackageInfo> packages = getPackageInfoForDistribution(distributionID);
            undeployPackages(areaName, false);
            deployDistributionToArea(distributionID, areaName);
            // Without file system operations only the database changes. The scheduled updater on
            // an instance with file system operations picks up the new DEP_AREAS time.
            if (m_performFileSystemOps) {
                Map<String, String> fileHashes = unpackDistributionToFileSystem(distributionID, packages, tempAreaDir, area);
                replaceAreaDirectory(areaGuid, tempAreaDir, fileHashes);
                processors.stream().forEach(p -> p.deploymentAreaRefreshed(area));
            }
        } finally {
            // After a successful move the temp folder no longer exists, so this only cleans up
            // after a failure.
            if (tempAreaDir != null && tempAreaDir.exists()) {
                FileUtils.deleteFile(tempAreaDir);
            }
        }
        // Runs only when everything above succeeded. It drops distributions no longer referenced
        // from DEP_AREAS, such as this area's previous one if no other area uses it, and then
        // packages left without any distribution.
        sweepUndeployedDistribution();
        sweepOrphanPackages();
    }

    /**
     * Undeploy all packages in an area.
     * 
     * @param area the area name
     * @param removeContentFromDisk if true removes existing content from disk
     */
    public void undeployPackages(String area, boolean removeContentFromDisk) throws DeploymentException {
        s_log.debug("Removing area " + area + " from the database");
        Connection conn = null;
        PreparedStatement stmt = null;
        Guid areaGuid = getAreaGuid(area);
        try {
            conn = getConnection();
            // Removes only the deployment row; the area definition in DEP_AREAS_DEF stays.
            stmt = conn.prepareStatement(" delete from DEP_AREAS where AREA_ID = ? ");
            stmt.setString(1, areaGuid.toString());
            int affectedRows = stmt.executeUpdate();
            s_log.debug("Number of affected rows when deleting area '" + area + "' is " + affectedRows);
            conn.commit();
            // With removeContentFromDisk false, the folder stays until refreshUpdated notices the
            // area is no longer deployed and calls removeFileSystemArea.
            if (m_performFileSystemOps && removeContentFromDisk) {
                removeFileSystemArea(areaGuid);
            }
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, null);
        }
    }

    /**
     * Deploy a distribution to an area.
     * 
     * @param distributionID the distribution id
     * @param area the area name
     */
    private void deployDistributionToArea(String distributionID, String area) throws DeploymentException {
        s_log.debug("Deploying distribution " + distributionID + " to area " + area);
        Connection conn = null;
        PreparedStatement stmt = null;
        Guid areaGuid = getAreaGuid(area);
        try {
            conn = getConnection();
            // DEPLOYMENT_TIME comes from the database clock, not the JVM clock. Every later
            // comparison reads it back from the table, so the two clocks never meet.
            stmt = conn.prepareStatement("insert into DEP_AREAS (DISTRIBUTION_ID, AREA_ID, DEPLOYMENT_TIME) values (?, ?, CURRENT_TIMESTAMP)");
            stmt.setString(1, distributionID);
            stmt.setString(2, areaGuid.toString());
            int affectedRows = stmt.executeUpdate();
            s_log.debug("Number of affected rows when inserting distribution packages to area '" + area + "' is " + affectedRows);
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, null);
        }
    }

    /**
     * Deletes undeployed distributions from the DEP_DISTRIBUTIONS table.
     */
    private void sweepUndeployedDistribution() throws DeploymentException {
        s_log.debug("Sweeping undeployed distributions");
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            // A distribution referenced by any area survives.
            stmt = conn.prepareStatement("delete from DEP_DISTRIBUTIONS where DISTRIBUTION_ID not in " + "(select DISTRIBUTION_ID from DEP_AREAS)");
            stmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, null);
        }
    }

    /**
     * Deletes orphaned packages from the DEP_PACKAGES table.
     */
    private void sweepOrphanPackages() throws DeploymentException {
        s_log.debug("Sweeping orphaned packages");
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            // Runs after sweepUndeployedDistribution inside deployDistribution, so packages whose
            // contents rows went with their distribution are removed too.
            stmt = conn.prepareStatement("delete from DEP_PACKAGES where PACKAGE_ID not in " + "( select PACKAGE_ID from DEP_DISTRIBUTION_CONTENTS )");
            stmt.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            rollback(conn);
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, null);
        }
    }

    /**
     * Removes a deployment area on disk.
     * 
     * @param areaGuid the id of the deployment area to be removed
     */
    private void removeFileSystemArea(Guid areaGuid) throws DeploymentException {
        // Holds the area's write lock while deleting, so readers streaming from the folder finish
        // first. The map entry is removed before the lock is released.
        Area area = null;
        try {
            s_log.debug("Removing file system area: " + areaGuid);
            area = m_refreshedAreas.get(areaGuid);
            // An area never synced to this instance has nothing on disk to remove, so this only
            // logs.
            if (area == null) {
                s_log.warn("No area mapping found for area with GUID '" + areaGuid + "'.");
                return;
            }
            area.acquireWriteLock();
            verifyInSandbox(m_deploymentDir, areaGuid);
            if (!FileUtils.deleteFile(getAreaFolderPath(areaGuid))) {
                s_log.warn("Unable to remove file system area: " + area);
            }
            m_refreshedAreas.remove(areaGuid);
        } finally {
            if (area != null) {
                area.releaseWriteLock();
            }
        }
    }

    /**
     * Validates that the file system content matches the corresponding distribution in the database, and writes the content to disk if not.
     * 
     * @param deploymentArea the deployment area.
     * @param distributionGuid the distribution GUID.
     * @param deploymentTime the deployment time from the database.
     */
    private Map<String, String> validateFileSystemContent(DeploymentArea deploymentArea, String distributionGuid, Date deploymentTime) throws DeploymentException {
        // Returns the stored hashes only when the folder's recorded time equals the database time
        // and the stored hashes are non-empty and equal freshly computed ones. Otherwise it writes
        // manifest.xml and AddIns.xml into the live folder and returns null. The caller then
        // leaves the latch closed, and the epoch timestamp makes the updater unpack the area
        // fully.
        boolean updateDistributionOnDisk = true;
        verifyInSandbox(m_deploymentDir, deploymentArea.getId());
        File areaFolderPath = getAreaFolderPath(deploymentArea.getId());
        // The deployment time on disk ("properties") must equal the one in the DB.
        Date deplTimestampOnDisk = readDeplTimeOnDisk(deploymentArea.getId(), areaFolderPath);
        // Equality works because both sides went through DATE_TIME_FORMATTER at millisecond
        // precision. A folder with no properties file, key or parsable time gives null here.
        boolean deploymentTimeValid = deplTimestampOnDisk != null && deplTimestampOnDisk.equals(deploymentTime);
        Map<String, String> hashesFromFile = null;
        if (deploymentTimeValid) {
            hashesFromFile = readHashValuesFromPropertiesFile(areaFolderPath);
            Map<String, String> computedHashes = computeFileDigests(areaFolderPath);
            // The emptiness check rejects a properties file that holds only the timestamp, which
            // would otherwise match an empty folder.
            boolean deploymentContentValid = !hashesFromFile.isEmpty() && hashesFromFile.equals(computedHashes);
            if (deploymentContentValid) {
                updateDistributionOnDisk = false;
                s_log.debug("Content on file system is up-to-date for area: " + deploymentArea.getName() + " [" + deploymentArea.getId() + "]");
            } else {
                s_log.debug("Removing file system area: " + deploymentArea.getName() + " [" + deploymentArea.getId() + "]");
                // The folder is deleted only when the time matches but the content does not. With
                // a time mismatch the old files stay until replaceAreaDirectory swaps in fresh
                // content.
                if (!FileUtils.deleteFile(areaFolderPath)) {
                    s_log.warn("Unable to remove file system area: " + deploymentArea.getName() + " [" + deploymentArea.getId() + "]");
                }
            }
        }
        if (updateDistributionOnDisk) {
            // write addins and manifest of the out of date distribution to disk
            writeAddinsAndManifest(distributionGuid, areaFolderPath, deploymentArea.getId(), null);
            return null;
        } else {
            return hashesFromFile;
        }
    }

    /**
     * This method computes the hash digests of all the files present in the areaDir folder. The "deployment.properties" file is skipped.
     * 
     * @param areaDir
     * @return map from relative file path to hash digest
     */
    private Map<String, String> computeFileDigests(File areaDir) {
        // Keys are lowercased paths relative to areaDir, matching the keys unzip stored, so the
        // two maps can be compared with equals. On any error the partial map is returned. It then
        // differs from the stored hashes and forces a full refresh.
        ConcurrentHashMap<String, String> fileToHash = new ConcurrentHashMap<String, String>();
        ForkJoinPool forkJoinPool = null;
        try {
            // A dedicated pool: a parallel stream started from inside a ForkJoinPool task runs on
            // that pool, which keeps hashing off the common pool and at the configured size.
            forkJoinPool = new ForkJoinPool(getNoWorkerThreads());
            s_log.debug("Computing file digests on " + forkJoinPool.getParallelism() + " parallel threads for area " + areaDir);
            List<File> files = FileUtils.listFiles(areaDir);
            forkJoinPool.submit(() -> {
                files.parallelStream().forEach(file -> {
                    DigestInputStream dis = null;
                    try {
                        if (DEPLOYMENT_PROPERTIES_FILENAME.equals(file.getName())) {
                            return;
                        }
                        final byte[] buf = new byte[BUFFER_SIZE];
                        MessageDigest messageDigest = MessageDigest.getInstance(HASH_ALGORITHM);
                        dis = new DigestInputStream(new FileInputStream(file), messageDigest);
                        // Reads to end of file only to push every byte through the digest.
                        for (int len = 0; len != -1; len = dis.read(buf)) {
                            // do nothing
                        }
                        dis.close();
                        // Reading the digest after close is fine; closing the stream does not
                        // reset the digest.
                        String hash = Base64.encodeBytes(dis.getMessageDigest().digest());
                        String relativePath = createRelativePath(areaDir, file);
                        fileToHash.put(relativePath, hash);
                    } catch (NoSuchAlgorithmException | IOException e1) {
                        // Checked exceptions cannot leave the lambda, so they are rethrown
                        // unchecked and end up in the catch blocks below.
                        throw new RuntimeException(e1);
                    } finally {
                        StreamUtil.close(dis);
                    }
                });
            }).get();
        } catch (RuntimeException e) {
            s_log.warn("Could not compute hash", e);
        } catch (InterruptedException e) {
            s_log.warn("Could not compute hash", e);
        } catch (ExecutionException e) {
            s_log.warn("Could not compute hash", e);
        } catch (IOException e) {
            s_log.warn("Could not list files to compute hash", e);
        } finally {
            if (forkJoinPool != null) {
                forkJoinPool.shutdown();
            }
        }
        return fileToHash;
    }

    /**
     * Reads the deployment time from the properties file on disk, parsed with the format set in the header
     * 
     * @param areaId
     * @param areaFolderPath
     * @return the deployment time or null
     */
    private Date readDeplTimeOnDisk(Guid areaId, File areaFolderPath) {
        FileInputStream is = null;
        Date deplTimestampOnDisk = null;
        try {
            File areaPropertiesFile = new File(areaFolderPath, DEPLOYMENT_PROPERTIES_FILENAME);
            if (areaPropertiesFile.exists()) {
                is = new FileInputStream(areaPropertiesFile);
                Properties areaProperties = new Properties();
                areaProperties.load(is);
                if (areaProperties.containsKey(DEPLOYMENT_TIMESTAMP_KEY)) {
                    // Parses the stored text back to a Date. A malformed value raises a
                    // DateTimeParseException, caught as RuntimeException so the method returns
                    // null.
                    deplTimestampOnDisk = Date.from(Instant.from(DATE_TIME_FORMATTER.parse((String) areaProperties.get(DEPLOYMENT_TIMESTAMP_KEY))));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (s_log.isTraceEnabled()) {
                s_log.trace("Properties file was not found or could not be loaded for area '" + areaId + "'.", e);
            }
        } finally {
            StreamUtil.close(is);
        }
        return deplTimestampOnDisk;
    }

    /**
     * Reads the deployment time from db and returns it in the format set in the header
     * 
     * @param area
     * @return the formatted deployment time
     * @throws DeploymentException
     */
    private String getDeplTimeFromDb(Guid area) throws DeploymentException {
        // Picks this area out of a fresh read of all DEP_AREAS rows and formats it with
        // DATE_TIME_FORMATTER. The value was already normalized, so it round-trips exactly when
        // read back from disk.
        Date deplTimestamp = getDeployedAreas().get(area);
        String deplTime = DATE_TIME_FORMATTER.format(deplTimestamp.toInstant());
        if (s_log.isDebugEnabled()) {
            s_log.debug("Deployment time is '" + deplTimestamp + "' for area '" + area + "'.");
        }
        return deplTime;
    }

    /**
     * Writes the deployment time and hash digests for the area directory passed as argument to a properties file "deployment.properties"
     * 
     * @param areaDir
     * @param entryMap
     */
    private void writeEntriesToPropertiesFile(File areaDir, Map<String, String> entryMap) {
        FileOutputStream os = null;
        s_log.debug("Writing deployment properties to disk for area directory'" + areaDir + "'.");
        if (s_log.isTraceEnabled()) {
            s_log.trace("Properties to write: " + entryMap);
        }
        try {
            File areaPropertiesFile = new File(areaDir, DEPLOYMENT_PROPERTIES_FILENAME);
            // Overwrites any existing file. A write failure is only logged. readDeplTimeOnDisk
            // then returns null, replaceAreaDirectory uses the epoch, and the next refresh unpacks
            // the area again.
            os = new FileOutputStream(areaPropertiesFile);
            Properties areaProperties = new Properties();
            for (Entry<String, String> entry : entryMap.entrySet()) {
                areaProperties.setProperty(entry.getKey(), entry.getValue());
            }
            areaProperties.store(os, "Property list contains deployment time and file hash sums for the specified area");
        } catch (IOException e) {
            s_log.warn("Could not save hash values to properties file for area directory '" + areaDir + "' with exception ", e);
        } finally {
            StreamUtil.close(os);
        }
    }

    /**
     * Reads the file hash digests from the properties file of a given area on disk. The deployment timestamp entry is excluded.
     * 
     * @param areaFolderPath
     * @return map from relative file path to hash digest
     */
    private Map<String, String> readHashValuesFromPropertiesFile(File areaFolderPath) {
        FileInputStream is = null;
        Map<String, String> entriesMap = new HashMap<String, String>();
        try {
            File areaPropertiesFile = new File(areaFolderPath, DEPLOYMENT_PROPERTIES_FILENAME);
            if (areaPropertiesFile.exists()) {
                is = new FileInputStream(areaPropertiesFile);
                Properties areaProperties = new Properties();
                areaProperties.load(is);
                Set<Entry<Object, Object>> set = areaProperties.entrySet();
                for (Entry<Object, Object> entry : set) {
                    String key = (String) entry.getKey();
                    // exclude the timestamp field from the properties read from file
                    // and only consider the hash digests
                    if (!DEPLOYMENT_TIMESTAMP_KEY.equals(key)) {
                        entriesMap.put((String) entry.getKey(), (String) entry.getValue());
                    }
                }
            } else {
                if (s_log.isDebugEnabled()) {
                    s_log.debug("The deployment properties file '" + areaPropertiesFile + "' could not be found for area path '" + areaFolderPath + "'.");
                }
            }
        } catch (IOException e) {
            // in case the properties file wasnt found or error occured while reading, return the entries read so far
            if (s_log.isTraceEnabled()) {
                s_log.trace("Properties file was not found or could not be loaded for area path '" + areaFolderPath + "'.", e);
            }
        } finally {
            StreamUtil.close(is);
        }
        return entriesMap;
    }

    /**
     * Refreshes the deployment areas for which the distribution has been updated.
     */
    private void refreshUpdated() throws DeploymentException {
        // Plans from the database view first, then acts. Areas whose DEP_AREAS time is after the
        // in-memory timestamp, or which are missing from the map, are unpacked again. Areas in the
        // map but gone from DEP_AREAS are removed from disk. For example, an area redeployed
        // elsewhere has a later time and is refreshed, while an undeployed area is deleted.
        ArrayList<Guid> areasToUpdate = new ArrayList<Guid>();
        ArrayList<Guid> areasToRemove = new ArrayList<Guid>();
        HashMap<Guid, Date> deployedAreas = getDeployedAreas();
        // A live view of the map's keys. Removals happen only in the last loop, after both checks
        // have finished reading it.
        Set<Guid> refreshedAreas = m_refreshedAreas.keySet();
        if (s_log.isTraceEnabled()) {
            s_log.trace("Checking if content needs to be updated... Areas checked: " + refreshedAreas);
        }
        // get areas to be added or updated
        for (Entry<Guid, Date> entry : deployedAreas.entrySet()) {
            Guid areaId = entry.getKey();
            if (refreshedAreas.contains(areaId)) {
                Date deployedTimestamp = entry.getValue();
                Date refreshedTimestamp = m_refreshedAreas.get(areaId).getTimestamp();
                // Equal times count as up to date, which is why replaceAreaDirectory stores the
                // same normalized time that the database returns.
                if (deployedTimestamp.after(refreshedTimestamp)) {
                    areasToUpdate.add(areaId);
                }
            } else {
                areasToUpdate.add(areaId);
            }
        }
        // get areas to be removed
        for (Guid areaId : refreshedAreas) {
            if (!deployedAreas.containsKey(areaId)) {
                areasToRemove.add(areaId);
            }
        }
        // update the areas
        for (Guid areaId : areasToUpdate) {
            DeploymentArea area = getDeploymentArea(areaId);
            // Areas are refreshed one after another. A failure in one throws out of the method,
            // and the remaining areas wait for the next scheduled run.
            refreshArea(area);
            processors.stream().forEach(p -> p.deploymentAreaRefreshed(area));
        }
        // remove the areas
        for (Guid areaId : areasToRemove) {
            removeFileSystemArea(areaId);
        }
    }

    /**
     * Returns the ids of the deployed areas.
     * 
     * @return A map with deployed areasIds and corresponding deployment times
     */
    private HashMap<Guid, Date> getDeployedAreas() throws DeploymentException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        HashMap<Guid, Date> areas = new HashMap<Guid, Date>();
        try {
            conn = m_dataSource.getConnection();
            stmt = conn.prepareStatement("select AREA_ID, DEPLOYMENT_TIME from DEP_AREAS");
            rs = stmt.executeQuery();
            while (rs.next()) {
                Guid areaGuid = new Guid(rs.getString(1));
                // Normalized so these times compare equal to ones parsed from
                // deployment.properties. If an area had several rows, the last one read wins.
                Date deploymentTime = normalizeTimestamp(rs.getTimestamp(2, t_cal.get()));
                areas.put(areaGuid, deploymentTime);
            }
            return areas;
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    /**
     * Writes the content of a deployment area to a directory on the file system.
     * 
     * @param area the deployment area
     */
    private void refreshArea(DeploymentArea area) throws DeploymentException {
        s_log.debug("Refreshing file system area " + area);
        // Checks that the GUID, used as a folder name, stays inside the deploy directory before
        // any files are written.
        verifyInSandbox(m_deploymentDir, area.getId());
        String distributionID = getDistributionID(area.getId());
        List<PackageInfo> packages = getPackageInfoForDistribution(distributionID);
        File tempAreaDir = null;
        try {
            // Unpacks into a sibling temp folder and then swaps it in, so readers only ever see
            // the old complete folder or the new complete one.
            tempAreaDir = createTempDir(area.getId().toString(), m_deploymentDir);
            Map<String, String> fileHashes = unpackDistributionToFileSystem(distributionID, packages, tempAreaDir, area);
            replaceAreaDirectory(area.getId(), tempAreaDir, fileHashes);
        } finally {
            if (tempAreaDir != null && tempAreaDir.exists()) {
                FileUtils.deleteFile(tempAreaDir);
            }
        }
    }

    private String getDistributionID(Guid area) throws DeploymentException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = m_dataSource.getConnection();
            stmt = conn.prepareStatement(" select DISTRIBUTION_ID from DEP_AREAS where AREA_ID = ? ");
            stmt.setString(1, area.toString());
            rs = stmt.executeQuery();
            // An area picked for refresh but without a DEP_AREAS row, for example one undeployed
            // meanwhile, fails here.
            if (!rs.next()) {
                throw new DeploymentException("Distribution missing in area " + area.toString());
            }
            return rs.getString(1);
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    /**
     * Writes manifest.xml and addins.xml for each area to the file system.
     */
    private void writeInitialManifestFilesToDisk() throws DeploymentException {
        // Startup scan in two passes. First every deployed area gets an Area with a closed latch
        // and a write lock held by this thread, before it is published in the map, so requests
        // either block or see no area yet. Then each area is validated and unlocked, and its latch
        // opens only when the folder is already current. Finally, folders under the deploy
        // directory that match no known area are deleted.
        s_log.debug("Distribution initialization started...");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = m_dataSource.getConnection();
            stmt = conn.prepareStatement(
                    " select A.DISTRIBUTION_ID, A.AREA_ID, A.DEPLOYMENT_TIME, D.DEP_AREA_NAME, D.IS_DEFAULT_AREA from DEP_AREAS A INNER JOIN DEP_AREAS_DEF D ON A.AREA_ID = D.AREA_ID");
            rs = stmt.executeQuery();
            boolean distributionsFound = false;
            HashMap<Guid, Pair<Date, DeploymentArea>> deploymentTimes = new HashMap<>();
            HashMap<Guid, String> distributionIds = new HashMap<>();
            while (rs.next()) {
                // Found at least one distribution in database
                distributionsFound = true;
                String distributionID = rs.getString(1);
                Guid areaGuid = new Guid(rs.getString(2));
                String areaName = rs.getString(4);
                Boolean isDefaultArea = rs.getBoolean(5);
                DeploymentArea deploymentArea = new DeploymentArea(areaGuid, areaName, isDefaultArea);
                File areaFolderPath = getAreaFolderPath(deploymentArea.getId());
                Date deploymentTime = normalizeTimestamp(rs.getTimestamp(3, t_cal.get()));
                Area area = new Area(deploymentArea.getId(), true, areaFolderPath);
                // Locked before being added to the map, so no reader can take the read lock until
                // validation of this area is done.
                area.acquireWriteLock();
                m_refreshedAreas.put(areaGuid, area);
                deploymentTimes.put(areaGuid, new Pair<>(deploymentTime, deploymentArea));
                distributionIds.put(areaGuid, distributionID);
            }
            for (Entry<Guid, Area> es : m_refreshedAreas.entrySet()) {
                Area area = es.getValue();
                Pair<Date, DeploymentArea> p = deploymentTimes.get(es.getKey());
                String distributionID = distributionIds.get(es.getKey());
                try {
                    Map<String, String> fileHashes = validateFileSystemContent(p.getSecond(), distributionID, p.getFirst());
                    // Null means the folder is stale; the latch stays closed and the Area
                    // timestamp stays at the epoch, so the first DeploymentUpdater run unpacks it.
                    if (fileHashes != null) {
                        area.setTimestampAndReleaseInitialSynchLock(p.getFirst(), fileHashes);
                    }
                } finally {
                    area.releaseWriteLock();
                }
            }
            // Runs after the map is complete, so only folders of areas that are really deployed
            // survive.
            cleanDeployFolder();
            // Log a message if no distributions have been found. Do this at the end to avoid initialization logging / clutter
            // after this message.
            if (!distributionsFound) {
                s_log.info(
                        "No deployment detected. Users will not be able to log in until you deploy client packages to the server. See the TIBCO Tortenex Deployment and Administration Manual for more information.");
            }
        } catch (SQLException e) {
            throw toException(e);
        } finally {
            ConnectionUtil.close(conn, stmt, rs);
            // Areas not reached by the validation loop are still write-locked by this thread.
            for (Area area : m_refreshedAreas.values()) {
                // Releases write locks left held when the query or loop above threw partway.
                // Otherwise those areas would block every reader.
                if (area.m_areaDirLock.isWriteLockedByCurrentThread()) {
                    area.releaseWriteLock();
                }
            }
        }
    }

    /**
     * Cleans the deployment folder, removes files and folders on disk that don't correspond to a known deployment area.
     */
    private void cleanDeployFolder() {
        if (s_log.isDebugEnabled()) {
            s_log.debug("Cleaning deployment folder..");
        }
        // A missing deploy directory gives a null listing and skips cleaning entirely.
        if (m_deploymentDir != null && m_deploymentDir.listFiles() != null) {
            File[] fileArray = m_deploymentDir.listFiles();
            if (fileArray == null) {
                s_log.debug("Unable to list the files in the deployment directory");
                return;
            }
            List<File> files = Arrays.asList(fileArray);
            ArrayList<File> filesToRemove = new ArrayList<File>();
            // fetch the file folder ids on disk:
            for (File file : files) {
                try {
                    // check if file on disk corresponds to an existing deployment area:
                    Guid fileGuid = new Guid(file.getName());
                    if (!m_refreshedAreas.containsKey(fileGuid)) {
                        filesToRemove.add(file);
                    }
                } catch (IllegalArgumentException e) {
                    filesToRemove.add(file);
                }
            }
            for (File file : filesToRemove) {
                if (s_log.isDebugEnabled()) {
                    s_log.debug("File '" + file.getAbsolutePath() + "' not an existing area. Removing...");
                }
                if (!FileUtils.deleteFile(file)) {
                    s_log.warn("Unable to remove file " + file);
                }
            }
        } else {
            if (s_log.isDebugEnabled()) {
                s_log.debug("Nothing removed, no deployment directory exists. ");
            }
        }
    }

    private File getAreaFolderPath(Guid areaId) {
        // The live folder for an area is always the GUID string directly under the deploy
        // directory.
        return new File(m_deploymentDir, areaId.toString());
    }

    /**
     * Unpacks the content of a distribution to a directory on the file system.
     * 
     * @param distributionID the distribution id
     * @param packages package information
     * @param areaDir the destination directory
     * @param area the deployment area
     */
    private Map<String, String> unpackDistributionToFileSystem(String distributionID, List<PackageInfo> packages, File areaDir, DeploymentArea area)
            throws DeploymentException {
        long watch = System.currentTimeMillis();
        s_log.debug("Unpacking distribution " + distributionID + " to file system area: " + area);
        try {
            // One digest instance serves both XML files; digest() resets it after each, so the two
            // hashes stay independent.
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            Map<String, String> fileHashes = writeAddinsAndManifest(distributionID, areaDir, area.getId(), digest);
            // Package files add their hashes to the same map that already holds the manifest and
            // addins entries.
            unpackPackages(packages, areaDir, fileHashes);
            String deploymentTime = getDeplTimeFromDb(area.getId());
            // A copy gets the timestamp, so the returned map holds only hashes, matching what
            // validateFileSystemContent compares against.
            Map<String, String> deploymentPropertiesValues = new HashMap<>(fileHashes);
            deploymentPropertiesValues.put(DEPLOYMENT_TIMESTAMP_KEY, deploymentTime);
            writeEntriesToPropertiesFile(areaDir, deploymentPropertiesValues);
            s_log.debug("Distribution " + distributionID + " unpacked to file system area: " + area + ", took " + (System.currentTimeMillis() - watch) + " ms");
            return fileHashes;
        } catch (NoSuchAlgorithmException e) {
            throw new DeploymentException("Unable to create MessageDigest", e);
        }
    }

    private void unpackPackages(List<PackageInfo> packages, File destinationDir, Map<String, String> deploymentProperties) throws DeploymentException {
        ForkJoinPool forkJoinPool = null;
        try {
            forkJoinPool = new ForkJoinPool(getNoWorkerThreads());
            s_log.debug("Extracting packages on " + forkJoinPool.getParallelism() + " parallel threads");
            // Packages are extracted in parallel on a pool of getNoWorkerThreads size. Each task
            // takes its own pooled connection and reads its own blob.
            forkJoinPool.submit(() -> {
                packages.parallelStream().forEach(p -> {
                    try {
                        Connection con = null;
                        PreparedStatement stmt = null;
                        ResultSet rs = null;
                        ZipInputStream zin = null;
                        try {
                            con = m_dataSource.getConnection();
                            stmt = con.prepareStatement("select ZIP from DEP_PACKAGES where PACKAGE_ID = ?");
                            String packageId = p.getPackageID();
                            s_log.debug("Unpacking package " + packageId + " to " + destinationDir);
                            // Checked per package inside the task, so a missing destination fails
                            // every task with the same message.
                            if (destinationDir == null || !destinationDir.isDirectory()) {
                                throw new DeploymentException("Destination path is not a directory: " + destinationDir);
                            }
                            stmt.setString(1, packageId);
                            rs = stmt.executeQuery();
                            if (!rs.next()) {
                                throw new DeploymentException("No such item (id: " + packageId + ")");
                            }
                            Blob b = rs.getBlob(1);
                            if (b == null) {
                                throw new DeploymentException("The package (id: " + packageId + ") does not have any content.");
                            }
                            zin = new ZipInputStream(b.getBinaryStream());
                            ZipEntry entry;
                            while ((entry = zin.getNextEntry()) != null) {
                                // Directory entries are skipped; unzip creates parent folders on
                                // demand for each file.
                                if (!entry.isDirectory()) {
                                    unzip(zin, destinationDir, entry.getName(), deploymentProperties);
                                }
                            }
                            zin.close();
                            zin = null;
                            rs.close();
                            rs = null;
                        } catch (SQLException e1) {
                            throw toException(e1);
                        } catch (IOException e1) {
                            throw new DeploymentException("Problem unpacking package", e1);
                        } catch (NoSuchAlgorithmException e1) {
                            throw new DeploymentException("Problem unpacking package", e1);
                        } finally {
                            StreamUtil.close(zin);
                            ConnectionUtil.close(con, stmt, rs);
                        }
                    } catch (DeploymentException e1) {
                        // DeploymentException is checked and cannot leave the lambda, so it
                        // travels wrapped. The catch below unwraps it when it arrives as a
                        // RuntimeException cause.
                        throw new RuntimeException(e1);
                    }
                });
            }).get();
        } catch (RuntimeException e) {
            Throwable t = e.getCause();
            // Restores the original DeploymentException so callers see the real message; other
            // runtime failures are rethrown unchanged.
            if (t != null && t instanceof DeploymentException) {
                throw (DeploymentException) t;
            } else {
                throw e;
            }
        } catch (InterruptedException e) {
            throw new DeploymentException("Problem unpacking package", e);
        } catch (ExecutionException e) {
            throw new DeploymentException("Problem unpacking package", e);
        } finally {
            if (forkJoinPool != null) {
                forkJoinPool.shutdown();
            }
        }
    }

    private int getNoWorkerThreads() {
        if (m_unpackThreads > 0) {
            return m_unpackThreads;
        }
        // Half the processors with a floor of two. For example, 8 processors give 4 threads, 2 or
        // 3 processors give 2, and a configured 6 overrides both.
        return Math.max((Runtime.getRuntime().availableProcessors()) / 2, 2);
    }

    /**
     * Unzips a file extracted from zin in the destination directory.
     * 
     * @param zin
     * @param destinationDir the destination directory
     * @param filename the name of the file to be unzipped
     */
    private void unzip(ZipInputStream zin, File destinationDir, String filename, Map<String, String> deploymentProperties)
            throws IOException, DeploymentException, NoSuchAlgorithmException {
        s_log.debug("Unzipping file " + filename);
        DigestOutputStream out = null;
        GZIPOutputStream outGz = null;
        try {
            // getSandboxedFile resolves the zip entry name inside destinationDir; the parent
            // folders are then created as needed.
            File entry = FileUtils.getSandboxedFile(destinationDir, filename);
            File parent = new File(entry.getParent());
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new DeploymentException("Unable to create directory '" + parent.getPath() + "'");
                }
            }
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            // The digest stream sits outside the buffer, so every byte is hashed as it is written,
            // even though the file is only flushed when out is closed in finally.
            out = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(entry)), digest);
            File entryGz = null;
            MessageDigest digestGz = null;
            long runningTime = 0L;
            // Only entries under "Contents/", matched case-sensitively with the forward slash used
            // in zip names, get a .gz copy, and only when precompression is enabled.
            boolean useGzip = m_gzipEnabled && filename.startsWith(CONTENTS_DIRECTORY + "/");
            if (useGzip) {
                entryGz = FileUtils.getSandboxedFile(destinationDir, filename + ".gz");
                digestGz = MessageDigest.getInstance(HASH_ALGORITHM);
                // The instance initializer of this anonymous subclass sets the level on
                // GZIPOutputStream's protected Deflater before any data is written.
                outGz = new GZIPOutputStream(new DigestOutputStream(new FileOutputStream(entryGz), digestGz), BUFFER_SIZE) {
                    {
                        def.setLevel(m_gzipCompressionLevel);
                    }
                };
            }
            byte[] b = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = zin.read(b)) != -1) {
                out.write(b, 0, len);
                if (useGzip) {
                    long watch = System.currentTimeMillis();
                    outGz.write(b, 0, len);
                    runningTime += System.currentTimeMillis() - watch;
                }
            }
            if (useGzip) {
                // Closed before its digest is read, so the gzip trailer written on close is
                // included in the .gz hash.
                StreamUtil.close(outGz);
            }
            String hash = Base64.encodeBytes(digest.digest());
            String relativePath = createRelativePath(destinationDir, entry);
            deploymentProperties.put(relativePath, hash);
            if (useGzip) {
                String hashGz = Base64.encodeBytes(digestGz.digest());
                String relativePathGz = createRelativePath(destinationDir, entryGz);
                // The .gz file gets its own entry keyed by its relative path, so hash validation
                // covers the compressed copy too.
                deploymentProperties.put(relativePathGz, hashGz);
                if (s_log.isDebugEnabled()) {
                    long bytesSaved = entry.length() - entryGz.length();
                    // Guards against division by zero for empty files. For example, 1000 bytes
                    // compressed to 250 saves 750 bytes, reported as 75.0%.
                    double percentageSaved = entry.length() == 0 ? 0.0d : 100d * ((double) bytesSaved / (double) entry.length());
                    s_log.debug(
                            "Gzip " + filename + " took : " + runningTime + " ms, " + "Bytes saved: " + bytesSaved + ", Saved: " + String.format("%.1f", percentageSaved) + "%");
                }
            }
        } catch (IllegalArgumentException e) {
            throw new DeploymentException("Destination path is not a directory: " + destinationDir, e);
        } finally {
            StreamUtil.close(out);
            StreamUtil.close(outGz);
        }
    }

    /**
     * Writes the AddIns.xml and manifest.xml files contained in a distribution to disk.
     * 
     * @param distributionID the distribution id
     * @param areaDir the destination directory
     * @param areaId
     * @param digest the digest used to compute file hashes, or null
     */
    private Map<String, String> writeAddinsAndManifest(String distributionID, File areaDir, Guid areaId, MessageDigest digest) throws DeploymentException {
        s_log.debug("Writing addins.xml and manifest.xml for distribution " + distributionID + " to area " + areaId + " in file system area: " + areaDir);
        Map<String, String> fileHashes = new HashMap<String, String>();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Contents is created before the query, so even a distribution without these blobs leaves
        // the folder present.
        File contentsDir = new File(areaDir, CONTENTS_DIRECTORY);
        if (!contentsDir.exists()) {
            if (!contentsDir.mkdirs()) {
                throw new DeploymentException("Unable to create directory '" + contentsDir.getPath() + "'");
            }
        }
        try {
            con = m_dataSource.getConnection();
            stmt = con.prepareStatement("select ADDINS_XML, MANIFEST_XML from DEP_DISTRIBUTIONS where DISTRIBUTION_ID = ?");
            stmt.setString(1, distributionID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new DeploymentException("No such item (id: " + distributionID + ")");
            }
            // Write AddIns.xml
            Blob b = rs.getBlob(1);
            if (b != null) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = b.getBinaryStream();
                    File file = new File(contentsDir, "AddIns.xml");
                    // Writes straight into areaDir. During the startup scan that is the live area
                    // folder, protected by the write lock held by writeInitialManifestFilesToDisk.
                    os = new FileOutputStream(file);
                    if (digest != null) {
                        os = new DigestOutputStream(os, digest);
                    }
                    copyStreams(is, os);
                    // With a null digest nothing is recorded, and the returned map stays empty.
                    if (digest != null) {
                        String hash = Base64.encodeBytes(digest.digest());
                        String relativePath = createRelativePath(areaDir, file);
                        fileHashes.put(relativePath, hash);
                    }
                } finally {
                    StreamUtil.close(is);
                    StreamUtil.close(os);
                }
            }
            // Write manifest.xml
            b = rs.getBlob(2);
            if (b != null) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = b.getBinaryStream();
                    File file = new File(contentsDir, "manifest.xml");
                    os = new FileOutputStream(file);
                    if (digest != null) {
                        os = new DigestOutputStream(os, digest);
                    }
                    copyStreams(is, os);
                    if (digest != null) {
                        String hash = Base64.encodeBytes(digest.digest());
                        String relativePath = createRelativePath(areaDir, file);
                        fileHashes.put(relativePath, hash);
                    }
                } finally {
                    StreamUtil.close(is);
                    StreamUtil.close(os);
                }
            }
        } catch (SQLException e) {
            throw toException(e);
        } catch (FileNotFoundException e) {
            throw new DeploymentException("File not found", e);
        } finally {
            ConnectionUtil.close(con, stmt, rs);
        }
        return fileHashes;
    }

    private static String createRelativePath(File areaDir, File file) {
        // Removes the text of the area's absolute path and lowercases the rest with a fixed
        // locale. For example, area /d/g and file /d/g/Contents/App.js give "/contents/app.js".
        // Paths differing only in case therefore share one key.
        return file.getAbsolutePath().replace(areaDir.getAbsolutePath(), "").toLowerCase(Locale.ENGLISH);
    }

    /**
     * Utility method for copying the contents of an InputStream to an OutputStream.
     * 
     * @param is the InputStream
     * @param os the Outputstream
     */
    void copyStreams(InputStream is, OutputStream os) throws DeploymentException {
        byte[] b = new byte[BUFFER_SIZE];
        int len = 0;
        try {
            // Neither stream is closed or flushed here; every caller closes both in its own
            // finally.
            while ((len = is.read(b)) != -1) {
                os.write(b, 0, len);
            }
        } catch (IOException e) {
            throw new DeploymentException("IO error", e);
        }
    }

    /**
     * Replaces an old deployment area with a newly unpacked catalog.
     * 
     * @param areaGuid the id of the deployment area to be replaced
     * @param newAreaDir the directory containing the new area
     * @param fileHashes the hash digests of the files in the new area
     */
    private void replaceAreaDirectory(Guid areaGuid, File newAreaDir, Map<String, String> fileHashes) throws DeploymentException {
        File areaDir = getAreaFolderPath(areaGuid);
        // The timestamp is read back from the new folder's deployment.properties, so it equals the
        // database time written there. An unreadable file gives the epoch, and the area will be
        // refreshed again.
        Date deploymentTime = readDeplTimeOnDisk(areaGuid, newAreaDir);
        Date deploymentTimestamp = null;
        if (deploymentTime == null) {
            deploymentTimestamp = new Date(0);
            s_log.warn("Deployment time could not be read from disk for area '" + areaGuid + "' and folder '" + newAreaDir + "'");
        } else {
            // Use the deployment time read from disk
            deploymentTimestamp = new Date(deploymentTime.getTime());
        }
        // Get or create the area and lock it for writing while the directory is replaced.
        Area area = m_refreshedAreas.get(areaGuid);
        // putIfAbsent keeps a single Area per GUID if another thread inserts one at the same
        // moment. A new Area starts with an open latch because its content is complete once moved.
        if (area == null) {
            Area newArea = new Area(areaGuid, false, areaDir);
            area = m_refreshedAreas.putIfAbsent(areaGuid, newArea);
            if (area == null) {
                area = newArea;
            }
        }
        // Held while the old folder is deleted and the new one moved in, so no reader sees a
        // half-replaced area. Readers queued on the lock resume with the new content.
        area.acquireWriteLock();
        if (areaDir.exists()) {
            if (!FileUtils.deleteFile(areaDir)) {
                s_log.warn("Unable to remove old area dir: " + areaDir);
            }
        }
        try {
            FileUtils.move(newAreaDir.toPath(), areaDir.toPath());
            // Runs only after a successful move. If the move fails, the timestamp and hashes stay
            // as they were and the next refresh tries again.
            area.setTimestampAndReleaseInitialSynchLock(deploymentTimestamp, fileHashes);
        } catch (IOException e) {
            throw new DeploymentException("Failed to move directory '" + newAreaDir.getPath() + "' to '" + areaDir.getParentFile().getAbsolutePath() + "'", e);
        } finally {
            // Make sure to release the lock to avoid threads to be blocked
            area.releaseWriteLock();
        }
    }

    /**
     * Verifies that the (id of the) deployment area is inside the sandbox.
     * 
     * @param sandbox the sandbox
     * @param areaId the (id of the) deployment area to be evaluated
     */
    private void verifyInSandbox(File sandbox, Guid areaId) throws DeploymentException {
        try {
            // The check is on the GUID string as a child name of the sandbox folder; a failure
            // becomes DeploymentException.
            FileUtils.verifyInSandbox(sandbox, areaId.toString());
        } catch (IOException e) {
            throw new DeploymentException("The given area is outside the sandbox", e);
        }
    }

    /**
     * Creates a temporary directory and returns it's path as a file. If the folder doent exist then it will try to create it first.
     * 
     * @param prefix the prefix string to be used in generating the directory's name
     * @param parentTempDir the folder in which the temp folder will be created
     * @return an abstract pathname denoting the newly-created empty directory
     */
    private static File createTempDir(String prefix, File parentTempDir) throws DeploymentException {
        try {
            // Creates the deploy directory on first use, since deployDistribution and refreshArea
            // may run before any area exists.
            if (!parentTempDir.exists()) {
                if (!parentTempDir.mkdirs()) {
                    throw new DeploymentException("Unable to create directory '" + parentTempDir.getPath() + "'");
                }
            }
            // Temp folders are named "<guid>-TEMP-..." beside the live ones. They do not parse as
            // a GUID, so cleanDeployFolder removes leftovers at startup.
            return FileUtils.createTempDir(prefix + "-TEMP-", parentTempDir);
        } catch (IOException e) {
            throw new DeploymentException("Unable to create a temporary directory", e);
        }
    }

    /**
     * Makes the timestamp be expressed with the precision of the date format.
     * 
     * @param ts
     * @return the normalized date
     */
    private static Date normalizeTimestamp(Timestamp ts) {
        // Format and parse drop precision finer than milliseconds. For example, a Timestamp with
        // 123456789 nanoseconds becomes .123, so database times compare equal to the text stored
        // on disk.
        return Date.from(Instant.from(DATE_TIME_FORMATTER.parse(DATE_TIME_FORMATTER.format(ts.toInstant()))));
    }

    /**
     * Connects to the db. Makes sure that auto commit is off.
     * 
     * @return a Connection to the database
     */
    Connection getConnection() throws SQLException {
        Connection con = m_dataSource.getConnection();
        // With auto-commit off, callers must commit or roll back themselves. Read-only methods
        // that call m_dataSource directly keep the pool's default.
        con.setAutoCommit(false);
        return con;
    }

    /**
     * Attempts to roll back the transaction.
     */
    void rollback(Connection con) {
        // Null-safe, so catch blocks can call it even when getConnection itself failed. A failed
        // rollback is only logged, so the original error is still the one thrown.
        if (con != null) {
            try {
                con.rollback();
            } catch (SQLException ex) {
                s_log.error("Rollback of failed transaction failed", ex);
            }
        }
    }

}
