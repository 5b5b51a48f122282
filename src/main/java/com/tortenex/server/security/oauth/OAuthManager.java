/*
 * Stores and checks the short-lived credentials of an OAuth authorization-code flow for a fixed
 * set of registered native clients, keeping them in two database tables through JDBC.
 * issueAuthCode stores a code that may carry a Java-serialized, Base64-encoded security context.
 * retrieveAuthCode consumes that code once, and issueAccessToken copies its client, scopes, user
 * and context into a stored access token, which getSecurityContext later turns back into the
 * context. Each credential is stored as its identifier plus a hashed secret, found by identifier
 * with a LIKE pattern and then checked against the caller's plain secret through SecureToken. A
 * single-thread executor deletes expired rows every five minutes until destroy is called.
 */
package com.tortenex.server.security.oauth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class OAuthManager
{
   private static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

   private static final String USER_SECURITY_CONTEXT_SCOPE = "securitycontext";

   private static final String ANALYST_CLIENT_ID = "analyst-v1-client-id.oauth-clients.example";
   private static final String IPAD_CLIENT_ID = "ipad-client-id.oauth-clients.example";

   private static final Logger s_log = LogManager.getLogger(OAuthManager.class);

   /**
    * Calendar is mutable and not thread-safe, so each thread gets its own UTC instance, whether it
    * serves requests or runs cleanup. Every timestamp below is written and read through it, so
    * stored expiry values and the cleanup comparisons all use one zone.
    */
   private static final ThreadLocal<Calendar> t_cal = ThreadLocal
         .withInitial(() -> Calendar.getInstance(TimeZone.getTimeZone("UTC")));

   /**
    * Lifetimes are added to LocalDateTime.now() in milliseconds: five minutes is 300000 ms for
    * codes and access tokens, and seven days is 604800000 ms for refresh tokens.
    */
   private final long m_authCodeExpTimeMillis = TimeUnit.MINUTES.toMillis(5L);
   private final long m_acessTokenExpTimeMillis = TimeUnit.MINUTES.toMillis(5L);
   private final long m_refreshTokenExpTimeMillis = TimeUnit.DAYS.toMillis(7L);
   /**
    * Serves both as the delay before the first cleanup run and as the pause between runs: 300
    * seconds.
    */
   private final long m_cleanupIntervalSeconds = TimeUnit.MINUTES.toSeconds(5L);

   private final PoolingDataSource m_dataSource;
   private final StatementCreator m_statementCreator;
   private final ObjectMapper m_mapper = new ObjectMapper();
   /**
    * Returned as is by getSupportedScopes, so a change made through that set changes what this
    * manager supports.
    */
   private final HashSet<String> m_supportedScopes;
   /**
    * Keyed by client id and filled only in the constructor; getClient returns null for an id that
    * is not registered here.
    */
   private final HashMap<String, OAuthClient> m_clients;

   private final ScheduledThreadPoolExecutor m_executor;

   public OAuthManager(DataSourceManager dataSourceManager, ConfigurationProperties configuration)
         throws ServerInitializationException
   {
      // The database type is checked first, so an unsupported driver throws
      // ServerInitializationException before any client is registered or any executor thread is
      // started.
      m_dataSource = dataSourceManager.getDataSource();
      m_statementCreator = createStatementCreator(m_dataSource);

      m_supportedScopes = new HashSet<>();
      m_supportedScopes.add(USER_SECURITY_CONTEXT_SCOPE);

      m_clients = new HashMap<>();

      // Default Analyst client
      m_clients.put("analyst-v0-client-id", new OAuthClient("Analyst, v0", "analyst-v0-client-id", null, ClientProfile.NATIVE, false, null, null));

      // Analyst client, v1
      m_clients.put(ANALYST_CLIENT_ID, new OAuthClient("Analyst, v1", ANALYST_CLIENT_ID, null, ClientProfile.NATIVE, false, null, null));

      // iPad client
      m_clients.put(IPAD_CLIENT_ID, new OAuthClient("iPad", IPAD_CLIENT_ID, null, ClientProfile.NATIVE, false, null, null));

      // A single thread means cleanup runs never overlap, and with a fixed delay each pause is
      // counted from the end of the previous run.
      m_executor = new ScheduledThreadPoolExecutor(1);
      m_executor.scheduleWithFixedDelay(new CleanupTask(), m_cleanupIntervalSeconds, m_cleanupIntervalSeconds,
            TimeUnit.SECONDS);
   }

   /**
    * Returns null when the token is malformed, unknown, does not match, has expired or carries no
    * context, and also when any OAuthClientException occurs. A token with the securitycontext
    * scope is deleted while it is resolved, so a second call with the same token returns null.
    */
   public InternalSecurityContext getSecurityContext(String accessToken)
   {
      try
      {
         AccessToken at = retrieveAccessToken(accessToken);
         if (at == null)
         {
            s_log.trace("Unable to retrieve security context - the access token is missing or invalid");
            return null;
         }

         String serializedSecurityContext = at.getSerializedSecurityContext();
         if (serializedSecurityContext == null)
         {
            s_log.debug("Unable to retrieve security context - the access token does not contain a security context");
            return null;
         }

         return deserializeSecurityContext(serializedSecurityContext);
      } catch (OAuthClientException e)
      {
         s_log.warn("Unable to retrieve the security context", e);
         return null;
      }

   }
   
   /**
    * Stops the cleanup schedule; stored rows stay in the tables until a later manager's cleanup
    * removes them.
    */
   public void destroy()
   {
      m_executor.shutdown();
   }

   Set<String> getSupportedScopes()
   {
      return m_supportedScopes;
   }

   OAuthClient getClient(String clientId)
   {
      return m_clients.get(clientId);
   }

   /**
    * Needs a current RequestContext whose security context has a principal, because that
    * principal's GUID becomes the code's user id. The inserted row holds identifier plus hashed
    * secret, the UTC expiry and the code as JSON, while the returned object keeps the plain secret
    * for the client.
    */
   AuthorizationCode issueAuthCode(String redirectUri, OAuthClient client, Set<String> scopes, String codeChallenge,
         String codeChallengeMethod) throws OAuthClientException
   {
      Connection con = null;
      PreparedStatement pst = null;
      try
      {
         SecureToken code = SecureToken.generate();
         
         final InternalSecurityContext securityContext = RequestContext.getCurrent().getSecurityContext();
         String serializedSecurityContext;
         // Without this scope the context is left null, and the access token issued from the code
         // will make getSecurityContext return null.
         if (scopes.contains(USER_SECURITY_CONTEXT_SCOPE))
         {
            // securitycontext included - the user context will be returned in the next step - the
            // access token step
            serializedSecurityContext = serializeSecurityContext(securityContext);
         } else
         {
            serializedSecurityContext = null;
         }
   
         AuthorizationCode ac = new AuthorizationCode(code, client.getClientId(), redirectUri, scopes, codeChallenge,
               codeChallengeMethod, securityContext.getPrincipal().getGuid(), serializedSecurityContext);
         s_log.debug("Issuing a new authorization code: " + ac);
   
         // The default expiration time is 5 minutes
         LocalDateTime now = LocalDateTime.now();
         // For example, a code issued at 10:00:00 expires at 10:05:00.
         LocalDateTime expiresAt = now.plus(m_authCodeExpTimeMillis, ChronoUnit.MILLIS);
         ac.setExpiresAt(expiresAt);
   
         con = m_dataSource.getConnection();
         // The insert is committed explicitly; if anything fails first, the catch turns the error
         // into SERVER_ERROR and nothing is committed.
         con.setAutoCommit(false);
         pst = con.prepareStatement(m_statementCreator.getStoreAuthCodeStmt());
         pst.setString(1, code.getStoredValue());
         pst.setTimestamp(2, Timestamp.valueOf(expiresAt), t_cal.get());
         pst.setBytes(3, m_mapper.writeValueAsBytes(ac));
         pst.executeUpdate();
         con.commit();
   
         return ac;
      }
      catch (SQLException | JsonProcessingException | NoSuchAlgorithmException e)
      {
         throw new OAuthClientException("Unable to issue an authorization code", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
      finally
      {
         ConnectionUtil.close(pst);
         ConnectionUtil.close(con);
      }
   }

   /**
    * Expects a code already obtained from retrieveAuthCode and copies its client id, scopes, user
    * id and serialized context. Because the refresh token is null, storeAccessToken uses the
    * three-column insert.
    */
   AccessToken issueAccessToken(AuthorizationCode code) throws OAuthClientException
   {
      SecureToken accessToken = SecureToken.generate();
      // TODO: Currently no support for refresh tokens - they will return null
      SecureToken refreshToken = null;
      AccessToken at = new AccessToken(accessToken, refreshToken, code.getClientId(), code.getScopes(),
            code.getUserId(), code.getSerializedSecurityContext());

      storeAccessToken(at);
      return at;
   }

   /**
    * Returns null for a malformed, unknown, mismatching or expired code; database errors become
    * SERVER_ERROR.
    */
   AuthorizationCode retrieveAuthCode(String code) throws OAuthClientException
   {
      Connection con = null;
      try
      {
         con = m_dataSource.getConnection();
         con.setAutoCommit(false);

         // Parsed as a plain secret because the client sends the value it received. When parse
         // finds no identifier, the method returns before any SQL runs, and the finally block
         // still closes the connection.
         SecureToken clientCode = SecureToken.parse(code, true);
         if (clientCode == null)
         {
            return null;
         }
         AuthorizationCode ac;

         try
         {
            ac = retrieveAuthCode(con, clientCode);
            if (ac == null)
            {
               s_log.debug("The authorization code does not exist");
               return null;
            }
         }
         finally
         {
            // Runs even when the lookup returned null or the secret did not match. It deletes
            // every row with this identifier and commits, so a code can be redeemed at most once,
            // and a submission with the wrong secret also removes it.
            deleteAuthCode(con, clientCode);
            con.commit();
         }

         // Checked only after deletion, so an expired code is removed as well as rejected.
         if (ac.isExpired())
         {
            s_log.debug("The authorization code is expired");
            return null;
         }

         return ac;
      }
      catch (SQLException e)
      {
         throw new OAuthClientException("Unable to retrieve an authorization code", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
      finally
      {
         ConnectionUtil.close(con);
      }
   }

   AccessToken retrieveAccessToken(String accessToken) throws OAuthClientException
   {
      Connection con = null;
      try
      {
         con = m_dataSource.getConnection();
         con.setAutoCommit(false);

         // A null result returns before any SQL runs, and the connection is still closed in
         // finally.
         SecureToken clientAccessToken = SecureToken.parse(accessToken, true);
         if (clientAccessToken == null)
         {
            return null;
         }
         AccessToken at = retrieveAccessToken(con, clientAccessToken);
         if (at == null)
         {
            s_log.debug("The access token does not exist");
            return null;
         }

         // Only tokens with the securitycontext scope are deleted on read, which makes them
         // single-use. Other tokens stay until cleanup, and for them no commit is issued because
         // this transaction only read.
         if (at.getScopes().contains(USER_SECURITY_CONTEXT_SCOPE))
         {
            deleteAccessToken(con, clientAccessToken);
            con.commit();
         }

         // An expired token with the securitycontext scope has already been deleted by the step
         // above.
         if (at.isExpired())
         {
            s_log.debug("The access token is expired");
            return null;
         }

         return at;
      }
      catch (SQLException e)
      {
         throw new OAuthClientException("Unable to retrieve an access token", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
      finally
      {
         ConnectionUtil.close(con);
      }
   }

   /**
    * The expiry is set on the token before it is written as JSON, and the refresh token's expiry
    * exists only as a column.
    */
   private void storeAccessToken(AccessToken at) throws OAuthClientException
   {
      Connection con = null;
      PreparedStatement pst = null;
      try
      {
         SecureToken accessToken = at.getAccessToken();
         SecureToken refreshToken = at.getRefreshToken();

         LocalDateTime now = LocalDateTime.now();
         // The default expiration time is 5 minutes
         LocalDateTime atExpiresAt = now.plus(m_acessTokenExpTimeMillis, ChronoUnit.MILLIS);
         at.setExpiresAt(atExpiresAt);

         con = m_dataSource.getConnection();
         con.setAutoCommit(false);
         // Parameter numbers must follow the column order of this statement. Without a refresh
         // token they are ACCESS_TOKEN, ACCESS_TOKEN_EXP_AT and JSON as 1 to 3. With one, the
         // refresh token and its expiry take 3 and 4, and JSON moves to 5.
         pst = con.prepareStatement(m_statementCreator.getStoreAccessTokenStmt(refreshToken != null));
         int paramNum = 1;
         pst.setString(paramNum++, accessToken.getStoredValue());
         Calendar cal = t_cal.get();
         pst.setTimestamp(paramNum++, Timestamp.valueOf(atExpiresAt), cal);
         if (refreshToken != null)
         {
            s_log.trace("Storing refresh token");
            pst.setString(paramNum++, refreshToken.getStoredValue());
            LocalDateTime rtExpiresAt = now.plus(m_refreshTokenExpTimeMillis, ChronoUnit.MILLIS);
            pst.setTimestamp(paramNum++, Timestamp.valueOf(rtExpiresAt), cal);
         }
         pst.setBytes(paramNum++, m_mapper.writeValueAsBytes(at));
         pst.executeUpdate();
         con.commit();
      }
      catch (SQLException | JsonProcessingException | NoSuchAlgorithmException e)
      {
         throw new OAuthClientException("Unable to store an access token", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
      finally
      {
         ConnectionUtil.close(pst);
         ConnectionUtil.close(con);
      }
   }

   /**
    * Works inside the caller's connection and transaction and reads only the first row matching
    * the identifier pattern. It returns the code only when the plain secret validates against the
    * stored hash.
    */
   private AuthorizationCode retrieveAuthCode(Connection con, SecureToken clientCode) throws OAuthClientException
   {
      PreparedStatement pst = null;
      ResultSet rs = null;
      InputStream is = null;
      try
      {
         pst = con.prepareStatement(m_statementCreator.getRetrieveAuthCodeQuery());

         // The authorization code, stored with a matching id and validated with the secret
         pst.setString(1, identifierPattern(clientCode));

         rs = pst.executeQuery();
         if (!rs.next())
         {
            s_log.debug("The authorization code does not exist");
            return null;
         }

         // The stored column holds identifier:hash, so it is parsed as a hash. The pattern ends in
         // ':%', so a row matches only when its text before the colon equals the identifier, and
         // matches checks that equality again exactly.
         SecureToken storedCode = SecureToken.parse(rs.getString(1), false);
         // The expiry column is authoritative: it is set on the object after the JSON is read and
         // replaces whatever the JSON carried.
         LocalDateTime expiresAt = rs.getTimestamp(2, t_cal.get()).toLocalDateTime();

         // The whole blob is copied into memory before Jackson reads it; an IOException here
         // becomes SERVER_ERROR.
         Blob jsonBlob = rs.getBlob(3);
         is = jsonBlob.getBinaryStream();
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         StreamPumper.pump(is, bos);

         AuthorizationCode ac = m_mapper.readValue(bos.toByteArray(), AuthorizationCode.class);
         ac.setExpiresAt(expiresAt);

         if (SecureToken.matches(storedCode, clientCode))
         {
            return ac;
         } else
         {
            s_log.warn("The authorization code does not match the stored code");
            return null;
         }
      }
      catch (SQLException | IOException e)
      {
         throw new OAuthClientException("Unable to retrieve an authorization code", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
      finally
      {
         StreamUtil.close(is);
         ConnectionUtil.close(pst, rs);
      }
   }

   /**
    * Same steps as the code lookup, applied to OAUTH2_ACCESS_TOKENS, where column 2 is the access
    * token's expiry.
    */
   private AccessToken retrieveAccessToken(Connection con, SecureToken clientAccessToken) throws OAuthClientException
   {
      PreparedStatement pst = null;
      ResultSet rs = null;
      InputStream is = null;
      try
      {
         pst = con.prepareStatement(m_statementCreator.getRetrieveAccessTokenQuery());

         // The access token, stored with a matching id and validated with the secret
         pst.setString(1, identifierPattern(clientAccessToken));

         rs = pst.executeQuery();
         if (!rs.next())
         {
            s_log.debug("The access token does not exist");
            return null;
         }

         SecureToken storedAccessToken = SecureToken.parse(rs.getString(1), false);
         LocalDateTime expiresAt = rs.getTimestamp(2, t_cal.get()).toLocalDateTime();

         Blob jsonBlob = rs.getBlob(3);
         is = jsonBlob.getBinaryStream();
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         StreamPumper.pump(is, bos);

         AccessToken at = m_mapper.readValue(bos.toByteArray(), AccessToken.class);
         at.setExpiresAt(expiresAt);

         if (SecureToken.matches(storedAccessToken, clientAccessToken))
         {
            return at;
         }
         else
         {
            s_log.warn("The access token does not match the stored token");
            return null;
         }
      }
      catch (SQLException | IOException e)
      {
         throw new OAuthClientException("Unable to retrieve an access token", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
      finally
      {
         StreamUtil.close(is);
         ConnectionUtil.close(pst, rs);
      }
   }

   /**
    * Does not commit; the caller's transaction holds the delete, and retrieveAuthCode commits it.
    */
   private void deleteAuthCode(Connection con, SecureToken clientCode) throws OAuthClientException
   {
      PreparedStatement pst = null;
      try
      {
         pst = con.prepareStatement(m_statementCreator.getDeleteAuthCodeStmt());
         // The authorization code, stored with a matching id and validated with the secret
         pst.setString(1, identifierPattern(clientCode));
         int deleted = pst.executeUpdate();
         s_log.debug("Authorization code deleted: " + (deleted > 0));
      }
      catch (SQLException e)
      {
         throw new OAuthClientException("Unable to delete the authorization code", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
      finally
      {
         ConnectionUtil.close(pst);
      }
   }

   /**
    * Does not commit; retrieveAccessToken commits right after this call.
    */
   private void deleteAccessToken(Connection con, SecureToken clientAccessToken) throws OAuthClientException
   {
      PreparedStatement pst = null;
      try
      {
         pst = con.prepareStatement(m_statementCreator.getDeleteAccessTokenStmt());
         // The access token, stored with a matching id and validated with the secret
         pst.setString(1, identifierPattern(clientAccessToken));
         int deleted = pst.executeUpdate();
         s_log.debug("Access token deleted: " + (deleted > 0));
      }
      catch (SQLException e)
      {
         throw new OAuthClientException("Unable to delete the access token", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
      finally
      {
         ConnectionUtil.close(pst);
      }
   }

   // LIKE pattern for the token identifier, with wildcard characters escaped
   private static String identifierPattern(SecureToken token)
   {
      // Backslash is escaped first, so the escapes added for % and _ are not doubled. For example,
      // identifier "a_b%" becomes "a\_b\%:%", which matches those characters literally under the
      // queries' escape '\' clause.
      return token.getIdentifier().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + ":%";
   }

   /**
    * Removes codes whose EXPIRES_AT is earlier than now. It does not commit; CleanupTask commits
    * both deletes together.
    */
   private void deleteExpiredAuthorizationCodes(Connection con) throws SQLException
   {
      PreparedStatement pst = null;
      try
      {
         pst = con.prepareStatement(m_statementCreator.getDeleteExpiredAuthCodesStmt());
         LocalDateTime now = LocalDateTime.now();
         pst.setTimestamp(1, Timestamp.valueOf(now), t_cal.get());
         int deleted = pst.executeUpdate();
         s_log.debug("Deleted " + deleted + " expired authorization codes");
      }
      finally
      {
         ConnectionUtil.close(pst);
      }
   }

   /**
    * Both parameters are now, so a row is kept while its refresh token is still valid. For
    * example, an access token that expired at 10:05 with no refresh token goes at the first run
    * after 10:05, while one with a refresh token waits until that token also expires.
    */
   private void deleteExpiredAccessTokens(Connection con) throws SQLException
   {
      PreparedStatement pst = null;
      try
      {
         pst = con.prepareStatement(m_statementCreator.getDeleteExpiredAccessTokensStmt());
         LocalDateTime now = LocalDateTime.now();
         Calendar cal = t_cal.get();
         pst.setTimestamp(1, Timestamp.valueOf(now), cal);
         pst.setTimestamp(2, Timestamp.valueOf(now), cal);
         int deleted = pst.executeUpdate();
         s_log.debug("Deleted " + deleted + " expired access tokens");
      }
      finally
      {
         ConnectionUtil.close(pst);
      }
   }

   /**
    * Java serialization needs the whole context object graph to be serializable, otherwise
    * writeObject throws an IOException that becomes SERVER_ERROR. Base64 makes the bytes storable
    * as text inside the JSON.
    */
   private static String serializeSecurityContext(InternalSecurityContext securityContext)
         throws OAuthClientException
   {
      try
      {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(baos);
         out.writeObject(securityContext);
         // Closing flushes the object stream's buffered bytes into baos; calling toByteArray
         // before this could miss the tail.
         out.close();
         baos.close();
         return new String(Base64.getEncoder().encode(baos.toByteArray()), UTF_8_CHARSET);
      }
      catch (IOException e)
      {
         throw new OAuthClientException("Unable to serialize the security context", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
   }

   /**
    * Reverses serializeSecurityContext by decoding Base64, then reading one object. A missing
    * class or corrupt data becomes SERVER_ERROR.
    */
   private static InternalSecurityContext deserializeSecurityContext(String serializedSecurityContext)
         throws OAuthClientException
   {
      try
      {
         byte[] bytes = Base64.getDecoder().decode(serializedSecurityContext.getBytes(UTF_8_CHARSET));
         ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
         return (InternalSecurityContext) in.readObject();
      }
      catch (IOException | ClassNotFoundException e)
      {
         throw new OAuthClientException("Unable to deserialize the security context", e,
               OAuthClientException.Error.SERVER_ERROR);
      }
   }

   /**
    * Oracle and MSSQL both get the same StatementCreator, so its SQL must stay valid on both; any
    * other type makes the constructor fail.
    */
   private static StatementCreator createStatementCreator(PoolingDataSource dataSource)
         throws ServerInitializationException
   {
      DatabaseType databaseType = DatabaseType.createFromDriverClass(dataSource.getDriverClass());
      if (DatabaseType.ORACLE.isCompatibleWith(databaseType))
      {
         s_log.trace("Using an Oracle database");
         return new StatementCreator();
      }
      if (DatabaseType.MSSQL.isCompatibleWith(databaseType))
      {
         s_log.trace("Using an MSSQL database");
         return new StatementCreator();
      }
      throw new ServerInitializationException("Unsupported database type: " + databaseType);
   }

   /**
    * Every per-token lookup and delete uses LIKE with backslash as the escape character, which is
    * what identifierPattern produces.
    */
   private static class StatementCreator
   {
      String getStoreAuthCodeStmt()
      {
         return "insert into OAUTH2_AUTH_CODES (CODE, EXPIRES_AT, JSON) values (?, ?, ?)";
      }

      String getStoreAccessTokenStmt(boolean withRefreshToken)
      {
         StringBuilder stmt = new StringBuilder();
         stmt.append("insert into OAUTH2_ACCESS_TOKENS (ACCESS_TOKEN, ACCESS_TOKEN_EXP_AT");
         if (withRefreshToken)
         {
            stmt.append(", REFRESH_TOKEN, REFRESH_TOKEN_EXP_AT");
         }
         stmt.append(", JSON) values (");
         stmt.append("?, ?");
         if (withRefreshToken)
         {
            stmt.append(", ?, ?");
         }
         stmt.append(", ?)");

         return stmt.toString();
      }

      String getRetrieveAccessTokenQuery()
      {
         return "select ACCESS_TOKEN, ACCESS_TOKEN_EXP_AT, JSON from OAUTH2_ACCESS_TOKENS where ACCESS_TOKEN like ? escape '\\'";
      }

      String getRetrieveAuthCodeQuery()
      {
         return "select CODE, EXPIRES_AT, JSON from OAUTH2_AUTH_CODES where CODE like ? escape '\\'";
      }

      String getDeleteAuthCodeStmt()
      {
         return "delete from OAUTH2_AUTH_CODES where CODE like ? escape '\\'";
      }

      String getDeleteAccessTokenStmt()
      {
         return "delete from OAUTH2_ACCESS_TOKENS where ACCESS_TOKEN like ? escape '\\'";
      }

      String getDeleteExpiredAuthCodesStmt()
      {
         return "delete from OAUTH2_AUTH_CODES where EXPIRES_AT < ? ";
      }

      String getDeleteExpiredAccessTokensStmt()
      {
         return "delete from OAUTH2_ACCESS_TOKENS where ACCESS_TOKEN_EXP_AT < ? and (REFRESH_TOKEN_EXP_AT is null or REFRESH_TOKEN_EXP_AT < ?)";
      }
   }

   /**
    * Both expiry deletes run in one transaction and are committed together. RuntimeException is
    * caught as well, because a task scheduled with a fixed delay is never run again once it
    * throws.
    */
   private class CleanupTask implements Runnable
   {
      CleanupTask()
      {
      }

      @Override
      public void run()
      {
         String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
         Connection con = null;
         try
         {
            // Tags log lines from the cleanup thread; the previous value is restored in finally so
            // the pooled thread is left as it was found.
            LogManager.setThreadSpecificInfo("*Cleanup*");

            con = m_dataSource.getConnection();
            con.setAutoCommit(false);
            deleteExpiredAuthorizationCodes(con);
            deleteExpiredAccessTokens(con);
            con.commit();
         }
         catch (SQLException | RuntimeException e)
         {
            s_log.error("Unable to perform cleanup of authorization codes and access tokens", e);
         }
         finally
         {
            ConnectionUtil.close(con, null, null);
            LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
         }
      }
   }
}
