/*
 * Exposes the user directory as a JAX-WS endpoint. Each operation checks its arguments, turns
 * public name or id types into directory principals, delegates to a UserDirectoryImpl and converts
 * the results back through ConversionUtil. Modifying operations first call
 * checkAdministratorPrivileges, which reads the authenticated principal from RequestContext and
 * asks the RoleManager taken from the same directory; read operations skip that check. Names are
 * resolved through getUser, getGroup or getPrincipal, whose required flag chooses between a
 * NO_SUCH_PRINCIPAL fault and a null that the caller skips. Every public method ends with the same
 * two catch blocks, which pass DirectoryException and RuntimeException to handleException to be
 * mapped onto a UserDirectoryFault.
 */
package com.tortenex.ws.pub;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.CircularMembershipDirectoryException;
import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.NoSuchPrincipalDirectoryException;
import com.tortenex.server.userdir.PrincipalAlreadyExistsDirectoryException;
import com.tortenex.server.userdir.PrincipalProperty;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UnsupportedOperationDirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jws.WebService;

import org.apache.logging.log4j.Logger;

/**
 * Web service implementation that lets clients query the User Directory and administrators modify it.
 */
@WebService(
	endpointInterface = "com.tortenex.ws.pub.UserDirectoryService",
	targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/userdir.xsd",
	serviceName = "UserDirectoryService",
	portName = "UserDirectoryServicePort")
public class UserDirectoryServiceImpl implements UserDirectoryService {

	// -- Private fields and constants --

	private static final Logger s_log = LogManager.getLogger(UserDirectoryServiceImpl.class.getName());

	private static final String EMAIL_PATTERN = "[^@]+@[^@]+";
	/**
	 * Compiled once and shared by every validateEmail call; matcher(...).matches() is used there,
	 * so the pattern has to cover the whole string rather than just a part of it.
	 */
	private static final Pattern COMPILED_EMAIL_PATTERN = Pattern.compile(EMAIL_PATTERN);

	/**
	 * Target of every operation; set once in the constructor and never replaced.
	 */
	private final UserDirectoryImpl m_userDirectory;
	private final RoleManager m_roleManager;

	// -- Constructors --

	/**
	 * Create a UserDirectoryService implementation that forwards its requests towards the provided
	 * {@link UserDirectoryImpl}. Modifying operations are only allowed if the authenticated user is
	 * evaluated as an administrator by the user directory's {@link RoleManager}.
	 *
	 * @param userDirectory the user directory implementation to delegate operations to
	 */
	public UserDirectoryServiceImpl(UserDirectoryImpl userDirectory) {
		m_userDirectory = userDirectory;
		// The role manager is read once here, so if getRoleManager later returned a different
		// object, this instance would keep using the first one; a null userDirectory fails on this
		// line with a NullPointerException.
		m_roleManager = userDirectory.getRoleManager();
	}

	// -- Methods --

	@Override
	public UserPrincipal getUserByName(UserName userName) throws UserDirectoryServiceException {
		// The name is validated before the lookup, so a malformed or whitespace-padded name is
		// rejected with INVALID_ARGUMENT without touching the directory. There is no null check on
		// the lookup result; whatever the directory returns goes straight to ConversionUtil.
		try {
			validateArgumentNotNull("userName", userName);
			validatePrincipalName(userName);
			
			UserPrincipalImpl principal = m_userDirectory.getUserPrincipal(userName.getName(), userName.getDomainName());
			return ConversionUtil.toPublicFormat(principal);

		} catch (DirectoryException e) {
			// handleException returns the exception instead of throwing it, so the throw stays
			// here and the compiler can see that this branch never falls through to a missing
			// return value.
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Group counterpart of getUserByName, with the same validation order and the same direct
	 * hand-off of the lookup result to ConversionUtil.
	 */
	@Override
	public GroupPrincipal getGroupByName(GroupName groupName) throws UserDirectoryServiceException {
		try {
			validateArgumentNotNull("groupName", groupName);
			validatePrincipalName(groupName);
			
			GroupPrincipalImpl principal = m_userDirectory.getGroupPrincipal(groupName.getName(), groupName.getDomainName());
			return ConversionUtil.toPublicFormat(principal);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * validateArgumentValidGuid rejects null and any value whose string form the server-side Guid
	 * class does not accept, and it runs before ConversionUtil.convert is applied to the id.
	 */
	@Override
	public UserPrincipal getUserById(Guid id) throws UserDirectoryServiceException {
		try {
			validateArgumentValidGuid("id", id);
			
			UserPrincipalImpl principal = m_userDirectory.getUserPrincipal(ConversionUtil.convert(id));
			return ConversionUtil.toPublicFormat(principal);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Group counterpart of getUserById, with the same id checks.
	 */
	@Override
	public GroupPrincipal getGroupById(Guid id) throws UserDirectoryServiceException {
		try {
			validateArgumentValidGuid("id", id);
			
			GroupPrincipalImpl principal = m_userDirectory.getGroupPrincipal(ConversionUtil.convert(id));
			return ConversionUtil.toPublicFormat(principal);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Only null and empty search expressions are rejected. The expression and maxResults are
	 * passed on as given, so any range check on maxResults is left to the directory. The search
	 * runs on PrincipalProperty.NAME.
	 */
	@Override
	public List<UserPrincipal> searchUsers(String searchExpression, int maxResults) throws UserDirectoryServiceException {
		try {
			validateArgumentNotNullOrEmptyString("searchExpression", searchExpression);

			List<UserPrincipalImpl> principals = m_userDirectory.getUserPrincipals(PrincipalProperty.NAME, searchExpression, maxResults, false);
			return ConversionUtil.usersToPublicFormat(principals);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Unlike searchUsers, this names no property or flag and hands only the expression and
	 * maxResults to getGroupPrincipals.
	 */
	@Override
	public List<GroupPrincipal> searchGroups(String searchExpression, int maxResults) throws UserDirectoryServiceException {
		try {
			validateArgumentNotNullOrEmptyString("searchExpression", searchExpression);

			List<GroupPrincipalImpl> principals = m_userDirectory.getGroupPrincipals(searchExpression, maxResults);
			return ConversionUtil.groupsToPublicFormat(principals);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * The privilege check runs before any argument check, so a caller without administrator rights
	 * gets UNAUTHORIZED even when its arguments are also invalid. Here the domain name is
	 * mandatory, unlike in principal names, while email and password may be null because their
	 * validators accept null.
	 */
	@Override
	public UserPrincipal createUser(String username, String domainName, String displayName, String email, String password)
			throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();
			
			validateName(username);
			validateDomainName(domainName);
			validateDisplayName(displayName);
			validateEmail(email);
			validatePassword(password);
			
			UserPrincipalImpl user = m_userDirectory.createUserPrincipal(username, domainName, password, displayName, email);
			return ConversionUtil.toPublicFormat(user);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Groups are created without a domain argument; the name and display name are mandatory and
	 * the email is optional.
	 */
	@Override
	public GroupPrincipal createGroup(String groupname, String displayName, String email) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();
			
			validateName(groupname);
			validateDisplayName(displayName);
			validateEmail(email);
			
			GroupPrincipalImpl group = m_userDirectory.createGroupPrincipal(groupname, displayName, email);
			return ConversionUtil.toPublicFormat(group);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * The user must exist: getUser with required set raises NO_SUCH_PRINCIPAL before setPassword
	 * is reached. A null password passes validatePassword and is handed on unchanged.
	 */
	@Override
	public void setPassword(UserName userName, String password) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();
			
			validateArgumentNotNull("userName", userName);
			validatePrincipalName(userName);
			validatePassword(password);
			
			UserPrincipalImpl user = getUser(userName, true);
			m_userDirectory.setPassword(user, password);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * The admin check comes before the empty-list shortcut, so a non-administrator is refused even
	 * when there is nothing to remove.
	 */
	@Override
	public void removePrincipals(List<PrincipalName> principalNames) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();

			if (principalNames == null || principalNames.isEmpty()) {
				s_log.debug("No principals to remove given - returning.");
				return;
			}

			// All names are validated in a first pass, so one bad entry aborts the whole request
			// before any lookup. validatePrincipalName also rejects null elements, since null is
			// neither a GroupName nor a UserName.
			for (final PrincipalName principalName : principalNames) {
				validatePrincipalName(principalName);
			}

			final List<TortenexPrincipalImpl> principals = new ArrayList<>();
			for (final PrincipalName principalName : principalNames) {
				// Lookups use required=false, so names that match no principal are logged and
				// dropped rather than failing the request; if none match, an empty list still goes
				// to removePrincipals.
				TortenexPrincipalImpl principal = getPrincipal(principalName, false);
				if (principal == null) {
					s_log.debug("No such principal found: " + principalName);
					continue;
				}
				principals.add(principal);
			}
			m_userDirectory.removePrincipals(principals);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Both the current name and the new one pass validateName, and the principal being renamed
	 * must exist.
	 */
	@Override
	public void setName(PrincipalName principalName, String name) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();

			validateArgumentNotNull("principalName", principalName);
			validatePrincipalName(principalName);
			validateName(name);

			TortenexPrincipalImpl principal = getPrincipal(principalName, true);
			m_userDirectory.renamePrincipal(principal, name);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Read operation with no admin check; a missing group yields NO_SUCH_PRINCIPAL from getGroup
	 * rather than an empty list.
	 */
	@Override
	public List<TortenexPrincipal> getMembers(GroupName groupName) throws UserDirectoryServiceException {
		try {
			validateArgumentNotNull("groupName", groupName);
			validatePrincipalName(groupName);

			GroupPrincipalImpl group = getGroup(groupName, true);
			List<? extends TortenexPrincipalImpl> principals = m_userDirectory.getMembers(group);
			return ConversionUtil.toPublicFormat(principals);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Both the group and the candidate member must exist; if either is missing, the call raises
	 * NO_SUCH_PRINCIPAL instead of returning false.
	 */
	@Override
	public boolean isMember(GroupName groupName, PrincipalName principalName) throws UserDirectoryServiceException {
		try {
			validateArgumentNotNull("groupName", groupName);
			validatePrincipalName(groupName);
			validateArgumentNotNull("principalName", principalName);
			validatePrincipalName(principalName);

			GroupPrincipalImpl group = getGroup(groupName, true);
			TortenexPrincipalImpl principal = getPrincipal(principalName, true);
			return m_userDirectory.isMember(group, principal);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Asks the directory's getGroups for the principal, whereas getAllGroups below calls
	 * getGroupsRecursive with the same checks.
	 */
	@Override
	public List<GroupPrincipal> getImmediateGroups(PrincipalName principalName) throws UserDirectoryServiceException {
		try {
			validateArgumentNotNull("principalName", principalName);
			validatePrincipalName(principalName);

			TortenexPrincipalImpl principal = getPrincipal(principalName, true);
			List<GroupPrincipalImpl> groups = m_userDirectory.getGroups(principal);
			return ConversionUtil.groupsToPublicFormat(groups);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Same checks as getImmediateGroups; only the directory call differs.
	 */
	@Override
	public List<GroupPrincipal> getAllGroups(PrincipalName principalName) throws UserDirectoryServiceException {
		try {
			validateArgumentNotNull("principalName", principalName);
			validatePrincipalName(principalName);

			TortenexPrincipalImpl principal = getPrincipal(principalName, true);
			List<GroupPrincipalImpl> groups = m_userDirectory.getGroupsRecursive(principal);
			return ConversionUtil.groupsToPublicFormat(groups);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * A null or empty member list ends the call after the group name is validated but before the
	 * group is looked up, so a missing group is not reported in that case.
	 */
	@Override
	public void addMembers(GroupName groupName, List<PrincipalName> memberNames) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();

			validateArgumentNotNull("groupName", groupName);
			validatePrincipalName(groupName);
			if (memberNames == null || memberNames.isEmpty()) {
				s_log.debug("No members to add given - returning.");
				return;
			}

			GroupPrincipalImpl group = getGroup(groupName, true);
			List<TortenexPrincipalImpl> principals = new ArrayList<>();
			// Each member is validated and looked up with required=true in the same pass, so the
			// first unknown or invalid name aborts the request before addMembers runs and no
			// member is added.
			for (PrincipalName memberName : memberNames) {
				validatePrincipalName(memberName);
				principals.add(getPrincipal(memberName, true));
			}

			try {
				m_userDirectory.addMembers(group, principals);
			} catch (NoSuchPrincipalDirectoryException e) {
				// The group and all principals were just looked up, so a missing principal is an internal error
				throw new UserDirectoryServiceException(UserDirectoryFault.INTERNAL_ERROR);
			}
			
		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Mirrors addMembers, except that unknown members are logged and skipped instead of failing
	 * the request; the group itself must still exist.
	 */
	@Override
	public void removeMembers(GroupName groupName, List<PrincipalName> memberNames) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();

			validateArgumentNotNull("groupName", groupName);
			validatePrincipalName(groupName);
			if (memberNames == null || memberNames.isEmpty()) {
				s_log.debug("No members to remove given - returning.");
				return;
			}

			GroupPrincipalImpl group = getGroup(groupName, true);
			final List<TortenexPrincipalImpl> principals = new ArrayList<>();
			for (PrincipalName memberName : memberNames) {
				validatePrincipalName(memberName);
				TortenexPrincipalImpl principal = getPrincipal(memberName, false);
				if(principal == null) {
					s_log.debug("No such principal found: " + memberName);
					continue;
				}
				principals.add(principal);
			}

			m_userDirectory.removeMembers(group, principals);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}		
	}

	/**
	 * Unlike addMembers and removeMembers, a null list does not return early: principals stays
	 * empty and that empty list is still handed to setMembers. Every listed member must exist.
	 */
	@Override
	public void setMembers(GroupName groupName, List<PrincipalName> memberNames) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();
			
			validateArgumentNotNull("groupName", groupName);
			validatePrincipalName(groupName);

			GroupPrincipalImpl group = getGroup(groupName, true);
			List<TortenexPrincipalImpl> principals = new ArrayList<>();
			if (memberNames != null) {
				for (PrincipalName memberName : memberNames) {
					validatePrincipalName(memberName);
					principals.add(getPrincipal(memberName, true));
				}
			}
			m_userDirectory.setMembers(group, principals);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * validateDisplayName rejects null and empty values, so the display name cannot be cleared
	 * through this call.
	 */
	@Override
	public void setDisplayName(PrincipalName principalName, String displayName) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();
			
			validateArgumentNotNull("principalName", principalName);
			validatePrincipalName(principalName);
			
			validateDisplayName(displayName);
			
			TortenexPrincipalImpl principal = getPrincipal(principalName, true);
			m_userDirectory.setDisplayName(principal, displayName);
			
		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * validateEmail accepts null, so a null email passes validation and goes to setEmailAddress
	 * unchanged.
	 */
	@Override
	public void setEmail(PrincipalName principalName, String email) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();
			
			validateArgumentNotNull("principalName", principalName);
			validatePrincipalName(principalName);

			validateEmail(email);
			
			TortenexPrincipalImpl principal = getPrincipal(principalName, true);
			m_userDirectory.setEmailAddress(principal, email);
			
		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * The user must exist; the flag is passed to enableUserPrincipal as given.
	 */
	@Override
	public void setUserEnabled(UserName userName, boolean enabled) throws UserDirectoryServiceException {
		try {
			checkAdministratorPrivileges();
			
			validateArgumentNotNull("userName", userName);
			validatePrincipalName(userName);
			
			UserPrincipalImpl user = getUser(userName, true);
			m_userDirectory.enableUserPrincipal(user, enabled);

		} catch (DirectoryException e) {
			throw handleException(e);
		} catch (RuntimeException e) {
			throw handleException(e);
		}
	}

	/**
	 * Verifies that the authenticated user has administrators privileges to modify
	 * the user directory. The method throws a {@link UserDirectoryServiceException}
	 * if the method is called in a context that
	 * <ul>
	 * <li>has no authenticated {@link UserPrincipal}</li>
	 * <li>where the {@link RoleManager} evaluates that the authenticated user has
	 * insufficient privileges.</li>
	 * </ul>
	 *
	 * @throws UserDirectoryServiceException if there are no authenticated user
	 *                                       principal or the authenticated user
	 *                                       have insufficient privileges to modify
	 *                                       the user directory
	 */
	private void checkAdministratorPrivileges() throws UserDirectoryServiceException {
		// A missing principal means the request reached this service without authentication. It is
		// logged as an error and reported as UNAUTHORIZED, the same fault as the non-administrator
		// case, so callers cannot tell the two apart.
		UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
		if(user == null) {
			s_log.error("No authenticated principal found. This service should require authentication.");
			throw new UserDirectoryServiceException(UserDirectoryFault.UNAUTHORIZED);
		}
		
		boolean administrator = m_roleManager.isAdministrator(user);
		if (!administrator) {
			s_log.warn("User principal " + user + " does not have sufficient " +
				"administrator privileges to modify the user directory.");
			throw new UserDirectoryServiceException(UserDirectoryFault.UNAUTHORIZED);
		}
	}
	
	/**
	 * Used on request objects before their getters are called; the argument name goes into the
	 * fault message.
	 */
	private static void validateArgumentNotNull(String argumentName, Object value) throws UserDirectoryServiceException {
		if(value == null) {
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The " + argumentName + " argument cannot be null");
		}
	}
	
	private static void validateArgumentValidGuid(String argumentName, Guid value) throws UserDirectoryServiceException {
		validateArgumentNotNull(argumentName, value);
		// The public Guid type is checked through its string form against the server-side Guid
		// class. The null check above must come first, or toString would throw.
		if(!com.tortenex.server.util.Guid.isGuid(value.toString())) {
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The " + argumentName + " is an invalid GUID");
		}
	}
	
	private static void validateArgumentNotNullOrEmptyString(String argumentName, String value) throws UserDirectoryServiceException {
		if (StringUtil.isEmpty(value)) {
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The " + argumentName + " argument cannot be null or an empty string");
		}
	}
	
	private static void validatePrincipalName(PrincipalName principalName) throws UserDirectoryServiceException {
		// instanceof is false for null, so a null principal name also fails here with this
		// message. Passing this check is what lets getPrincipal cast any non-UserName to
		// GroupName.
		if(!(principalName instanceof GroupName) && !(principalName instanceof UserName)) {
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The principal must be either a  " + GroupName.class.getName() + " or a " + UserName.class.getName());
		}
		
		validateName(principalName.getName());
		// A null domain is allowed and skipped. A domain that is present must pass the same rules
		// as in createUser, so an empty string is rejected while null is not.
		if(principalName.getDomainName() != null) {
			validateDomainName(principalName.getDomainName());
		}
	}
	
	private static void validateDomainName(String domainName) throws UserDirectoryServiceException {
		if (StringUtil.isEmpty(domainName)) {
			s_log.debug("Invalid domain name: '" + domainName + "' (null)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The domain name must not be null or an empty string");
		}

		// Comparing with the trimmed copy catches only leading or trailing whitespace; inner
		// spaces are allowed, so "my domain" passes while " my domain" fails.
		if (!domainName.trim().equals(domainName)) {
			s_log.debug("Invalid domain name: '" + domainName + "' (whitespace)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The domain name must not start or end with whitespace");
		}

		if (domainName.length() > UserDirectoryImpl.MAXIMUM_DOMAIN_NAME_LENGTH) {
			s_log.debug("Invalid domain name: '" + domainName + "' (length)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The domain name must not be longer than 200 characters");
		}

		// The checks run in order and stop at the first failure, so a value breaking several rules
		// gets only the first message: " a@b" is reported for whitespace, not for @.
		if (domainName.contains("@")) {
			s_log.debug("Invalid domain name: '" + domainName + "' (contains @)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The domain name must not contain the @ character");
		}

		if (domainName.contains("\\")) {
			s_log.debug("Invalid domain name: '" + domainName + "' (contains \\)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The domain name must not contain the \\ character");
		}
	}
	
	/**
	 * Applied to user and group names, both in the create calls and inside every PrincipalName. It
	 * checks only emptiness, surrounding whitespace and length, so characters such as @ and \ that
	 * domain names forbid are accepted here.
	 */
	private static void validateName(String name) throws UserDirectoryServiceException {
		if (StringUtil.isEmpty(name)) {
			s_log.debug("Invalid name: '" + name + "' (null)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The name must not be null or an empty string");
		}

		if (!name.trim().equals(name)) {
			s_log.debug("Invalid name: '" + name + "' (whitespace)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The name must not start or end with whitespace");
		}

		if (name.length() > UserDirectoryImpl.MAXIMUM_PRINCIPAL_NAME_LENGTH) {
			s_log.debug("Invalid name: '" + name + "' (length)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The name must not be longer than 200 characters");
		}
	}
	
	/**
	 * Same three checks as validateName but against the display-name limit; unlike validateEmail
	 * and validatePassword, null is rejected.
	 */
	private static void validateDisplayName(String displayName) throws UserDirectoryServiceException {
		if (StringUtil.isEmpty(displayName)) {
			s_log.debug("Invalid display name: '" + displayName + "' (null)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The display name must not be null or an empty string");
		}

		if (!displayName.trim().equals(displayName)) {
			s_log.debug("Invalid display name: '" + displayName + "' (whitespace)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The display name must not start or end with whitespace");
		}

		if (displayName.length() > UserDirectoryImpl.MAXIMUM_DISPLAY_NAME_LENGTH) {
			s_log.debug("Invalid display name: '" + displayName + "' (length)");
			throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The display name must not be longer than 450 characters");
		}
	}
	
	private static void validateEmail(String email) throws UserDirectoryServiceException {
		// Null means no address and skips every check. An empty string is not null, passes the
		// trim and length checks and then fails the pattern as "Invalid email format".
		if (email != null) {
			if (!email.trim().equals(email)) {
				s_log.debug("Invalid e-mail: '" + email + "' (whitespace)");
				throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The email address must not start or end with whitespace");
			}

			if (email.length() > UserDirectoryImpl.MAXIMUM_EMAIL_LENGTH) {
				s_log.debug("Invalid e-mail: '" + email + "' (length)");
				throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The email address must not be longer than 450 characters");
			}

			if (!COMPILED_EMAIL_PATTERN.matcher(email).matches()) {
				s_log.debug("Invalid e-mail: '" + email + "' (format)");
				throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "Invalid email format");
			}
		}
	}

	private static void validatePassword(String password) throws UserDirectoryServiceException {
		if (password != null) {
			// Runs before the whitespace check, so an all-blank password such as "   " is reported
			// as empty rather than as padded, while "pw " passes this check and fails the next.
			// Unlike the other validators, these log lines omit the value.
			if (password.trim().length() == 0) {
				s_log.debug("Invalid password (empty)");
				throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The password must not be an empty string");
			}

			if (!password.trim().equals(password)) {
				s_log.debug("Invalid password (whitespace)");
				throw new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, "The password must not start or end with whitespace");
			}
		}
	}

	/**
	 * Return user with the name provided by <code>userName</code>.
	 * If the flag <code>required</code> is true, and no such user can be found, then an exeption will be
	 * thrown. If the flag is false, and no such user can be found, then <code>null</code> will be
	 * returned.
	 * @param userName userName (including domain) of user to find.
	 * @param required if no user can be found if this flag is true an UserDirectoryServiceException will be raised, if the flag is false, nothing will be done and null will be returned.
	 * @return a UserPrincipal impl for the found user, or null iff required is false and no such user could be found.
	 * @throws DirectoryException if access to the directory fails
	 * @throws UserDirectoryServiceException if required is true and no such user could be found
	 */
	private UserPrincipalImpl getUser(UserName userName, boolean required) throws DirectoryException, UserDirectoryServiceException {
		// A null domain is passed through, leaving domain handling to the directory.
		UserPrincipalImpl user = m_userDirectory.getUserPrincipal(userName.getName(), userName.getDomainName());
		if(user == null && required) {
			// The formatted name is used only for the log and the fault text; the fault also
			// carries userName.getType(), so the caller sees which kind of principal was missing.
			String formattedName = LdapDomainName.formatIgnoringInternalDomain(userName.getName(), userName.getDomainName());
			s_log.debug("No user with the name " + formattedName + " found");
			throw new UserDirectoryServiceException(UserDirectoryFault.NO_SUCH_PRINCIPAL, userName.getType(), formattedName);
		}
		return user;
	}

	/**
	 * Return group with the name provided by <code>groupName</code>.
	 * If the flag <code>required</code> is true, and no such group can be found, then an exeption will be
	 * thrown. If the flag is false, and no such group can be found, then <code>null</code> will be
	 * returned.
	 * @param groupName groupName (including domain) of group to find.
	 * @param required if no group can be found if this flag is true an UserDirectoryServiceException will be raised, if the flag is false, nothing will be done and null will be returned.
	 * @return a GroupPrincipal impl for the found group, or null iff required is false and no such group could be found.
	 * @throws DirectoryException if access to the directory fails
	 * @throws UserDirectoryServiceException if required is true and no such group could be found
	 */
	private GroupPrincipalImpl getGroup(GroupName groupName, boolean required) throws DirectoryException, UserDirectoryServiceException {
		GroupPrincipalImpl group = m_userDirectory.getGroupPrincipal(groupName.getName(), groupName.getDomainName());
		if(group == null && required) {
			// Same formatting as in getUser, with the group name's type in the fault.
			String formattedName = LdapDomainName.formatIgnoringInternalDomain(groupName.getName(), groupName.getDomainName());
			s_log.debug("No group with the name " + formattedName + " found");
			throw new UserDirectoryServiceException(UserDirectoryFault.NO_SUCH_PRINCIPAL, groupName.getType(), formattedName);
		}
		return group;
	}

	/**
	 * Return principal with group name or user name provided by <code>principalName</code>.
	 * If the flag <code>required</code> is true, and no such principal can be found, then an exeption will be
	 * thrown. If the flag is false, and no such principal can be found, then <code>null</code> will be
	 * returned.
	 * @param principalName group or username to find principal for.
	 * @param required if no principal can be found if this flag is true an UserDirectoryServiceException will be raised, if the flag is false, nothing will be done and null will be returned.
	 * @return a TortenexPrincipalImpl for the found user or group, or null iff required is false and no such principal could be found.
	 * @throws DirectoryException if access to the directory fails
	 * @throws UserDirectoryServiceException if required is true and no such principal could be found
	 */	
	private TortenexPrincipalImpl getPrincipal(PrincipalName principalName, boolean required) throws DirectoryException, UserDirectoryServiceException {
		// Assumes validatePrincipalName has already run, as it does in every caller here. For any
		// other PrincipalName subtype the cast would throw ClassCastException, which the callers'
		// RuntimeException handler reports as INTERNAL_ERROR.
		if(principalName instanceof UserName) {
			return getUser((UserName) principalName, required);
		}
		return getGroup((GroupName) principalName, required);
	}
	
	private static UserDirectoryServiceException handleException(RuntimeException e) {
		// The exception is logged with its stack trace, but the client gets only an INTERNAL_ERROR
		// fault with no detail.
		s_log.error("A runtime exception occurred.", e);
		return new UserDirectoryServiceException(UserDirectoryFault.INTERNAL_ERROR);
	}

	private static UserDirectoryServiceException handleException(DirectoryException e) {
		// Branches are tested in order with instanceof, so a subclass of a listed type takes the
		// first matching branch, and anything unlisted falls to the final INTERNAL_ERROR branch.
		if (e instanceof UnsupportedOperationDirectoryException) {
			s_log.warn("The User Directory does not support this operation with its current configuration", e);
			return new UserDirectoryServiceException(UserDirectoryFault.UNSUPPORTED_OPERATION);

		} else if (e instanceof NoSuchPrincipalDirectoryException) {
			TortenexPrincipalImpl principal = ((NoSuchPrincipalDirectoryException)e).getPrincipal();
			String type;
			// Any principal that is not a UserPrincipalImpl is reported as "group".
			if(principal instanceof UserPrincipalImpl) {
				type = "user";
			} else {
				type = "group";
			}
			UserDirectoryServiceException ude = new UserDirectoryServiceException(UserDirectoryFault.NO_SUCH_PRINCIPAL, type,
					LdapDomainName.formatIgnoringInternalDomain(principal.getName(), principal.getDomainName()));
			s_log.debug(ude.getMessage(), e);
			return ude;

		} else if (e instanceof PrincipalAlreadyExistsDirectoryException) {
			TortenexPrincipalImpl principal = ((PrincipalAlreadyExistsDirectoryException)e).getPrincipal();
			String type;
			if(principal instanceof UserPrincipalImpl) {
				type = "user";
			} else {
				type = "group";
			}
			UserDirectoryServiceException ude = new UserDirectoryServiceException(UserDirectoryFault.PRINCIPAL_ALREADY_EXISTS, type,
					LdapDomainName.formatIgnoringInternalDomain(principal.getName(), principal.getDomainName()));
			s_log.debug(ude.getMessage(), e);
			return ude;

		} else if (e instanceof CircularMembershipDirectoryException) {
			// Reported as INVALID_ARGUMENT with both names formatted. For a member group A and
			// parent group B, the text reads "Group A cannot be a member of group B, since that
			// would create a circular membership graph".
			TortenexPrincipalImpl member = ((CircularMembershipDirectoryException)e).getMemberGroup();
			TortenexPrincipalImpl group = ((CircularMembershipDirectoryException)e).getParentGroup();
			String memberName = LdapDomainName.formatIgnoringInternalDomain(member.getName(), member.getDomainName());
			String groupName = LdapDomainName.formatIgnoringInternalDomain(group.getName(), group.getDomainName());
			
			UserDirectoryServiceException ude = new UserDirectoryServiceException(UserDirectoryFault.INVALID_ARGUMENT, 
					String.format("Group %s cannot be a member of group %s, since that would create a circular membership graph",
									memberName, groupName));
			s_log.debug(ude.getMessage(), e);
			return ude;

		} else if (e instanceof ConnectionTimeoutDirectoryException) {
			// Logged only at debug level; this is the one branch that yields TRANSIENT_ERROR, with
			// a fixed message about a database timeout.
			s_log.debug("Connection timeout", e);
			return new UserDirectoryServiceException(UserDirectoryFault.TRANSIENT_ERROR, "Database connection timeout");
			
		} else {
			// All other directory failures are logged at warn with their cause and reported to the
			// client as INTERNAL_ERROR with no detail.
			s_log.warn("An error occured while processing request to the UserDirectoryService", e);
			return new UserDirectoryServiceException(UserDirectoryFault.INTERNAL_ERROR);
		}
	}
}
