/*
 * Decides whether an already authenticated user is admitted, returning the possibly modified
 * InternalAuthContext to admit or null to deny. filter first normalizes the domain name, then can
 * pass a public SecurityContext copy through a chained filter and copy its changes back, and then
 * checks the User Directory. In block mode only an existing, enabled, unlocked principal is
 * admitted. In auto-create mode a missing principal is created, and an existing one has its
 * display name and email synchronized. The mode, the mappings and the chained filter are fixed at
 * construction, while the User Directory is fetched from the application context on each call.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ldap.DomainNameMapping;
import com.tortenex.server.ldap.DomainNameMappings;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.ServiceProviderType;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.userdir.UserDirectoryOperation;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.userdir.ldap.LdapProvider;
import com.tortenex.server.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Implements a post-authentication filter which is used to determine if
 * an authenticated principal should be allowed to gain access or not.
 * <p>
 * In block mode, a user is allowed access only if the principal is already
 * registered in the User Directory. In auto-create mode, a principal that is
 * not yet registered is created in the User Directory.
 * <p>
 * Authentication domain names are mapped to corresponding User Directory
 * domain names when domain name mappings are configured.
 *
 */
public class PostAuthenticationFilterImpl {
	
	/**
	 * If a post-authentication filter chained to PostAuthenticationFilterImpl
	 * is configured, and this filter needs to be temporarily disabled
	 * in a given AuthenticationContext, set this attribute to <tt>Boolean.FALSE</tt>.
	 */
	public static final String CHAINING_ENABLED_ATTRIBUTE = "com.tortenex.server.security.PostAuthenticationFilter.chaining.enabled";
	
	public static final String AUTO_CREATE_MODE = "autocreate";
	public static final String BLOCK_MODE = "block";
	
	private static final Logger s_log = LogManager.getLogger(PostAuthenticationFilterImpl.class.getName());
	
	/**
	 * Chosen once in the constructor; selects admitAndCreate over admitIfExisting in filter.
	 */
	private final boolean m_autoRegister;
	/**
	 * Maps authentication domain to User Directory domain; null when no mappings were configured,
	 * which filterDomains checks before the lookup.
	 */
	private final Map<String, String> m_domainNameMappings;
	private final PostAuthenticationFilter m_chainedFilter;
	
	
	/**
	 * Creates a PostAuthenticationFilterImpl with the given <tt>config</tt>
	 * and <tt>domainNameMappings</tt>.
	 */
	public PostAuthenticationFilterImpl(String config, DomainNameMappings domainNameMappings, UserDirectoryImpl userDirectory, PostAuthenticationFilter chainedFilter) throws ServerInitializationException {
		// Any other value, including block, selects block mode; for example " AutoCreate " trims
		// to AutoCreate and enables auto-create.
		m_autoRegister = AUTO_CREATE_MODE.equalsIgnoreCase(StringUtil.trim(config));
		s_log.debug("Initializing Post-Authentication Filter in " + (m_autoRegister ? "auto-create" : "block") + " mode");
		if (domainNameMappings != null) {
			m_domainNameMappings = new HashMap<String, String>();
			for (DomainNameMapping mapping : domainNameMappings.getMappings()) {
				// Keys are later matched exactly and case-sensitively. If two mappings share an
				// authentication domain, the later one overwrites the earlier.
				m_domainNameMappings.put(mapping.getAuthenticationDomain(), mapping.getUserDirectoryDomain());
			}
			s_log.debug("Domain name mappings configured: " + m_domainNameMappings);
		}
		else {
			m_domainNameMappings = null;
			s_log.debug("No domain name mappings configured");
		}
		if (m_autoRegister) {
			// Auto-create writes users, so construction fails unless the directory reports
			// WRITE_USERS support for ServiceProviderType.ALL.
			if (!userDirectory.isOperationSupported(UserDirectoryOperation.WRITE_USERS, ServiceProviderType.ALL)) {
				throw new ServerInitializationException("The auto-create mode requires a User Directory in database mode");
			}
		}
		m_chainedFilter = chainedFilter;
	}
	
	
	/**
	 * Returns null to deny access. Otherwise it returns the same context object, whose username,
	 * domain, display name and email may have been changed.
	 */
	public InternalAuthContext filter(InternalAuthContext internalAuthContext, AuthenticationContext authContext) {
		s_log.trace("Post-authentication filtering security context for principal '" + internalAuthContext + "'");
		
		// Contexts flagged to skip are admitted unchanged, with no domain mapping, chaining or
		// directory lookup.
		if (internalAuthContext.skipPostAuthenticationFilter()) {
			s_log.trace("Post-authentication filtering disabled for this InternalAuthContext");
			return internalAuthContext;
		}
		
		UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory");
		
		// Runs before chaining, so the chained filter and the directory lookup both see the mapped
		// domain; an empty domain, for example, arrives as TORTENEX.
		filterDomains(internalAuthContext, userDirectory);
		
		// System domains never reach the chained filter. An empty domain has already become
		// TORTENEX at this point, so it is not treated as a system domain.
		if (m_chainedFilter != null && isChainingEnabled(authContext) && !isSystemDomain(internalAuthContext.getDomainName())) {
			s_log.trace("Invoking chained PostAuthenticationFilter");
			// The chained filter sees only a public SecurityContext built from four fields, not
			// the internal context.
			SecurityContext publicSecurityContext = new SecurityContext(internalAuthContext.getUsername(), internalAuthContext.getDomainName(), internalAuthContext.getDisplayName(), internalAuthContext.getEmailAddress());
			publicSecurityContext = m_chainedFilter.filter(publicSecurityContext, authContext);
			// A null result from the chained filter denies access before any User Directory check
			// runs.
			if (publicSecurityContext == null) {
				s_log.debug("Chained PostAuthenticationFilter blocked authentication");
				return null;
			}
			// All four fields are copied back, so the chained filter may rename the user or move
			// them to another domain, and the directory check then uses the new values.
			internalAuthContext.setUsername(publicSecurityContext.getUsername());
			internalAuthContext.setDomainName(publicSecurityContext.getDomainName());
			internalAuthContext.setDisplayName(publicSecurityContext.getDisplayName());
			internalAuthContext.setEmailAddress(publicSecurityContext.getEmailAddress());
			internalAuthContext.setPublicSecurityContext(publicSecurityContext);
		}
		
		if (m_autoRegister) {
			return admitAndCreate(internalAuthContext);
		}
		
		return admitIfExisting(internalAuthContext);
	}
	
	private boolean isChainingEnabled(AuthenticationContext authContext) {
		Object enabledAttributeValue = authContext.getAttribute(CHAINING_ENABLED_ATTRIBUTE);
		// Only a Boolean attribute can disable chaining. A missing attribute, or a value of
		// another type such as the string "false", leaves it enabled.
		if (enabledAttributeValue != null && enabledAttributeValue instanceof Boolean) {
			return (Boolean) enabledAttributeValue;
		}
		return true;
	}
	
	/**
	 * The first matching rule wins. Empty becomes TORTENEX, system domains are kept, and
	 * collapsing sends every other domain to TORTENEX, so the mappings are ignored while
	 * collapsing. Next comes an explicit mapping, then LDAP canonicalization. Otherwise the domain
	 * is left unchanged.
	 */
	private void filterDomains(InternalAuthContext internalAuthContext, UserDirectoryImpl userDirectory) {
		
		// Example with mappings {SALES=EMEA}, outside LDAP mode and without collapsing: SALES
		// becomes EMEA, sales stays sales because the lookup is case-sensitive, and anonymous is
		// kept as a system domain.
		String domainName = internalAuthContext.getDomainName();
		if (StringUtil.isEmpty(domainName)) {
			s_log.debug("No domain name provided, using TORTENEX");
			internalAuthContext.setDomainName("TORTENEX");
		}
		else if (isSystemDomain(domainName)) {
			s_log.trace("System domain name provided");
		}
		else if (userDirectory.isCollapsingDomains()) {
			s_log.debug("Collapsing domain " + domainName + " into " + "TORTENEX");
			internalAuthContext.setDomainName("TORTENEX");
		}
		else if (m_domainNameMappings != null && m_domainNameMappings.containsKey(domainName)) {
			String userDirectoryDomain = m_domainNameMappings.get(domainName);
			s_log.debug("Mapping authentication domain " + domainName + " to User Directory domain " + userDirectoryDomain);
			internalAuthContext.setDomainName(userDirectoryDomain);
		}
		else if (userDirectory.getMode() == UserDirectoryMode.LDAP) {
			LdapProvider ldapProvider = userDirectory.getLdapProvider();
			// Reached only in LDAP mode for a domain with no explicit mapping; the canonical form
			// replaces the authenticated domain name.
			String canonicalDomainName = LdapDomainName.canonicalizeDomainName(domainName, ldapProvider);
			internalAuthContext.setDomainName(canonicalDomainName);
		}
	}
	
	private InternalAuthContext admitAndCreate(InternalAuthContext internalAuthContext) {
		s_log.trace("Post-authentication filtering in auto-create mode");
		UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory");
		String username = internalAuthContext.getUsername();
		String domainName = internalAuthContext.getDomainName();
		UserPrincipalImpl principal = null;
		try {
			if (s_log.isTraceEnabled()) {
				s_log.trace("Looking up the authenticated user principal '" + internalAuthContext + "' in the User Directory");
			}
			// A lookup error denies access. Creation is attempted only after a lookup that
			// succeeds and finds nothing.
			principal = userDirectory.getUserPrincipal(username, domainName);
		}
		catch (DirectoryException e) {
			s_log.error("Error looking up user principal '" + internalAuthContext + "' in the User Directory", e);
			return null;
		}
		if (principal == null) {
			try {
				s_log.info("Creating user principal '" + internalAuthContext + "' in the User Directory");
				String displayName = internalAuthContext.getDisplayName();
				// An empty or null display name falls back to the username; for example, user u1
				// with no display name is created with display name u1.
				if (StringUtil.isEmpty(displayName)) {
					displayName = username;
				}
				String emailAddress = internalAuthContext.getEmailAddress();
				// A newly created principal is admitted at once, without the enabled and locked
				// checks applied to existing principals.
				userDirectory.createUserPrincipal(username, domainName, null, displayName, emailAddress);
				return internalAuthContext;
			}
			catch (DirectoryException e) {
				s_log.error("Error creating user principal '" + internalAuthContext + "' in the User Directory", e);
				return null;
			}
		}
		else {
			// An existing principal is denied when disabled or locked, checked in that order,
			// before any attribute update.
			if (!principal.isEnabled()) {
				s_log.info("Denying access, the user principal '" + internalAuthContext + "' is currently not enabled");
				return null;
			}
			if (principal.isLocked()) {
				s_log.info("Denying access, the user principal '" + internalAuthContext + "' is currently locked");
				return null;
			}
			
			String displayName = internalAuthContext.getDisplayName();
			String email = internalAuthContext.getEmailAddress();
			// Attributes are synchronized only when authentication supplied a non-null value that
			// differs, so a null display name or email never clears the stored one.
			if (displayName != null && !displayName.equals(principal.getDisplayName())) {
				try {
					userDirectory.setDisplayName(principal, displayName);
				}
				catch (DirectoryException e) {
					// Update failures are logged as warnings and do not deny access.
					s_log.warn("Failed to update the display name", e);
				}
			}
			if (email != null && !email.equals(principal.getEmail())) {
				try {
					userDirectory.setEmailAddress(principal, email);
				}
				catch (DirectoryException e) {
					s_log.warn("Failed to update the email address", e);
				}
			}
			
			return internalAuthContext;
		}
	}
	
	/**
	 * Block mode denies on a lookup error, a missing principal, a disabled principal or a locked
	 * principal, and otherwise admits without creating or updating anything.
	 */
	private InternalAuthContext admitIfExisting(InternalAuthContext internalAuthContext) {
		s_log.trace("Post-authentication filtering in block mode");
		UserPrincipalImpl principal = null;
		try {
			if (s_log.isTraceEnabled()) {
				s_log.trace("Looking up the authenticated user principal '" + internalAuthContext + "' in the User Directory");
			}
			UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory");
			principal = userDirectory.getUserPrincipal(internalAuthContext.getUsername(), internalAuthContext.getDomainName());
		}
		catch (DirectoryException e) {
			s_log.error("Error looking up user principal '" + internalAuthContext + "' in the User Directory", e);
			return null;
		}
		if (principal == null) {
			s_log.info("Denying access, the user principal '" + internalAuthContext + "' cannot be found in the User Directory");
			return null;
		}
		
		if (!principal.isEnabled()) {
			s_log.info("Denying access, the user principal '" + internalAuthContext + "' is currently not enabled");
			return null;
		}
		if (principal.isLocked()) {
			s_log.info("Denying access, the user principal '" + internalAuthContext + "' is currently locked");
			return null;
		}
		
		return internalAuthContext;
	}
	
	private static boolean isSystemDomain(String domainName) {
		// The comparison ignores case, so anonymous and Anonymous are both system domains.
		// filterDomains keeps such a domain as is, and filter keeps it away from the chained
		// filter.
		return "SPOTFIRESYSTEM".equalsIgnoreCase(domainName) || "ANONYMOUS".equalsIgnoreCase(domainName);
	}
	
}
