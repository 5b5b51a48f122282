/*
 * Exposes a user and group directory as a SOAP web service, translating between wire-level
 * principal references and directory principals. Most operations follow the same path: validate
 * arguments, and for changes check administrator rights, then resolve references through
 * PrincipalHelper, call UserDirectoryImpl, convert results with ReferenceUtil, and map each
 * exception to a UserDirectoryWebServiceException fault key. Search operations keep their results
 * in the caller's HTTP session under a "SEARCH_RESULTS:" key, so clients search first, read pages
 * by id, and then discard. Imports read a previously uploaded attachment, and exports write a new
 * attachment owned by the caller.
 */
package com.tortenex.ws.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.JaasAuthenticator;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.security.SessionUtil;
import com.tortenex.server.userdir.CircularMembershipDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.ImportExportUtil;
import com.tortenex.server.userdir.InvalidPrimaryGroupDirectoryException;
import com.tortenex.server.userdir.LegacySearchExpressionConverter;
import com.tortenex.server.userdir.MissingMemberGroupsException;
import com.tortenex.server.userdir.MissingPasswordsException;
import com.tortenex.server.userdir.NoSuchPrincipalDirectoryException;
import com.tortenex.server.userdir.ParseException;
import com.tortenex.server.userdir.PrincipalAlreadyExistsDirectoryException;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.ServiceProviderType;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UnsupportedOperationDirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserDirectoryOperation;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;
import com.tortenex.ws.userdir.UserDirectoryWebServiceException.Keys;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.Logger;

@WebService(targetNamespace = "http://userdir.example/ws/2008/10/userdir.xsd")
@javax.jws.soap.SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class UserDirectoryService {
	/**
	 * Fully qualified class name, used only as the logger name.
	 */
	private static final String CLASS = UserDirectoryService.class.getName();

	private static Logger s_log = LogManager.getLogger(CLASS);

	/**
	 * Bits of the exportUsers flag. They can be combined, so 0x05 asks for STDF output with GUIDs
	 * but no password hashes and no name row.
	 */
	public static final int EXPORT_USERS_USE_STDF_BITMASK				= 0x01;
	public static final int EXPORT_USERS_INCLUDE_PASSWORD_HASHES_BITMASK= 0x02;
	public static final int EXPORT_USERS_INCLUDE_GUIDS_BITMASK			= 0x04;
	public static final int EXPORT_USERS_INCLUDE_NAME_ROW_BITMASK		= 0x08;

	/**
	 * Bits of the exportGroups flag. Their values differ from the user flags above from 0x02
	 * upward, so a client must not reuse a user export flag for groups.
	 */
	public static final int EXPORT_GROUPS_USE_STDF_BITMASK						= 0x01;
	public static final int EXPORT_GROUPS_INCLUDE_MEMBER_GROUPS_BITMASK			= 0x02;
	public static final int EXPORT_GROUPS_INCLUDE_MEMBER_USERS_BITMASK			= 0x04;
	public static final int EXPORT_GROUPS_INCLUDE_GUIDS_BITMASK					= 0x08;
	public static final int EXPORT_GROUPS_INCLUDE_NAME_ROW_BITMASK				= 0x10;

	/**
	 * Bits of the importUsers flag. Bit 0x01 is not defined for imports and is never tested, so
	 * flag 0x1A (0x10|0x08|0x02) means passwords, GUIDs and a name row.
	 */
	public static final int IMPORT_USERS_INCLUDE_PASSWORDS_BITMASK		= 0x02;
	public static final int IMPORT_USERS_UNHASHED_PASSWORDS_BITMASK		= 0x04;
	public static final int IMPORT_USERS_INCLUDE_GUIDS_BITMASK			= 0x08;
	public static final int IMPORT_USERS_HAS_NAME_ROW_BITMASK			= 0x10;

	/**
	 * Bits of the importGroups flag. As with users, 0x01 is not examined, so 0x06 imports both
	 * member groups and member users.
	 */
	public static final int IMPORT_GROUPS_INCLUDE_MEMBER_GROUPS_BITMASK	= 0x02;
	public static final int IMPORT_GROUPS_INCLUDE_MEMBER_USERS_BITMASK	= 0x04;
	public static final int IMPORT_GROUPS_INCLUDE_GUIDS_BITMASK			= 0x08;
	public static final int IMPORT_GROUPS_HAS_NAME_ROW_BITMASK			= 0x10;

	/**
	 * Backing directory that every lookup and modification is delegated to; the role manager and
	 * principal helper are both derived from it in the constructor.
	 */
	private final UserDirectoryImpl m_userDirectory;
	/**
	 * Obtained from the directory rather than injected, so administrator checks use the same role
	 * data as the directory itself.
	 */
	private final RoleManager m_roleManager;
	private final ConfigurationProperties m_configurationProperties;
	private final JaasAuthenticator m_jaasAuthenticator;
	/**
	 * Translates client references, ids and search expressions into directory principals; it wraps
	 * the same directory instance.
	 */
	private final PrincipalHelper m_principalHelper;
	private final AttachmentManager m_attachmentManager;
	/**
	 * Created here but driven by init and destroy. It is also handed to SearchResult at class
	 * level.
	 */
	private final SearchResultCleaner m_searchResultCleaner;

	/**
	 * Wires the collaborators. The principal helper and search result cleaner are built from what
	 * was passed in, so callers supply only the directory, configuration, JAAS authenticator and
	 * attachment manager.
	 */
	public UserDirectoryService(UserDirectoryImpl userDirectory, ConfigurationProperties configurationProperties,
			JaasAuthenticator jaasAuthenticator, AttachmentManager attachmentManager) {
		m_userDirectory = userDirectory;
		m_roleManager = userDirectory.getRoleManager();
		m_configurationProperties = configurationProperties;
		m_jaasAuthenticator = jaasAuthenticator;
		m_principalHelper = new PrincipalHelper(m_userDirectory);
		m_attachmentManager = attachmentManager;
		m_searchResultCleaner = new SearchResultCleaner();

		// The setter is static, so the cleaner is registered for the SearchResult type as a whole,
		// not for results made by this instance. It must be in place before any search stores a
		// result in a session.
		SearchResult.setSearchResultCleaner(m_searchResultCleaner);
	}

	/**
	 * Starts the search result cleaner. The hosting container is expected to call this after
	 * construction and before search traffic arrives.
	 */
	public void init() throws ServerInitializationException {
		m_searchResultCleaner.init();
	}

	/**
	 * Stops the search result cleaner; pairs with init at shutdown.
	 */
	public void destroy() {
		m_searchResultCleaner.destroy();
	}

	/**
	 * Drops a stored search from the session using the same key format that storeInSession writes
	 * and getSearchResults reads. Removing a key that is not there has no effect under the servlet
	 * session contract, so repeated discards are harmless.
	 */
	@WebMethod
	public void discardSearchResults(@WebParam(name = "searchId") Guid searchId) throws UserDirectoryWebServiceException {
		try {
			// getSession creates a session if none exists, so discarding with no prior search
			// still succeeds.
			getSession().removeAttribute("SEARCH_RESULTS:" + searchId.toString());
		} catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Resolves the user from the request's authenticated principal, not from a directory search.
	 * It takes that principal's guid and reuses getUserById for the lookup and fault mapping.
	 */
	@Deprecated
	@WebMethod
	public UserPrincipalRef getUser(@WebParam(name = "name")String name) throws UserDirectoryWebServiceException {

		try {
			// The principal comes from the per-request context filled in by the authentication
			// layer.
			UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
			Guid id = user.getGuid();

			return getUserById(id);

		}	catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Deprecated group lookup by name in a fixed domain. A null name becomes a null-argument
	 * fault, a directory failure becomes a mapped fault, and any other runtime failure becomes an
	 * internal error.
	 */
	@Deprecated
	@WebMethod
	public GroupPrincipalRef getGroup (@WebParam(name = "name")String name) throws UserDirectoryWebServiceException {
		try {
			if (name == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("name");
			}
			// The group is looked up only in the "TORTENEX" domain.
			GroupPrincipalImpl principal = m_userDirectory.getGroupPrincipal(name, "TORTENEX");
			return ReferenceUtil.toReference(principal);
		} catch (DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Looks up a user by name and domain. Both arguments are required, and name is checked first,
	 * so if both are null the fault names "name".
	 */
	@WebMethod
	public UserPrincipalRef getUserByName(@WebParam(name = "name")String name,
			@WebParam(name = "domainName") String domainName) throws UserDirectoryWebServiceException {
		try {
			if (name == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("name");
			}
			if (domainName == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("domainName");
			}
			UserPrincipalImpl principal = m_userDirectory.getUserPrincipal(name, domainName);
			return ReferenceUtil.toReference(principal);
		} catch (DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Group counterpart of getUserByName. The name and domain are validated in that order before
	 * the directory is queried.
	 */
	@WebMethod
	public GroupPrincipalRef getGroupByName (@WebParam(name = "name") String name, @WebParam(name = "domainName") String domainName)
															 throws UserDirectoryWebServiceException {
		try {
			if (name == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("name");
			}
			if (domainName == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("domainName");
			}
			GroupPrincipalImpl principal = m_userDirectory.getGroupPrincipal(name, domainName);
			return ReferenceUtil.toReference(principal);
		} catch (DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Looks up a user by GUID. Directory failures, including an unknown id, are passed to
	 * createFromException rather than being given a dedicated no-such-principal fault.
	 */
	@WebMethod
	public UserPrincipalRef getUserById (@WebParam(name = "id")Guid id) throws UserDirectoryWebServiceException {
		try {
			if(id == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("id");
			}
			UserPrincipalImpl principal = m_userDirectory.getUserPrincipal(id);
			return ReferenceUtil.toReference(principal);
		} catch (DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Group counterpart of getUserById, with the same null check and exception mapping.
	 */
	@WebMethod
	public GroupPrincipalRef getGroupById(@WebParam(name = "id") Guid id) throws UserDirectoryWebServiceException {
		try {
			if(id == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("id");
			}
			GroupPrincipalImpl principal = m_userDirectory.getGroupPrincipal(id);
			return ReferenceUtil.toReference(principal);
		} catch (DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Resolves a principal of either kind from a string id via the principal helper. Only runtime
	 * exceptions are caught here, so lookup failures reach the client as internal errors.
	 */
	@WebMethod
	public TortenexPrincipalRef getPrincipal(@WebParam(name = "id") String id) throws UserDirectoryWebServiceException {
		try {
			if(id == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("id");
			}
			// The helper decides how the string id is interpreted and whether the result is a user
			// or a group; ReferenceUtil then builds the matching reference type.
			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(id);
			return ReferenceUtil.toReference(principal);
		}	catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Batch form of getPrincipal. The ids are resolved together through the helper and converted
	 * in one step.
	 */
	@WebMethod
	public List<TortenexPrincipalRef> getPrincipals(@WebParam(name = "ids") String[] idsArg) throws UserDirectoryWebServiceException {
		try {
			// A null array from the SOAP layer is treated as an empty array, so the helper never
			// receives null.
			String[] ids = (idsArg != null) ? idsArg : new String[0];

			List<TortenexPrincipalImpl> principals = m_principalHelper.lookupPrincipals(ids);
			return ReferenceUtil.principalsToReferences(principals);
		}	catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Legacy user search that returns the whole match list at once, unlike searchUsers, which
	 * pages through a session-held result.
	 */
	@WebMethod
	public List<UserPrincipalRef> getUsers(@WebParam(name = "regularExpression") String regularExpression)
															 throws UserDirectoryWebServiceException {
		try {
			 // The client's expression is rewritten into the directory's search syntax before
			 // lookup; the same conversion is used by getGroups and the search* methods.
			 String searchExpression = LegacySearchExpressionConverter.convert(regularExpression);
			List<UserPrincipalImpl> principals = m_principalHelper.lookupUserPrincipals(searchExpression);
			return ReferenceUtil.usersToReferences(principals);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Group counterpart of getUsers, returning every match in a single response.
	 */
	@WebMethod
	public List<GroupPrincipalRef> getGroups(@WebParam(name = "regularExpression") String regularExpression)
																 throws UserDirectoryWebServiceException {
		try {
			String searchExpression = LegacySearchExpressionConverter.convert(regularExpression);
			List<GroupPrincipalImpl> principals = m_principalHelper.lookupGroupPrincipals(searchExpression);
			return ReferenceUtil.groupsToReferences(principals);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Lists a group's direct members through the directory. An unknown group yields a
	 * no-such-principal fault naming the requested reference. Other directory failures are logged
	 * and mapped generically.
	 */
	@WebMethod
	public List<TortenexPrincipalRef> getMembers(@WebParam(name = "group") GroupPrincipalRef groupReference)
																 throws UserDirectoryWebServiceException {
		try {
			GroupPrincipalImpl group = m_principalHelper.lookupGroupPrincipal(groupReference);
			// The wildcard list type allows users and groups to be mixed in one result.
			List<? extends TortenexPrincipalImpl> principals = m_userDirectory.getMembers(group);

			return ReferenceUtil.principalsToReferences(principals);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'getMembers'.", e);
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupReference, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'getMembers'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Paged version of getMembers. Member resolution goes through the helper, and the result is
	 * stored in the session; the returned SearchResult carries the id that getSearchResults and
	 * discardSearchResults need later.
	 */
	@WebMethod
	public SearchResult searchMembers(@WebParam(name = "group") GroupPrincipalRef groupReference)
																 throws UserDirectoryWebServiceException {

		// Checked before the try block, so a null group is rejected before any session is created
		// or touched.
		if (groupReference == null) {
			throw UserDirectoryWebServiceException.createNullArgumentFault("group");
		}

		try {
			// storeInSession gives the result a fresh id and registers it in the session before
			// returning it.
			return storeInSession(m_principalHelper.lookupMemberPrincipals(groupReference));
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Counts a group's direct members by fetching the full member list, so its cost grows with
	 * group size just as getMembers does.
	 */
	@WebMethod
	public int getMemberCount(@WebParam(name = "group") GroupPrincipalRef groupReference)
																 throws UserDirectoryWebServiceException{
		try{
			GroupPrincipalImpl group = m_principalHelper.lookupGroupPrincipal(groupReference);
			List<? extends TortenexPrincipalImpl> principals = m_userDirectory.getMembers(group);
			// Direct members only; members of nested groups are not added, matching getMembers.
			return principals.size();
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'getMemberCount'.", e);
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupReference, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'getMemberCount'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e){
			throw toWebServiceException(e);
		}
	}

	/**
	 * Tests membership through the directory after resolving both references. If either lookup
	 * fails, the fault names whichever reference the exception's guid matches.
	 */
	@WebMethod
	public boolean isMember(@WebParam(name = "group") GroupPrincipalRef groupReference,
							@WebParam(name = "principal") TortenexPrincipalRef principalReference)
																 throws UserDirectoryWebServiceException {
		try {
			GroupPrincipalImpl group = m_principalHelper.lookupGroupPrincipal(groupReference);
			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);
			return m_userDirectory.isMember(group, principal);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'isMember'.", e);
			// The guid is compared as a string. For example, if the group reference guid equals
			// the missing guid, the group is reported; any other missing guid is attributed to the
			// principal.
			if (groupReference.getGuid().equals(e.getGuid().toString())) {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupReference, e);
			} else {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReference, e);
			}
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'isMember'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Returns every group the principal belongs to, including those reached through nested groups,
	 * as computed by the directory's recursive lookup.
	 */
	@WebMethod
	public List<GroupPrincipalRef> getGroupsRecursive(@WebParam(name = "principal") TortenexPrincipalRef principalReference)
																 throws UserDirectoryWebServiceException {
		try {
			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);
			List<GroupPrincipalImpl> groups = m_userDirectory.getGroupsRecursive(principal);
			return ReferenceUtil.groupsToReferences(groups);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'getGroupsRecursive'.", e);
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReference, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'getGroupsRecursive'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Returns only the groups the principal belongs to directly, unlike getGroupsRecursive.
	 */
	@WebMethod
	public List<GroupPrincipalRef> getParentGroups(@WebParam(name = "principal") TortenexPrincipalRef principalReference)
																 throws UserDirectoryWebServiceException {
		try {
			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);
			List<GroupPrincipalImpl> groups = m_userDirectory.getGroups(principal);
			return ReferenceUtil.groupsToReferences(groups);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'getParentGroups'.", e);
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReference, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'getParentGroups'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Returns the directory's fixed groups under the web-service name "default groups".
	 */
	@WebMethod
	public List<GroupPrincipalRef> getDefaultGroups() throws UserDirectoryWebServiceException {
		try {
			List<GroupPrincipalImpl> defaultGroups = m_userDirectory.getFixedGroups();
			return ReferenceUtil.groupsToReferences(defaultGroups);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'getDefaultGroups'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Returns the groups the directory reports as immutable, converted to references.
	 */
	@WebMethod
	public List<GroupPrincipalRef> getImmutableGroups() throws UserDirectoryWebServiceException {
		try {
			List<GroupPrincipalImpl> immutableGroups = m_userDirectory.getImmutableGroups();
			return ReferenceUtil.groupsToReferences(immutableGroups);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'getImmutableGroups'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * The administrator group comes from PrincipalConstants rather than a directory query, so no
	 * DirectoryException can arise here.
	 */
	@WebMethod
	public GroupPrincipalRef getAdministratorGroup() throws UserDirectoryWebServiceException {
		try {
			GroupPrincipalImpl adminGroup = PrincipalConstants.getAdministratorGroup();
			return ReferenceUtil.toReference(adminGroup);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Returns one page of a session-held search result. The result must have been stored earlier
	 * by one of the search* methods in the same HTTP session; a result created in another session
	 * is not visible here.
	 */
	@WebMethod
	public List<TortenexPrincipalRef> getSearchResults(@WebParam(name = "searchId") Guid searchId,
													   @WebParam(name = "pageNumber") int pageNumber,
													   @WebParam(name = "pageSize") int pageSize)
																 throws UserDirectoryWebServiceException {

		// Pages are 1-based. Page 0 or a page size of 0 is rejected before the session is touched,
		// while page 1 with size 25 asks for the first 25 entries.
		if(pageNumber < 1 || pageSize < 1) {
			String message = "The page number and page size must be greater than or equal to 1.";
			s_log.debug("Illegal argument: " + message);
			throw new UserDirectoryWebServiceException(Keys.ILLEGAL_ARGUMENT, message);
		}

		try {
			HttpSession session = getSession();
			// The key must match the format written by storeInSession exactly, including the
			// "SEARCH_RESULTS:" prefix.
			SearchResult result = (SearchResult) session.getAttribute("SEARCH_RESULTS:" + searchId.toString());
			if(result == null) {
				s_log.debug("Missing search result: " + searchId);
				throw new UserDirectoryWebServiceException(Keys.MISSING_SEARCH_RESULT_ERROR, searchId);
			}
			// SearchResult performs the slicing; this method only validates the arguments and
			// finds the stored result.
			return result.getSearchResults(pageNumber, pageSize);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Creates a user with the given password. The display name is set to the username and no
	 * e-mail is given. Administrator rights are checked before any input validation.
	 */
	@WebMethod
	public UserPrincipalRef createUser(@WebParam(name = "username") String username,
									   @WebParam(name = "password") String password)
																 throws UserDirectoryWebServiceException {
		try {
			// Done first so a non-administrator gets a privilege fault even when the input is also
			// invalid.
			checkAdministratorPrivileges();

			// The name must be non-empty and have no leading or trailing whitespace. "bob" passes,
			// while " bob" fails because trim() changes it.
			if (StringUtil.isEmpty(username)
					|| (username.trim().equals(username) == false)) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_NAME_ERROR);
			}
			if (StringUtil.isEmpty(password) || (password.trim().equals(password) == false)) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_PASSWORD_ERROR);
			}

			// New principals start with the login name as display name and no e-mail; these can
			// only be changed elsewhere.
			String displayName = username;
			String email = null;

			UserPrincipalImpl user = m_userDirectory.createUserPrincipal(username, password, displayName, email);
			return ReferenceUtil.toReference(user);
		} catch(IllegalArgumentException e) {
			s_log.warn("An exception was thrown in method 'createUser'.", e);
			throw new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_NAME_ERROR);
		} catch(PrincipalAlreadyExistsDirectoryException e) {
			s_log.warn("An exception was thrown in method 'createUser'.", e);
			throw UserDirectoryWebServiceException.createPrincipalAlreadyExistsFault(username, e);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'createUser'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'createUser'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Lets the authenticated user change their own password after proving the old one. The steps
	 * run in a fixed order: directory support, caller identity, old password, new password format,
	 * store, then session renewal.
	 */
	@WebMethod
	public void setPassword(@WebParam(name = "oldPassword")String oldPassword,
							@WebParam(name = "newPassword") String newPassword)
																 throws UserDirectoryWebServiceException {

		UserPrincipalImpl user = null;

		try {

			// Reuses the public capability check, which also requires an authenticated caller, so
			// an unauthenticated request fails before any password is examined.
			if (isPasswordModificationSupported() == false) {
				throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR);
			}

			// Assigned before any directory call so the NoSuchPrincipal handler below can tell
			// whether a user had been loaded.
			user = getAuthenticatedPrincipal();
			// validate the old password
			if (StringUtil.isEmpty(oldPassword)) {
				throw new UserDirectoryWebServiceException(Keys.UNAUTHORIZED_PASSWORD_MODIFICATION_ERROR);
			}

			// The old password is verified through JAAS, not by comparing stored hashes, so the
			// configured login modules decide what counts as correct.
			if (validatePassword(user, oldPassword) == false) {
				throw new UserDirectoryWebServiceException(Keys.UNAUTHORIZED_PASSWORD_MODIFICATION_ERROR);
			}

			// validate the new password
			if (StringUtil.isEmpty(newPassword) || (newPassword.trim().equals(newPassword) == false)) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_PASSWORD_ERROR);
			}

			// The new password is stored only after both checks pass; an earlier failure leaves
			// the directory unchanged.
			m_userDirectory.setPassword(user, newPassword);

			// Runs only after a successful store, so a rejected change never affects the caller's
			// session.
			SessionUtil.renewSessionIfNeeded(RequestContext.getCurrent().getHttpServletRequest());

		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPassword'.", e);
			// The user is null only if the failure came before getAuthenticatedPrincipal returned,
			// in which case there is no reference to report.
			if(user == null) {
				s_log.debug("No user loaded");
				throw new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
			} else {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(new UserPrincipalRef(user) , e);
			}
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPassword'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPassword'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(NoSuchAlgorithmException e) {
			s_log.error("Error calculating password hashes.", e);
			throw new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Checks a password by running a JAAS authentication for the user and treating a non-null
	 * result as success. Which name is presented depends on configuration.
	 */
	private boolean validatePassword(UserPrincipalImpl user, String password) throws NoSuchAlgorithmException {

		// Defaults to true when the property is absent, so the composite name is used unless the
		// configuration explicitly turns this off.
		boolean parseUserAndDomainName = m_configurationProperties.getBoolean("security.parse-user-and-domain-name", true);

		String username;
		if(parseUserAndDomainName) {
			// The composite name includes the domain, which the authenticator can split back into
			// user and domain parts.
			username = user.getCompositeName();
		} else {
			username = user.getName();
		}

		return m_jaasAuthenticator.authenticate(username, password) != null;
	}

	/**
	 * Administrator-only password reset for any user. Unlike setPassword, no old password is
	 * needed, and the caller's session is not renewed.
	 */
	@WebMethod
	public void setPasswordForUser(@WebParam(name = "user") UserPrincipalRef userReference,
								   @WebParam(name = "password") String password)
					 throws UserDirectoryWebServiceException {

		try {
			checkAdministratorPrivileges();

			// The user is resolved before the password is validated, so an unknown user is
			// reported even if the password is also invalid.
			UserPrincipalImpl user = m_principalHelper.lookupUserPrincipal(userReference);

			if(StringUtil.isEmpty(password) || (password.trim().equals(password) == false)) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_PASSWORD_ERROR);
			}

			m_userDirectory.setPassword(user, password);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPasswordForUser'.", e);
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(userReference, e);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPasswordForUser'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPasswordForUser'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e){
			throw toWebServiceException(e);
		}
	}

	/**
	 * Creates a top-level group after the administrator check. The name rules match createUser:
	 * non-empty with no surrounding whitespace. The display name equals the group name and no
	 * e-mail is set.
	 */
	@WebMethod
	public GroupPrincipalRef createGroup(@WebParam(name = "groupName")String groupname)
																 throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			if (StringUtil.isEmpty(groupname)
					|| (groupname.trim().equals(groupname) == false)) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_NAME_ERROR);
			}

			String displayName = groupname;
			String email = null;

			GroupPrincipalImpl group = m_userDirectory.createGroupPrincipal(groupname, displayName, email);

			return ReferenceUtil.toReference(group);
		} catch(IllegalArgumentException e) {
			s_log.warn("An exception was thrown in method 'createGroup'.", e);
			throw new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_NAME_ERROR);
		} catch(PrincipalAlreadyExistsDirectoryException e) {
			s_log.warn("An exception was thrown in method 'createGroup'.", e);
			throw UserDirectoryWebServiceException.createPrincipalAlreadyExistsFault(groupname, e);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'createGroup'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'createGroup'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Creates a group nested under an existing parent. The parent is resolved through the helper
	 * before the directory creates and links the child.
	 */
	@WebMethod
	public GroupPrincipalRef createChildGroup(@WebParam(name = "parentGroup") GroupPrincipalRef parentGroupReference,
											  @WebParam(name = "groupName")String groupname)
																 throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			// Only emptiness is checked here; unlike createGroup, names with surrounding
			// whitespace are not rejected locally.
			if (StringUtil.isEmpty(groupname)) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_NAME_ERROR);
			}

			// Checked after the name, so when both are bad the caller sees the name fault first.
			if(parentGroupReference == null){
				throw UserDirectoryWebServiceException.createNullArgumentFault("group");
			}

			GroupPrincipalImpl parentGroup = m_principalHelper.lookupGroupPrincipal(parentGroupReference);

			String displayName = groupname;
			String email = null;
			GroupPrincipalImpl group = m_userDirectory.createChildGroupPrincipal(parentGroup, groupname, displayName, email);
			return ReferenceUtil.toReference(group);
		} catch(IllegalArgumentException e) {
			s_log.warn("An exception was thrown in method 'createChildGroup'.", e);
			throw new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_NAME_ERROR);
		} catch(PrincipalAlreadyExistsDirectoryException e) {
			s_log.warn("An exception was thrown in method 'createChildGroup'.", e);
			throw UserDirectoryWebServiceException.createPrincipalAlreadyExistsFault(groupname, e);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'createChildGroup'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'createChildGroup'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Removes several principals in one directory call. Every reference is resolved first, so a
	 * lookup failure stops the method before the directory removes anything.
	 */
	@WebMethod
	public void removePrincipals(@WebParam(name = "principals") List<TortenexPrincipalRef> principalReferences)
																 throws UserDirectoryWebServiceException {

		try {
			checkAdministratorPrivileges();

			// Resolution is done one reference at a time, in list order, so the first unresolvable
			// entry decides which fault is reported.
			List<TortenexPrincipalImpl> principals = new ArrayList<TortenexPrincipalImpl>();
			for (TortenexPrincipalRef principalReference : principalReferences) {
				principals.add(m_principalHelper.lookupPrincipal(principalReference));
			}

			m_userDirectory.removePrincipals(principals);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'removePrincipals'.", e);
			// The fault reference is rebuilt from the exception's guid, name and domain, because
			// the failing entry in the list is not tracked.
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(
							new TortenexPrincipalRef(e.getGuid(), e.getName(), e.getDomainName()), e);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'removePrincipals'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'removePrincipals'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		}	catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Removes a single principal after resolving its reference; an unknown principal is reported
	 * with the caller's own reference.
	 */
	@WebMethod
	public void removePrincipal(@WebParam(name = "principal") TortenexPrincipalRef principalReference)
																 throws UserDirectoryWebServiceException {

		try {
			checkAdministratorPrivileges();

			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);

			m_userDirectory.removePrincipal(principal);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'removePrincipal'.", e);
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReference, e);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'removePrincipal'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'removePrincipal'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Renames a user or group. The principal is resolved before the new name is checked, so an
	 * unknown principal takes precedence over an invalid name.
	 */
	@WebMethod
	public void renamePrincipal(@WebParam(name = "principal") TortenexPrincipalRef principalReference,
								@WebParam(name = "newName")	String newName)
																 throws UserDirectoryWebServiceException {

		try {
			checkAdministratorPrivileges();

			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);

			// Same whitespace rule as creation, so a rename can never produce a name that
			// createUser or createGroup would refuse.
			if (StringUtil.isEmpty(newName) || (newName.trim().equals(newName) == false)) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_NAME_ERROR);
			}

			m_userDirectory.renamePrincipal(principal, newName);
		} catch(IllegalArgumentException e) {
			s_log.warn("An exception was thrown in method 'renamePrincipal'.", e);
			throw new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_NAME_ERROR);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'renamePrincipal'.", e);
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReference, e);
		} catch(PrincipalAlreadyExistsDirectoryException e) {
			s_log.warn("An exception was thrown in method 'renamePrincipal'.", e);
			throw UserDirectoryWebServiceException.createPrincipalAlreadyExistsFault(newName, e);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'renamePrincipal'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'renamePrincipal'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch (RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Adds one principal to a group by wrapping it in a one-element list for the directory's batch
	 * addMembers call.
	 */
	@WebMethod
	public void addMember(@WebParam(name = "group") GroupPrincipalRef groupReference,
						   @WebParam(name = "principal") TortenexPrincipalRef principalReference)
																 throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			GroupPrincipalImpl group = m_principalHelper.lookupGroupPrincipal(groupReference);
			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);

			// Arrays.asList gives a fixed-size list; the directory is expected only to read it.
			m_userDirectory.addMembers(group, Arrays.asList(principal));
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'addMember'.", e);
				// Attributes the missing guid to the group if it matches the group reference,
				// otherwise to the single principal.
				if (groupReference.getGuid().equals(e.getGuid().toString())) {
					throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupReference, e);
				} else {
					throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReference, e);
				}
		} catch(CircularMembershipDirectoryException e) {
			// A cycle is reported with the member group taken from the exception and the caller's
			// group reference, passed as reference objects.
			s_log.warn("An exception was thrown in method 'addMember'.", e);
			GroupPrincipalRef memberRef =  new GroupPrincipalRef(e.getMemberGroup());
			throw new UserDirectoryWebServiceException(Keys.CIRCULAR_MEMBERSHIP_ERROR, e, memberRef, groupReference);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'addMember'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'addMember'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Batch add of principals to a group. Missing-principal failures from the directory call are
	 * matched back to the exact client reference; cycle and read-only failures are mapped as in
	 * addMember.
	 */
	@WebMethod
	public void addMembers(@WebParam(name = "group") GroupPrincipalRef groupReference,
						   @WebParam(name = "principals") TortenexPrincipalRef[] principalReferencesArg)
																 throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			// A null array becomes empty, and the original array is kept for the guid search
			// below.
			TortenexPrincipalRef[] principalReferences = ((principalReferencesArg != null) ? principalReferencesArg : new TortenexPrincipalRef[] {});
			GroupPrincipalImpl group = m_principalHelper.lookupGroupPrincipal(groupReference);
			List<TortenexPrincipalImpl> principals = m_principalHelper.lookupPrincipals(principalReferences);

			// This inner handler covers only failures raised by addMembers itself; exceptions from
			// the lookups above go to the outer handlers.
			try {
				m_userDirectory.addMembers(group, principals);
			} catch(NoSuchPrincipalDirectoryException e) {
				if(groupReference.getGuid().equals(e.getGuid().toString())) {
					throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupReference, e);
				} else { // Find the member that is missing
					 // A linear scan compares each reference guid with the missing guid as
					 // strings. For example, with references [A, B, C] and B missing, the fault is
					 // built from the second reference.
					 for(int i = 0; i < principalReferences.length; i++) {
						 if(principalReferences[i].getGuid().equals(e.getGuid().toString())) {
							 throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReferences[i], e);
						 }
					 }
					 // Neither the member group or one of the members were found. Something is wrong.
					 throw new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
				}
			}
		} catch(CircularMembershipDirectoryException e) {
			s_log.warn("An exception was thrown in method 'addMembers'.", e);
			GroupPrincipalRef memberRef =  new GroupPrincipalRef(e.getMemberGroup());
			// Unlike addMember and setMembers, the cycle fault here gets the two group names as
			// plain strings, not reference objects.
			throw new UserDirectoryWebServiceException(Keys.CIRCULAR_MEMBERSHIP_ERROR, e, memberRef.getName(),
								groupReference.getName());
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'addMembers'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'addMembers'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Removes one principal from a group through the batch removeMembers call. Missing guids are
	 * attributed to the group or the principal in the same way as addMember.
	 */
	@WebMethod
	public void removeMember(@WebParam(name = "group") GroupPrincipalRef groupReference,
							 @WebParam(name = "principal") TortenexPrincipalRef principalReference)
																 throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			GroupPrincipalImpl group = m_principalHelper.lookupGroupPrincipal(groupReference);
			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);

			m_userDirectory.removeMembers(group, Arrays.asList(principal));
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'removeMember'.", e);
			if (groupReference.getGuid().equals(e.getGuid().toString())) {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupReference, e);
			} else {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReference, e);
			}
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'removeMember'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'removeMember'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Batch removal from a group. The group and then each member are resolved in order before the
	 * single directory call.
	 */
	@WebMethod
	public void removeMembers(@WebParam(name = "group") GroupPrincipalRef groupReference,
							  @WebParam(name = "principals") List<TortenexPrincipalRef> principalReferences)
																 throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			GroupPrincipalImpl group = m_principalHelper.lookupGroupPrincipal(groupReference);
			List<TortenexPrincipalImpl> principals = new ArrayList<TortenexPrincipalImpl>();
			for (TortenexPrincipalRef principalReference : principalReferences) {
				principals.add(m_principalHelper.lookupPrincipal(principalReference));
			}

			m_userDirectory.removeMembers(group, principals);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'removeMembers'.", e);
			// The reported reference is built from the exception's own data and is not matched
			// against the caller's list, so the group or any member can appear here.
			TortenexPrincipalRef principalRef = new TortenexPrincipalRef(e.getGuid(), e.getName(), e.getDomainName());
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalRef, e);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'removeMembers'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'removeMembers'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Paged group search. The expression is required and converted to directory syntax, and the
	 * matches are stored in the session under a new search id.
	 */
	@WebMethod
	public SearchResult searchGroups(@WebParam(name = "regularExpression") String regularExpression)
																 throws UserDirectoryWebServiceException {
		try {
			if(regularExpression == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("regularExpression");
			}

			String searchExpression = LegacySearchExpressionConverter.convert(regularExpression);
			return storeInSession(m_principalHelper.lookupGroupPrincipals(searchExpression));
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Paged user search, with the same null check, conversion and session storage as searchGroups.
	 */
	@WebMethod
	public SearchResult searchUsers(@WebParam(name = "regularExpression") String regularExpression)
			throws UserDirectoryWebServiceException {
		try {
			if(regularExpression == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("regularExpression");
			}
			String searchExpression = LegacySearchExpressionConverter.convert(regularExpression);
			return storeInSession(m_principalHelper.lookupUserPrincipals(searchExpression));
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Paged search that returns users and groups together in one stored result.
	 */
	@WebMethod
	public SearchResult searchUsersAndGroups(@WebParam(name = "regularExpression") String regularExpression)
			throws UserDirectoryWebServiceException {

		try {
			if(regularExpression == null) {
				throw UserDirectoryWebServiceException.createNullArgumentFault("regularExpression");
			}

			String searchExpression = LegacySearchExpressionConverter.convert(regularExpression);
			return storeInSession(m_principalHelper.lookupUserAndGroupPrincipals(searchExpression));
		} catch(RuntimeException e){
			throw toWebServiceException(e);
		}
	}

	/**
	 * Replaces a group's entire member list with the given principals. The group is resolved
	 * first, then every member; a null array becomes empty and is passed to the directory as an
	 * empty list.
	 */
	@WebMethod
	public void setMembers(@WebParam(name = "group") GroupPrincipalRef groupReference,
						   @WebParam(name = "principals") TortenexPrincipalRef[] principalReferencesArg)
					 throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			GroupPrincipalImpl group = m_principalHelper.lookupGroupPrincipal(groupReference);
			// A null array becomes empty here, and the empty member list is handed on to the
			// directory.
			TortenexPrincipalRef[] principalReferences = ((principalReferencesArg != null) ? principalReferencesArg : new TortenexPrincipalRef[] {});
			List<TortenexPrincipalImpl> principals = m_principalHelper.lookupPrincipals(principalReferences);

			m_userDirectory.setMembers(group, principals);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setMembers'.", e);
			if (groupReference.getGuid().equals(e.getGuid().toString())) {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupReference, e);
			} else {
				// A missing member is always reported as a UserPrincipalRef built from the
				// exception's data, even if that member is a group.
				TortenexPrincipalRef principalRef = new UserPrincipalRef(e.getGuid(), e.getName(), e.getDomainName());
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalRef, e);
			}
		} catch(CircularMembershipDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setMembers'.", e);
			GroupPrincipalRef memberRef =  new GroupPrincipalRef(e.getMemberGroup());
			throw new UserDirectoryWebServiceException(Keys.CIRCULAR_MEMBERSHIP_ERROR, e, memberRef, groupReference);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setMembers'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'setMembers'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Replaces the set of groups that one principal belongs to. Despite its plural name,
	 * principalReferences holds a single principal reference.
	 */
	@WebMethod
	public void setGroups(@WebParam(name = "principal") TortenexPrincipalRef principalReferences,
						 @WebParam(name = "groups") GroupPrincipalRef[] groupReferencesArg)
					 throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			// A null array becomes empty and is passed to the directory as an empty group list.
			GroupPrincipalRef[] groupReferences =
				(groupReferencesArg !=  null ? groupReferencesArg : new GroupPrincipalRef[] {});

			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReferences);
			List<GroupPrincipalImpl> groups = m_principalHelper.lookupGroupPrincipals(groupReferences);

			m_userDirectory.setGroups(principal, groups);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setGroups'.", e);
			if (principalReferences.getGuid().equals(e.getGuid().toString())) {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReferences, e);
			} else {
				// Any guid other than the principal's is taken to be one of the requested groups,
				// and a group reference is built from the exception.
				GroupPrincipalRef groupRef = new GroupPrincipalRef(e.getGuid(), e.getName(), e.getDomainName());
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupRef, e);
			}
		} catch(CircularMembershipDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setGroups'.", e);
			GroupPrincipalRef memberRef = new GroupPrincipalRef(e.getMemberGroup());
			// Here the cycle fault names both groups from the exception, since the caller did not
			// supply a single parent group.
			GroupPrincipalRef parentRef = new GroupPrincipalRef(e.getParentGroup());
			throw new UserDirectoryWebServiceException(Keys.CIRCULAR_MEMBERSHIP_ERROR, e, memberRef, parentRef);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setGroups'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'setGroups'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Imports users from an attachment that was uploaded earlier and identified by attachmentId.
	 * The directory's import runs over it, and the returned id belongs to a new plain-text report
	 * attachment owned by the caller.
	 */
	@WebMethod
	public Guid importUsers(@WebParam(name = "flag") int flag,
							@WebParam(name = "attachmentId") Guid attachmentId)
					 throws UserDirectoryWebServiceException {

		BufferedInputStream bis = null;

		try {

			checkAdministratorPrivileges();

			// User writes must be supported across every service provider type; otherwise the
			// import is refused before the attachment is read.
			if(m_userDirectory.isOperationSupported(UserDirectoryOperation.WRITE_USERS, ServiceProviderType.ALL) == false) {
				throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR);
			}

			// The null attachment id is passed as a null Object[] so the fault message has no
			// format arguments.
			if(attachmentId == null) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_GUID_ERROR, (Object[])null);
			}

			// Bit tests against the IMPORT_USERS masks; any positive result counts as set. For
			// flag 0x06, both the 0x02 and 0x04 flags become true while the GUID and name-row
			// flags stay false.
			boolean includePasswords 	= (flag & IMPORT_USERS_INCLUDE_PASSWORDS_BITMASK) > 0;
			boolean hashPasswords 		= (flag & IMPORT_USERS_UNHASHED_PASSWORDS_BITMASK) > 0;
			boolean includeGuids 		= (flag & IMPORT_USERS_INCLUDE_GUIDS_BITMASK) > 0;
			boolean hasNameRow 			= (flag & IMPORT_USERS_HAS_NAME_ROW_BITMASK) > 0;

			s_log.debug("Importing users; includePasswords=" + includePasswords + ", hashPasswords=" + hashPasswords + ", includeGuids="
									+ includeGuids + ", hasNameRow=" + hasNameRow);

			// A null result means the id matches no stored attachment; it is reported with the
			// same key as a missing id, but with the id as an argument.
			Attachment attachment = m_attachmentManager.getAttachment(attachmentId);

			if(attachment == null) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_GUID_ERROR, attachmentId);
			}

			bis = new BufferedInputStream(attachment.getInputStream());
			// The import parses the whole stream and returns a human-readable report instead of
			// throwing for every row-level problem.
			String reportString = ImportExportUtil.importUsers(m_userDirectory, includePasswords, hashPasswords,
											includeGuids, hasNameRow, bis);

			// The report is stored as UTF-8 bytes, with a declared charset that matches, so
			// clients decode it correctly.
			Attachment report = m_attachmentManager.createAttachment(reportString.getBytes("UTF-8"), "text/plain","utf-8", null, null);

			// Ownership is tied to the importing administrator, and the report is marked
			// downloadable so that user can fetch it by the returned id.
			report.setOwner(getAuthenticatedPrincipal());
			report.setDownloadable(true);

			return report.getId();

		} catch(IOException e) {
			// I/O errors while reading the upload are reported as parse errors with the underlying
			// message, just like malformed content.
			s_log.warn("Error importing users", e);
			throw new UserDirectoryWebServiceException(Keys.PARSE_ERROR, e.getMessage());
		} catch(DirectoryException e) {
			s_log.warn("Error importing users", e);
			throw new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
		} catch(MissingPasswordsException e) {
			s_log.warn("Error importing users", e);
			throw new UserDirectoryWebServiceException(Keys.MISSING_PASSWORDS_ERROR, e.getRowNumber());
		} catch(ParseException e) {
			s_log.warn("Error importing users", e);
			throw new UserDirectoryWebServiceException(Keys.PARSE_ERROR, e.getMessage());
		}	catch(RuntimeException e) {
			throw toWebServiceException(e);
		} finally {
			// The buffered stream wrapping the attachment input is closed on every exit path,
			// whether the import succeeds or fails.
			StreamUtil.close(bis);
		}
	}

	/**
	 * Imports groups from an uploaded attachment, mirroring importUsers. It requires group-write
	 * support, and the caller receives a report attachment id.
	 */
	@WebMethod
	public Guid importGroups(@WebParam(name = "flag") int flag,
							 @WebParam(name = "attachmentId") Guid attachmentId)
					 throws UserDirectoryWebServiceException {


		BufferedInputStream bis = null;

		try {

			checkAdministratorPrivileges();

			// Group writes, not user writes, gate this import, even if the file lists member
			// users.
			if(m_userDirectory.isOperationSupported(UserDirectoryOperation.WRITE_GROUPS, ServiceProviderType.ALL) == false) {
				throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR);
			}

			if(attachmentId == null) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_GUID_ERROR, (Object[])null);
			}

			// Bit tests against the IMPORT_GROUPS masks. For example, 0x18 gives GUIDs and a name
			// row without any member lists.
			boolean includeMemberGroups	 = (flag & IMPORT_GROUPS_INCLUDE_MEMBER_GROUPS_BITMASK) > 0;
			boolean includeMemberUsers	 = (flag & IMPORT_GROUPS_INCLUDE_MEMBER_USERS_BITMASK)  > 0;
			boolean includeGuids	 	 = (flag & IMPORT_GROUPS_INCLUDE_GUIDS_BITMASK) > 0;
			boolean hasNameRow		 	 = (flag & IMPORT_GROUPS_HAS_NAME_ROW_BITMASK) > 0;

			s_log.debug("Importing groups; includeMemberGroups=" + includeMemberGroups
							+ ", includeMemberUsers=" + includeMemberUsers + ", includeGuids=" + includeGuids
							+ ", hasNameRow=" + hasNameRow);

			Attachment attachment = m_attachmentManager.getAttachment(attachmentId);

			if(attachment == null) {
				throw new UserDirectoryWebServiceException(Keys.INVALID_GUID_ERROR, attachmentId);
			}
			bis = new BufferedInputStream(attachment.getInputStream());
			// Member columns are read only when the matching flag bits are set, so the flag must
			// describe the file's layout.
			String reportString = ImportExportUtil.importGroups(m_userDirectory, includeMemberGroups,
										includeMemberUsers, includeGuids, hasNameRow, bis);

			Attachment report = m_attachmentManager.createAttachment(reportString.getBytes("UTF-8"), "text/plain", "utf-8", null, null);
			report.setOwner(getAuthenticatedPrincipal());
			report.setDownloadable(true);

			return report.getId();

		} catch(IOException e) {
			s_log.warn("Error importing groups", e);
			throw new UserDirectoryWebServiceException(Keys.PARSE_ERROR, e.getMessage());
		} catch(DirectoryException e) {
			s_log.warn("Error importing groups", e);
			throw new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
		} catch(ParseException e) {
			s_log.warn("Error importing groups", e);
			throw new UserDirectoryWebServiceException(Keys.PARSE_ERROR, e.getMessage());
		} catch(MissingMemberGroupsException e) {
			s_log.warn("Error importing groups", e);
			// The row number from the exception tells the caller which line refers to member
			// groups that cannot be found.
			throw new UserDirectoryWebServiceException(Keys.MISSING_GROUP_MEMBERS_ERROR, e.getRowNumber());
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		} finally {
			StreamUtil.close(bis);
		}
	}

	/**
	 * Exports all users to a new attachment stream and returns its id. The flag bits choose the
	 * format and the optional columns; the attachment is owned by the caller and is downloadable.
	 */
	@WebMethod
	public Guid exportUsers(@WebParam(name = "flag") int flag) throws UserDirectoryWebServiceException {

		AttachmentOutputStream aos = null;

		try {

			checkAdministratorPrivileges();

			// Bit 0x01 selects STDF over CSV. For example, flag 0x0C gives CSV with GUIDs and a
			// name row but no password hashes.
			boolean useSTDF				= (flag & EXPORT_USERS_USE_STDF_BITMASK) > 0;
			boolean exportPasswordHashes = (flag & EXPORT_USERS_INCLUDE_PASSWORD_HASHES_BITMASK) > 0;
			boolean exportGuids			 = (flag & EXPORT_USERS_INCLUDE_GUIDS_BITMASK) > 0;
			boolean includeNameRow 		 = (flag & EXPORT_USERS_INCLUDE_NAME_ROW_BITMASK) > 0;

			s_log.debug("Exporting users; exportPasswordHashes=" + exportPasswordHashes + ", exportGuids=" + exportGuids
							+", includeNameRow=" + includeNameRow);

			// The stream is created before the export writes to it; if the export fails, the
			// finally block closes this partly written stream.
			aos = m_attachmentManager.createOutputStream();
			ImportExportUtil.exportUsers(m_userDirectory, useSTDF, exportPasswordHashes, exportGuids, includeNameRow, aos);

			// The content type follows the chosen format: text/csv for CSV and text/plain for
			// STDF. Both are UTF-8.
			if(useSTDF == false) {
				aos.setContentType("text/csv");
				aos.setCharacterEncoding("utf-8");
			} else {
				aos.setContentType("text/plain");
				aos.setCharacterEncoding("utf-8");
			}

			Attachment attachment = aos.toAttachment();
			// the stream now belongs to the attachment and must not be closed below
			aos = null;

			attachment.setOwner(getAuthenticatedPrincipal());
			attachment.setDownloadable(true);
			return attachment.getId();

		} catch(IOException e) {
			s_log.warn("Error exporting users", e);
			throw new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
		finally {
			// aos is null here after a successful hand-off, so only a stream that was never turned
			// into an attachment gets closed.
			StreamUtil.close(aos);
		}
	}

	/**
	 * Exports all groups to an attachment. The flag selects STDF, member groups, member users,
	 * GUIDs and a name row, and the lifecycle matches exportUsers.
	 */
	@WebMethod
	public Guid exportGroups(@WebParam(name = "flag") int flag) throws UserDirectoryWebServiceException {

		AttachmentOutputStream aos = null;

		try {
			checkAdministratorPrivileges();

			// Format selection tests bit 0x01, the same value as EXPORT_GROUPS_USE_STDF_BITMASK,
			// so flag 0x1F asks for STDF with members, GUIDs and a name row.
			boolean useSTDF 			= (flag & EXPORT_USERS_USE_STDF_BITMASK) > 0;
			boolean includeMemberGroups	= (flag & EXPORT_GROUPS_INCLUDE_MEMBER_GROUPS_BITMASK) > 0;
			boolean includeMemberUsers	= (flag & EXPORT_GROUPS_INCLUDE_MEMBER_USERS_BITMASK) > 0;
			boolean includeGuids	 	= (flag & EXPORT_GROUPS_INCLUDE_GUIDS_BITMASK) > 0;
			boolean includeNameRow		= (flag & EXPORT_GROUPS_INCLUDE_NAME_ROW_BITMASK) > 0;

			s_log.debug("Exporting groups; includeMemberGroups=" + includeMemberGroups
									+ ", includeMemberUsers=" + includeMemberUsers + ", includeGuids="
									+ includeGuids + ", includeNameRow=" + includeNameRow);
			aos = m_attachmentManager.createOutputStream();
			ImportExportUtil.exportGroups(m_userDirectory, useSTDF, includeMemberGroups, includeMemberUsers,
								includeGuids, includeNameRow, aos);

			if(useSTDF == false) {
				aos.setContentType("text/csv");
				aos.setCharacterEncoding("utf-8");
			} else {
				aos.setContentType("text/plain");
				aos.setCharacterEncoding("utf-8");
			}

		 	Attachment attachment = aos.toAttachment();
			// the stream now belongs to the attachment and must not be closed below
			aos = null;

			attachment.setOwner(getAuthenticatedPrincipal());
			attachment.setDownloadable(true);
			return attachment.getId();

		} catch(IOException e) {
			s_log.warn("Error exporting groups", e);
			throw new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
		finally {
			StreamUtil.close(aos);
		}
	}


	@WebMethod
	public List<GroupHierarchy> getGroupHierarchy() throws UserDirectoryWebServiceException {
		try {
			// A new builder is created for each call, so the hierarchy reflects the directory at
			// request time and no state is kept between calls.
			GroupHierarchyBuilder groupHierarchyBuilder = new GroupHierarchyBuilder(m_userDirectory);
			return groupHierarchyBuilder.getGroupHierarchy();
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'getGroupHierarchy'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}


	/**
	 * Returns a principal's primary group. Unlike the other read operations, it requires
	 * administrator rights.
	 */
	@WebMethod
	public GroupPrincipalRef getPrimaryGroup(@WebParam(name = "principal") TortenexPrincipalRef principalReference)
																		  throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);
			GroupPrincipalImpl group = m_userDirectory.getPrimaryGroup(principal);

			return ReferenceUtil.toReference(group);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'getPrimaryGroup'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Sets or clears a principal's primary group. The principal is resolved first; the directory
	 * then validates the choice and may raise InvalidPrimaryGroupDirectoryException.
	 */
	@WebMethod
	public void setPrimaryGroup(@WebParam(name = "principal") TortenexPrincipalRef principalReference,
								@WebParam(name = "group") GroupPrincipalRef groupReference)
															throws UserDirectoryWebServiceException {
		try {
			checkAdministratorPrivileges();

			TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalReference);
			// A null group reference is not rejected; it is passed to the directory as a null
			// group.
			GroupPrincipalImpl group = (groupReference != null ? m_principalHelper.lookupGroupPrincipal(groupReference) : null);

			m_userDirectory.setPrimaryGroup(principal, group);
		} catch(NoSuchPrincipalDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPrimaryGroup'.", e);
			// The comparison uses the principal's guid, so any other missing guid is reported
			// against the group reference.
			if (principalReference.getGuid().equals(e.getGuid().toString())) {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(principalReference, e);
			} else {
				throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(groupReference, e);
			}
		} catch(InvalidPrimaryGroupDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPrimaryGroup'.", e);
			throw new UserDirectoryWebServiceException(Keys.INVALID_PRIMARY_GROUP_ERROR, e, principalReference, groupReference);
		} catch(UnsupportedOperationDirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPrimaryGroup'.", e);
			throw new UserDirectoryWebServiceException(Keys.READ_ONLY_DIRECTORY_ERROR, e);
		} catch(DirectoryException e) {
			s_log.warn("An exception was thrown in method 'setPrimaryGroup'.", e);
			throw UserDirectoryWebServiceException.createFromException(e);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}


	/**
	 * Reports whether every provider type supports writing users; importUsers uses the same test
	 * as its gate.
	 */
	@WebMethod
	public boolean isUserModificationSupported() throws UserDirectoryWebServiceException {
		try {
			return m_userDirectory.isOperationSupported(UserDirectoryOperation.WRITE_USERS, ServiceProviderType.ALL);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	@WebMethod
	public boolean isGroupModificationSupported() throws UserDirectoryWebServiceException {
		try {
			return m_userDirectory.isOperationSupported(UserDirectoryOperation.WRITE_GROUPS, ServiceProviderType.ALL);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Answers for the directory as a whole, but still requires an authenticated caller first.
	 */
	@WebMethod
	public boolean isPasswordModificationSupported() throws UserDirectoryWebServiceException {
		try{
			// Called only for its check; a missing principal produces an internal-error fault, and
			// the returned user is not needed.
			getAuthenticatedPrincipal();
			return m_userDirectory.isPasswordModificationSupported();
		} catch(RuntimeException e){
			throw toWebServiceException(e);
		}
	}

	/**
	 * Direct pass-through of the directory's capability check for any operation and provider type
	 * chosen by the client.
	 */
	@WebMethod
	public boolean isOperationSupported(@WebParam(name = "operation")UserDirectoryOperation operation,
										@WebParam(name = "serviceProviderType") ServiceProviderType serviceProviderType)
					throws UserDirectoryWebServiceException{
		try {
			return m_userDirectory.isOperationSupported(operation, serviceProviderType);
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Asks the role manager whether the current caller is an administrator. With no authenticated
	 * caller, the result is an internal-error fault rather than false.
	 */
	@WebMethod
	public boolean isAdministrator() throws UserDirectoryWebServiceException {
		try {
			return m_roleManager.isAdministrator(getAuthenticatedPrincipal());
		} catch(RuntimeException e) {
			throw toWebServiceException(e);
		}
	}

	/**
	 * Guard called at the start of every modifying operation and of getPrimaryGroup. It throws
	 * rather than returning a flag, so the caller's remaining steps never run for a
	 * non-administrator.
	 */
	private void checkAdministratorPrivileges() throws UserDirectoryWebServiceException {

		UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
		// A missing principal means the service was reached without authentication, so it is
		// logged as an error and answered with a server-error key, not with a permissions fault.
		if (user == null) {
			s_log.error("No authenticated principal found. This service should require authentication.");
			throw new UserDirectoryWebServiceException(Keys.INTERNAL_SERVER_ERROR);
		}

		// The user is included in the fault so the client can see which identity was refused.
		if(m_roleManager.isAdministrator(user) == false) {
			s_log.warn("User principal " + user + " does not have sufficient "
					+ "administrator privileges to modify the user directory");
			throw new UserDirectoryWebServiceException(Keys.NO_ADMINISTRATOR_PRIVILEGES_ERROR, user);
		}
	}

	/**
	 * Returns the request's authenticated user, or throws an internal-error fault if there is
	 * none. This spares callers from null checks.
	 */
	private UserPrincipalImpl getAuthenticatedPrincipal() throws UserDirectoryWebServiceException {

		UserPrincipalImpl principal = RequestContext.getAuthenticatedPrincipal();
		// Check that an authenticated user is present
		if(principal == null){
			s_log.warn("Authenticated principal is null for closed user directory web service");
			throw new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
		}
		return principal;
	}

	/**
	 * Wraps the matches in a SearchResult, stores it in the session under "SEARCH_RESULTS:" plus
	 * its id, and returns it. The id is how getSearchResults and discardSearchResults find it
	 * again.
	 */
	private SearchResult storeInSession(List<? extends TortenexPrincipalImpl> principals) throws UserDirectoryWebServiceException {
		HttpSession session = getSession();

		SearchResult searchResult = new SearchResult(principals);
		// Each call uses a new result id, so repeated searches pile up in the session until
		// discarded or removed by other means.
		session.setAttribute("SEARCH_RESULTS:" + searchResult.getId(), searchResult);
		return searchResult;
	}

	/**
	 * getSession() with no argument creates a session if the request has none, so searches always
	 * have somewhere to be stored.
	 */
	private HttpSession getSession(){
		return RequestContext.getCurrent().getHttpServletRequest().getSession();
	}

	/**
	 * Logs the full runtime exception but returns a generic internal-error fault with an empty
	 * argument, so no details reach the client. It returns instead of throwing so callers can
	 * write "throw toWebServiceException(e)" and the compiler treats the path as ending there.
	 */
	private UserDirectoryWebServiceException toWebServiceException(RuntimeException exception) {
		s_log.error("A runtime exception occurred.", exception);
		return new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, "");
	}
}
