/*
 * Stores "remember me" sessions in the PERSISTENT_SESSIONS table. Each row keeps a random session
 * ID, the owning user, a hash of a random token and a VALID_UNTIL time computed by the database,
 * while the cookie carries the ID and the plain token. The constructor reads and checks the
 * configuration and picks an Oracle or MSSQL query dialect. When the feature is enabled it also
 * creates the SHA1PRNG generator and a two-thread executor that, once a day, reseeds the generator
 * and deletes expired rows. Create, update and load calls share the pooled data source, the
 * generator and the dialect, and each opens and closes its own connection. Password changes arrive
 * through the listener callback and can delete every session of the affected user.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.PasswordChangeListener;
import com.tortenex.server.userdir.PasswordChangedEvent;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Manages "persistent sessions", i.e. the "remember me" functionality.
 * </p>
 * <p>
 * Sessions are stored in the database together with a hash of their token,
 * are pruned periodically once they have expired and can optionally be
 * invalidated when the password of their user changes.
 * </p>
 */
public class PersistentSessionManager implements PasswordChangeListener {
    // Configuration properties.
    public static final String    ENABLED_PROP                     = "security.persistent-sessions.enabled";

    /**
     * The value of this property is read as a bit count: the constructor requires at least 128 and
     * divides it by 8 to get bytes.
     */
    public static final String    TOKEN_LENGTH_PROP                = "security.persistent-sessions.token-length-bytes";
    /**
     * Read as a bit count that must lie between 128 and 512 inclusive; the constructor converts it
     * to bytes.
     */
    public static final String    SESSION_ID_LENGTH_PROP           = "security.persistent-sessions.session-id-length-bytes";
    /**
     * Lifetime in seconds, bound into the insert and sliding-update queries, where the database
     * adds it to its current UTC time.
     */
    public static final String    EXPIRATION_TIME_PROP             = "security.persistent-sessions.expiration-time-seconds";
    /**
     * When true, every token rotation also moves VALID_UNTIL forward by the full lifetime; when
     * false, the expiry fixed at creation stays.
     */
    public static final String    SLIDING_EXPIRATION_PROP          = "security.persistent-sessions.sliding-expiration";
    /**
     * An empty or missing value leaves the cookie without a Domain attribute.
     */
    public static final String    COOKIE_DOMAIN_PROP               = "security.persistent-sessions.cookie-domain";
    /**
     * When true, a password change deletes all sessions of that user and clears the cookie of the
     * current request if it belongs to that user.
     */
    public static final String    INVALIDATE_ON_PASSWORD_CHANGE_PROP = 
                                                                         "security.persistent-sessions.invalidate-on-password-change";
    /**
     * When true the cookie path is "/", otherwise it is the servlet context path followed by "/".
     */
    public static final String    ROOT_CONTEXT_COOKIE_PATH_PROP    = "security.persistent-sessions.use-root-context-cookie-path";

    // Default values for the configuration properties and others.
    public static final boolean   ENABLED_DEFAULT_VALUE            = true;
    /**
     * 2592000 = 30 × 24 × 3600 seconds.
     */
    public static final int       DEFAULT_EXPIRATION_TIME_SECONDS  = 2592000;                                                   // 30 days
    public static final boolean   SLIDING_EXPIRATION_DEFAULT_VALUE = false;
   
    /** Default length of session IDs in bits.  */
    private static final int      DEFAULT_SESSION_ID_LENGTH_BITS   = 128;
    /** Default length of tokens in bits. */
    private static final int      DEFAULT_TOKEN_LENGTH_BITS        = 128;
   
    private static final boolean  INVALIDATE_ON_PASSWORD_CHANGE_DEFAULT_VALUE = true;
   
    /**
     * Both scheduled tasks first run one interval after construction, then wait this long after
     * each run ends before the next.
     */
    private static final long     RESEED_INTERVAL_DAYS             = 1;
    /**
     * 160 bits, i.e. 20 fresh seed bytes drawn on each reseed.
     */
    private static final int      SEED_SIZE_BYTES                  = 160 / 8;
    private static final long     PRUNE_INTERVAL_DAYS              = 1;

    private static final Logger   s_log                            = LogManager.getLogger(PersistentSessionManager.class.getName());

    /**
     * Shared by all queries; each method borrows its own connection and closes it in a finally
     * block.
     */
    private final PoolingDataSource m_dataSource;
    /**
     * Chosen once from the driver class; supplies the insert and sliding-update statements, whose
     * date arithmetic differs between databases.
     */
    private final QueryCreator    m_queryCreator;
    /**
     * Null when the feature is disabled, so ID and token generation may only run when
     * isPersistentSessionsEnabled is true.
     */
    private final SecureRandom    m_secureRandom;
    /**
     * Null when disabled; destroy checks for that.
     */
    private final ScheduledThreadPoolExecutor m_executor;
    private final boolean         m_enabled;
    /**
     * Derived from the configured bit counts; the default of 128 bits gives 16 bytes, which become
     * 32 hex characters.
     */
    private final int             m_sessionIdLengthBytes;
    private final int             m_tokenLengthBytes;
    private final boolean         m_slidingExpiration;
    private final int             m_expirationTimeSeconds;
    private final String          m_cookieDomain;
    private final boolean         m_invalidateOnPasswordChange;
    private final boolean         m_useRootContextCookiePath;

    /**
     * The dialect is resolved before the enabled flag is read, so an unsupported database fails
     * startup even with the feature off. The length checks throw before any generator or thread
     * exists.
     */
    public PersistentSessionManager(final DataSourceManager dataSourceManager, final ConfigurationProperties configuration)
            throws ServerInitializationException
    {
        m_dataSource = dataSourceManager.getDataSource();
        m_queryCreator = createQueryCreator(m_dataSource);
        m_enabled = configuration.getBoolean(ENABLED_PROP, Boolean.valueOf(ENABLED_DEFAULT_VALUE));

        final int sessionIdLengthBits = configuration.getInteger(SESSION_ID_LENGTH_PROP, Integer.valueOf(DEFAULT_SESSION_ID_LENGTH_BITS));
        final int tokenLengthBits = configuration.getInteger(TOKEN_LENGTH_PROP, Integer.valueOf(DEFAULT_TOKEN_LENGTH_BITS));

        // Accepted ranges: session ID 128 to 512 bits, token at least 128 bits with no upper
        // limit. The first failing check decides the message.
        if (sessionIdLengthBits < 128) {
            throw new ServerInitializationException("The session ID length cannot be less than 128 bits");
        } else if (sessionIdLengthBits > 512) {
            throw new ServerInitializationException("The session ID length cannot be greater than 512 bits");
        } else if (tokenLengthBits < 128) {
            throw new ServerInitializationException("The token length cannot be less than 128 bits");
        }
        // Integer division drops leftover bits: 130 bits become 16 bytes, the same as 128.
        m_sessionIdLengthBytes = sessionIdLengthBits / 8;
        m_tokenLengthBytes = tokenLengthBits / 8;

        m_expirationTimeSeconds = configuration.getInteger(EXPIRATION_TIME_PROP, DEFAULT_EXPIRATION_TIME_SECONDS);
        m_slidingExpiration = configuration.getBoolean(SLIDING_EXPIRATION_PROP, SLIDING_EXPIRATION_DEFAULT_VALUE);
        m_cookieDomain = configuration.getString(COOKIE_DOMAIN_PROP);
        m_invalidateOnPasswordChange = configuration.getBoolean(
                INVALIDATE_ON_PASSWORD_CHANGE_PROP, INVALIDATE_ON_PASSWORD_CHANGE_DEFAULT_VALUE);
        m_useRootContextCookiePath = configuration.getBoolean(ROOT_CONTEXT_COOKIE_PATH_PROP, Boolean.FALSE);

        // Only the enabled path creates the generator and the threads; the disabled path sets both
        // to null because final fields must be assigned on every path.
        if (m_enabled) {
            s_log.debug("The Persistent Sessions ('remember-me') feature is enabled");

            // Init a random number generator.
            try {
                // Asks for the SHA1PRNG algorithm from the SUN provider by name; a missing
                // algorithm or a missing provider aborts server initialization.
                m_secureRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
            } catch (final NoSuchAlgorithmException e) {
                throw new ServerInitializationException("Unable to initialize SecureRandom", e);
            } catch (final NoSuchProviderException e) {
                throw new ServerInitializationException("Unable to initialize SecureRandom", e);
            }

            // Init the tasks for cleaning up the database and reseeding the RNG.
            m_executor = new ScheduledThreadPoolExecutor(2);
            // The tasks run once a day, so idle core threads may exit after ten minutes instead of
            // staying alive between runs.
            m_executor.setKeepAliveTime(10, TimeUnit.MINUTES);
            m_executor.allowCoreThreadTimeOut(true);
            m_executor.scheduleWithFixedDelay(new ReseedTask(), RESEED_INTERVAL_DAYS, RESEED_INTERVAL_DAYS, TimeUnit.DAYS);
            m_executor.scheduleWithFixedDelay(new PruneTask(), PRUNE_INTERVAL_DAYS, PRUNE_INTERVAL_DAYS, TimeUnit.DAYS);
        } else {
            s_log.debug("The Persistent Sessions ('remember-me') feature is disabled");
            m_secureRandom = null;
            m_executor = null;
        }
    }

    /**
     * Maps the driver class of the data source to a DatabaseType and returns the matching dialect.
     * Oracle is checked before MSSQL, and any other type throws ServerInitializationException.
     */
    private static QueryCreator createQueryCreator(final PoolingDataSource dataSource) throws ServerInitializationException {
        final DatabaseType databaseType = DatabaseType.createFromDriverClass(dataSource.getDriverClass());
        if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {
            s_log.trace("Using an Oracle database");
            return new OracleQueryCreator();
        } else if (DatabaseType.MSSQL.isCompatibleWith(databaseType)) {
            s_log.trace("Using an MSSQL database");
            return new MSSQLQueryCreator();
        } else {
            throw new ServerInitializationException("Unsupported database type: " + databaseType);
        }
    }

    /**
     * Shuts down all internal threads.
     */
    public void destroy() {
        // Under the executor's default policy, periodic tasks are not run again after shutdown.
        if (m_executor != null)
            m_executor.shutdown();
    }

    /**
     * Invalidates the current session in the database and also clears the
     * persistent session cookie.
     */
    public void invalidateCurrentSession() {
        // Needs a current RequestContext, because the cookie is read from its request and cleared
        // on its response.
        final RequestContext rc = RequestContext.getCurrent();
        final HttpServletRequest request = rc.getHttpServletRequest();
        final HttpServletResponse response = rc.getHttpServletResponse();
        
        final PersistentSessionCookie cookie = PersistentSessionUtil.getCookie(request);
        // If there is no cookie, or its value does not split into an ID and a token, neither the
        // database nor the browser is touched.
        if (cookie == null)
            return;

        // The row is deleted first; a failed delete is only logged, and the cookie is cleared
        // anyway.
        invalidatePersistentSession(cookie.getSessionId());
        PersistentSessionUtil.clearCookie(request, response, m_cookieDomain, m_useRootContextCookiePath);
    }

    /**
     * Deletes every row of one user in its own transaction and returns how many were removed. An
     * SQLException propagates here, unlike the instance overload, which logs it.
     */
    public static int invalidateAllSessions(final PoolingDataSource dataSource, final Guid userId) throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = dataSource.getConnection();
            con.setAutoCommit(false);
            pst = con.prepareStatement("delete from PERSISTENT_SESSIONS where USER_ID = ?");
            pst.setString(1, userId.toString());
            final int invalidated = pst.executeUpdate();
            con.commit();
            return invalidated;
        } finally {
            ConnectionUtil.close(pst);
            ConnectionUtil.close(con);
        }
    }

    /**
     * Deletes the sessions of every user, with the same transaction handling and return value as
     * the per-user overload.
     */
    public static int invalidateAllSessions(final PoolingDataSource dataSource) throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = dataSource.getConnection();
            con.setAutoCommit(false);
            pst = con.prepareStatement("delete from PERSISTENT_SESSIONS");
            final int invalidated = pst.executeUpdate();
            con.commit();
            return invalidated;
        } finally {
            ConnectionUtil.close(pst);
            ConnectionUtil.close(con);
        }
    }

    /**
     * An aggregate count without grouping yields one row, so a user without sessions gets 0 from
     * the count itself rather than from the empty-result branch.
     */
    public int getNumberOfPersistentSessions(final Guid userId) throws SQLException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = m_dataSource.getConnection();
            pst = con.prepareStatement("select count(*) from PERSISTENT_SESSIONS where USER_ID = ?");
            pst.setString(1, userId.toString());
            final ResultSet rs = pst.executeQuery();
            if (!rs.next())
                return 0;
            final int numberOfRows = rs.getInt(1);
            return numberOfRows;
        } finally {
            ConnectionUtil.close(pst);
            ConnectionUtil.close(con);
        }
    }

    boolean isPersistentSessionsEnabled() {
        return m_enabled;
    }

    int getExpirationTime() {
        return m_expirationTimeSeconds;
    }

    String getCookieDomain() {
        return m_cookieDomain;
    }
    
    boolean getUserRootContextCookiePath() {
        return m_useRootContextCookiePath;
    }
    

    /**
     * Generates a random value of the given length as a zero-padded
     * hexadecimal string that can be put into a cookie. The value comes from
     * the SHA1PRNG generator, which is reseeded periodically.
     * 
     * @return a String of twice as many characters as random bytes
     */
    String generateRandomValue(final int valueLengthBytes) {
        // Each byte becomes two hex digits, so 16 bytes give 32 characters.
        final int stringLength = valueLengthBytes * 2;
        // Draws a uniform value from 0 to 2^(8n) − 1. toString(16) drops leading zeros, so a value
        // whose top hex digit is 0 comes out shorter.
        final BigInteger tokenNumber = new BigInteger(valueLengthBytes * 8, m_secureRandom);
        final String tokenString = tokenNumber.toString(16);
        if (tokenString.length() == stringLength)
            return tokenString;

        // The token is too short, add 0s.
        StringBuilder sb = new StringBuilder(stringLength);
        // Example: with 16 bytes and a 30-character hex string, the loop appends two zeros before
        // the digits, which restores 32 characters.
        for (int i = tokenString.length(); i < stringLength; i++)
            sb.append("0");
        sb.append(tokenString);
        return sb.toString();
    }

    /**
     * Removes the session from the database.
     * 
     * @param sessionId the ID of the session to remove.
     */
    void invalidatePersistentSession(final String sessionId) {
        s_log.debug("Invalidating persistent session with ID " + sessionId);

        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = m_dataSource.getConnection();
            con.setAutoCommit(false);
            pst = con.prepareStatement("delete from PERSISTENT_SESSIONS where SESSION_ID = ? ");
            pst.setString(1, sessionId.toString());
            // An unknown ID deletes nothing and is not reported. SQL errors are logged rather than
            // thrown, so callers cannot tell whether the row was removed.
            pst.executeUpdate();
            con.commit();
        } catch (final SQLException e) {
            s_log.warn("Failed to invalidate persistent session with ID " + sessionId, e);
        } finally {
            ConnectionUtil.close(pst);
            ConnectionUtil.close(con);
        }
    }

    /**
     * If configured, clears all persistent sessions for the user whose
     * password changed and also clears the persistent session cookie if that
     * user is the currently logged-in user.
     * 
     * @param event
     */
    @Override
    public void passwordChanged(final PasswordChangedEvent event) {
        // With the option off, sessions survive the password change and the cookie stays.
        if (!m_invalidateOnPasswordChange)
            return;

        final Guid userId = event.getUser().getGuid();
        s_log.trace("Invalidating all persistent sessions after password change for user with ID " + userId);
        // Errors are logged inside this call, so the cookie step below still runs after a failed
        // delete.
        invalidateAllSessions(userId);

        // Requires a current RequestContext. When the password change concerns a different user
        // than the logged-in principal, this response's cookie is left alone; that user's browser
        // keeps a cookie whose row no longer exists.
        final RequestContext rc = RequestContext.getCurrent();
        final TortenexPrincipalImpl currentUser = rc.getPrincipal();
        if (currentUser != null && userId.equals(currentUser.getGuid())) {
            final HttpServletRequest request = rc.getHttpServletRequest();
            final HttpServletResponse response = rc.getHttpServletResponse();
            
            final PersistentSessionCookie cookie = PersistentSessionUtil.getCookie(request);
            if (cookie != null) {
                s_log.trace("Clearing the persistent session cookie");
                PersistentSessionUtil.clearCookie(request, response, m_cookieDomain, m_useRootContextCookiePath);
            }
        }
    }

    /**
     * Invalidates <b>all</b> persistent sessions of a user.
     */
    public void invalidateAllSessions(final Guid userId) {
        try {
            final int invalidated = invalidateAllSessions(m_dataSource, userId);
            s_log.debug("Invalidated " + invalidated + " persistent sessions for user with ID " + userId);
        } catch (final SQLException e) {
            s_log.warn("Failed to invalidate all persistent sessions for user with ID " + userId, e);
        }
    }

    /**
     * Fetches a Persistent Session from the database.
     * 
     * @param sessionId to load.
     * @return a Persistent Session
     */
    PersistentSession loadPersistentSession(final String sessionId) {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = m_dataSource.getConnection();
            // The database decides expiry by comparing VALID_UNTIL with the TS value of UTC_TIME
            // and returns 1 for expired and 0 otherwise, which getBoolean reads as true and false.
            // Expired rows are still returned, flagged, and the caller decides what to do with
            // them.
            pst = con.prepareStatement("select USER_ID, TOKEN_HASH, (case when (VALID_UNTIL < (select TS from UTC_TIME)) then 1 else 0 end) "
                    + "from PERSISTENT_SESSIONS " + "where SESSION_ID = ?");
            pst.setString(1, sessionId);

            rs = pst.executeQuery();
            // An unknown ID returns null; SQL errors below also return null, so callers see both
            // cases the same way.
            if (!rs.next())
                return null;

            final Guid userId = new Guid(rs.getString(1));
            final String tokenHash = rs.getString(2);
            final boolean hasExpired = rs.getBoolean(3);

            return new PersistentSession(sessionId, tokenHash, userId, hasExpired);

        } catch (final SQLException e) {
            s_log.warn("Error while loading persistent session with ID " + sessionId, e);
            return null;
        } finally {
            ConnectionUtil.close(con, pst, rs);
        }
    }

    /**
     * Creates a new Persistent Session in the database for the specified User
     * GUID and generates a Cookie value for that session.
     * 
     * @param userId is the User GUID for whom the session will be created
     * @return the value to be set in the "remember me" cookie.
     * @throws NoSuchAlgorithmException
     * @throws SQLException If the database has a problem.
     */
    String createPersistentSession(final Guid userId) throws NoSuchAlgorithmException, SQLException {
        Connection con = null;
        PreparedStatement pst = null;

        try {
            // Needs the generator, i.e. the feature enabled. Only the hash from
            // PasswordUtil.createStoredHash goes into the row; the plain token leaves this method
            // only inside the returned cookie value.
            final String sessionId = generateRandomValue(m_sessionIdLengthBytes);
            final String token = generateRandomValue(m_tokenLengthBytes);
            final String tokenHash = PasswordUtil.createStoredHash(token);

            con = m_dataSource.getConnection();
            con.setAutoCommit(false);
            // Both dialects' inserts take their parameters in this order: ID, user, token hash,
            // lifetime in seconds. VALID_UNTIL is computed by the database from its own UTC clock.
            pst = con.prepareStatement(m_queryCreator.getCreateQuery());
            pst.setString(1, sessionId);
            pst.setString(2, userId.toString());
            pst.setString(3, tokenHash);
            pst.setInt(4, m_expirationTimeSeconds);
            pst.executeUpdate();
            con.commit();
            // Returns the Base64 form of "sessionId:token" as built by PersistentSessionUtil.
            return PersistentSessionUtil.constructCookieValue(sessionId, token);
        } finally {
            ConnectionUtil.close(pst);
            ConnectionUtil.close(con);
        }
    }

    /**
     * Updates an already-created Persistent Session with a new Token and
     * possibly a new Time-To-Live.
     * 
     * @param sessionId to update.
     * @return the new value of the Cookie.
     * @throws NoSuchAlgorithmException
     * @throws SQLException
     */
    String updatePersistentSession(final String sessionId) throws NoSuchAlgorithmException, SQLException {
        // The session ID stays the same, but a fresh token replaces the stored hash, so the
        // previous cookie value no longer matches once this commits. An unknown ID updates no row,
        // yet a cookie value is still returned.
        Connection con = null;
        PreparedStatement pst = null;

        try {
            final String token = generateRandomValue(m_tokenLengthBytes);
            final String tokenHash = PasswordUtil.createStoredHash(token);

            con = m_dataSource.getConnection();
            con.setAutoCommit(false);

            // Parameter positions depend on the query: the sliding query binds hash, seconds, ID;
            // the fixed query binds hash, ID.
            pst = con.prepareStatement(m_queryCreator.getUpdateQuery(m_slidingExpiration));
            pst.setString(1, tokenHash);
            if (m_slidingExpiration) {
                pst.setInt(2, m_expirationTimeSeconds);
                pst.setString(3, sessionId);
            } else {
                pst.setString(2, sessionId);
            }
            pst.executeUpdate();
            con.commit();
            return PersistentSessionUtil.constructCookieValue(sessionId, token);
        } finally {
            ConnectionUtil.close(pst);
            ConnectionUtil.close(con);
        }
    }

    /**
     * Holds only the SQL that differs between databases. The fixed-expiry update is plain SQL
     * shared by both dialects; subclasses supply the insert and the sliding update, both of which
     * add a number of seconds to the current UTC time.
     */
    private abstract static class QueryCreator {
        public abstract String getCreateQuery();

        /**
         * Final, so both dialects choose between the same two statements; the sliding one takes 3
         * parameters and the fixed one takes 2.
         */
        public final String getUpdateQuery(final boolean slidingExpiration) {
            if (slidingExpiration)
                return getUpdateQuerySlidingExpiration();
            else
                return "update PERSISTENT_SESSIONS set TOKEN_HASH = ? where SESSION_ID = ?";
        }

        protected abstract String getUpdateQuerySlidingExpiration();
    }

    private static class MSSQLQueryCreator extends QueryCreator {
        MSSQLQueryCreator() {
            // intentionally empty
        }

        @Override
        public String getCreateQuery() {
            // dateadd(second, ?, getutcdate()) sets VALID_UNTIL to the bound number of seconds
            // after the server's current UTC time.
            return "insert into PERSISTENT_SESSIONS (SESSION_ID, USER_ID, TOKEN_HASH, VALID_UNTIL) values (?, ?, ?, dateadd(second, ?, getutcdate()))";
        }

        @Override
        protected String getUpdateQuerySlidingExpiration() {
            return "update PERSISTENT_SESSIONS set TOKEN_HASH = ?, VALID_UNTIL = dateadd(second, ?, getutcdate()) where SESSION_ID = ?";
        }
    }

    private static class OracleQueryCreator extends QueryCreator {
        OracleQueryCreator() {
            // intentionally empty
        }

        @Override
        public String getCreateQuery() {
            // sys_extract_utc(systimestamp) gives the current UTC time, and NUMTODSINTERVAL turns
            // the bound seconds into an interval that is added to it.
            return "insert into PERSISTENT_SESSIONS (SESSION_ID, USER_ID, TOKEN_HASH, VALID_UNTIL) values (?, ?, ?, (sys_extract_utc(systimestamp) + NUMTODSINTERVAL(?, 'second')))";
        }

        @Override
        protected String getUpdateQuerySlidingExpiration() {
            return "update PERSISTENT_SESSIONS set TOKEN_HASH = ?, VALID_UNTIL = (sys_extract_utc(systimestamp) + NUMTODSINTERVAL(?, 'second')) where SESSION_ID = ?";
        }
    }

    /**
     * An inner class so it can reach the manager's generator. It is scheduled only when the
     * feature is enabled, so m_secureRandom is non-null here.
     */
    private class ReseedTask implements Runnable {
        ReseedTask() {
            // intentionally empty
        }

        @Override
        public void run() {
            // Saves the thread-specific logging tag and restores it in finally, so the pooled
            // thread does not keep the task's label.
            final String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
            try {
                LogManager.setThreadSpecificInfo("*ReseedTask*");
                s_log.trace("Reseeding PRNG");
                // generateSeed draws 20 new seed bytes, and setSeed adds them to the generator's
                // state rather than replacing it.
                m_secureRandom.setSeed(m_secureRandom.generateSeed(SEED_SIZE_BYTES));
                s_log.trace("Done reseeding PRNG");
            } finally {
                LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
            }
        }
    }

    /**
     * Removes every row whose VALID_UNTIL lies before the UTC_TIME value, the same test
     * loadPersistentSession uses to flag a session as expired.
     */
    private class PruneTask implements Runnable {

        PruneTask() {
            // intentionally empty
        }

        @Override
        public void run() {
            Connection con = null;
            PreparedStatement pst = null;

            final String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
            try {
                LogManager.setThreadSpecificInfo("*PruneTask*");

                s_log.trace("Pruning timed out persistent sessions from the database");
                con = m_dataSource.getConnection();
                con.setAutoCommit(false);
                pst = con.prepareStatement("delete from PERSISTENT_SESSIONS where VALID_UNTIL < (select TS from UTC_TIME)");
                final int resultCount = pst.executeUpdate();
                con.commit();
                s_log.debug("Pruned " + resultCount + " timed out persistent sessions from the database");
            } catch (final SQLException e) {
                // The SQLException is logged, not thrown, because under scheduleWithFixedDelay an
                // exception escaping run would cancel all later runs.
                s_log.warn("Error while pruning timed out persistent sessions", e);
            } finally {
                ConnectionUtil.close(pst);
                ConnectionUtil.close(con);
                LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
            }
        }
    }
}
