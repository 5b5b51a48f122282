/*
 * Exposes REST endpoints under /security for counting and invalidating a user's persistent
 * sessions, logging out, changing the caller's password, and checking whether the session is still
 * valid. The class-level constraint requires the Authenticated role, and some methods override it:
 * Administrator for invalidating another user's sessions, and none for logout. The current-user
 * endpoints read the principal from RequestContext and pass its GUID to the same private helpers
 * that the GUID-path endpoints use. Those helpers are the only code here that calls the
 * PersistentSessionManager.
 */
package com.tortenex.rs.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.AuthorizationConstraints;
import com.tortenex.server.security.AuthorizationConstraintsUtil;
import com.tortenex.server.security.InternalAuthContext;
import com.tortenex.server.security.JaasAuthenticator;
import com.tortenex.server.security.NoAuthorizationConstraints;
import com.tortenex.server.security.PersistentSessionManager;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.SecurityUtils;
import com.tortenex.server.security.SessionUtil;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for the security REST API
 *
 */
@Controller
@RequestMapping("/security")
@AuthorizationConstraints(roles = "Authenticated")
public class SecurityController {
  private final static Logger s_log = LogManager.getLogger(SecurityController.class.getName());

  @Autowired
  private UserDirectoryImpl userDirectory;

  @Autowired
  private JaasAuthenticator jaasAuthenticator;

  /**
   * Spring will not create this controller unless a PersistentSessionManager bean can be injected.
   */
  @Autowired(required = true)
  private PersistentSessionManager persistentSessionManager;

  /**
   * Checks this class's authorization annotations once, when the class loads, so this runs before
   * any request reaches an endpoint.
   */
  static 
  {
    AuthorizationConstraintsUtil.validateAuthorizationConstraints(SecurityController.class);
  }

  public SecurityController() {
    s_log.debug("Started the " + getClass().getSimpleName() + " REST service");
  }

  /**
   * Acts only on the caller's own sessions, so the class-level Authenticated role is enough.
   */
  @RequestMapping(method = RequestMethod.POST, value = "/invalidateCurrentUserSessions")
  @ResponseBody
  public void invalidateCurrentUserSessions() throws SQLException {
    UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
    doInvalidateUserSessions(user.getGuid());
  }

  /**
   * Targets any user by GUID, so this endpoint narrows access to the Administrator role.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/invalidateUserSessions/{guid}")
  @ResponseBody
  @AuthorizationConstraints(roles = "Administrator")
  public void invalidateUserSessions(@PathVariable("guid") Guid userGuid) throws SQLException {
    doInvalidateUserSessions(userGuid);
  }

  /**
   * Same count as the GUID variant, but the GUID comes from the authenticated principal instead of
   * the path.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/numberOfPersistentUserSessions")
  @ResponseBody
  public Map<String, Integer> getNumberOfPersistentSessionsCurrentUser() throws SQLException {
    UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
    return getNumberOfPersistedSessions(user.getGuid());
  }

  @RequestMapping(method = RequestMethod.GET, value = "/numberOfPersistentUserSessions/{guid}")
  @ResponseBody
  public Map<String, Integer> getNumberOfPersistentSessions(@PathVariable("guid") Guid userGuid) throws SQLException {
    return getNumberOfPersistedSessions(userGuid);
  }
  
	/**
	 * Logs out the user.
	 */
	@RequestMapping(value = "/logout", method = RequestMethod.GET)
	@ResponseBody
	@NoAuthorizationConstraints
	public void logout(HttpServletRequest request, HttpServletResponse response) {
		// The request and response go straight to SessionUtil and SecurityUtils; the request
		// parameter itself is not read here.
		s_log.debug("Invoking SecurityController.logout()");
		SecurityUtils.disableCaching(response);
		SessionUtil.logout(true);
	}
	
	/**
	 * Changes the password of the logged in user.
	 */
	@RequestMapping(value = "/changePassword", method = RequestMethod.POST)
	@ResponseBody
	public void changePassword(HttpServletRequest request, HttpServletResponse response, @RequestBody PasswordDto passwordDto) throws DirectoryException {
	  // The old password is verified before anything is written, so a wrong old password leaves
	  // the stored password unchanged.
	  s_log.debug("Invoking SecurityController.changePassword()");

	  // Check credentials of the current user.
	  UserPrincipalImpl currentUser = RequestContext.getAuthenticatedPrincipal();
	  InternalAuthContext internalAuthContext = jaasAuthenticator.authenticate(currentUser.getName(), passwordDto.getOldPassword());
	  // A null context means the name and old-password pair did not authenticate; throwing here
	  // skips setPassword and the session renewal.
	  if (null == internalAuthContext) {
	    throw new IllegalArgumentException("The credentials supplied were invalid.");
	  } 	    
	  
	  // Reached only after the re-authentication above has succeeded.
	  userDirectory.setPassword(currentUser, passwordDto.getNewPassword());
	  // Runs after the new password is stored; SessionUtil decides from the request whether a new
	  // session is issued.
	  SessionUtil.renewSessionIfNeeded(request);
	}

  /**
   * Returns successfully if the current session is valid, returns UNAUTHORIZED (401) if the session
   * has expired etc.
   */
  @RequestMapping(value = "/checkSession", method = RequestMethod.GET)
  @ResponseBody
  public void checkSession(HttpServletRequest request) {
  }

  /**
   * Both invalidation endpoints funnel through here, and any SQLException from the manager
   * propagates to the caller.
   */
  private void doInvalidateUserSessions(Guid userGuid) throws SQLException {
    persistentSessionManager.invalidateAllSessions(userGuid);
  }

  /**
   * Wraps the count in a single-entry map so the response body carries a named value; for example,
   * a count of 3 yields {numberOfPersistentSessions=3}.
   */
  private Map<String, Integer> getNumberOfPersistedSessions(Guid userGuid) throws SQLException {
    Map<String, Integer> map = new HashMap<String, Integer>();
    int numberOfPersistentSessions = persistentSessionManager.getNumberOfPersistentSessions(userGuid);
    map.put("numberOfPersistentSessions", numberOfPersistentSessions);
    s_log.debug("Persistent user sessions for user with GUID '" + userGuid + "' is " + numberOfPersistentSessions);
    return map;
  }
}
