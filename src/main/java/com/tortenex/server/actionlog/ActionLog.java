/*
 * Turns server events into flat action-log records and passes them to a single ActionLoggerMUX.
 * The events include logins, library item operations, permission and group changes, monitoring
 * values and automation job starts. Two static references, the MUX and a LibraryManager, are
 * installed through setters. Until the MUX is set, isCategoryEnabled returns false and log does
 * nothing. Without the manager, every library path field is null. Public typed methods convert
 * Guids, longs, Doubles and principals to strings. They then call annotated methods whose
 * @ActionFieldsAnnotation names the category, the action and the number of variable fields, and
 * those methods call log. Many annotated methods have empty bodies and carry only the annotation.
 */
package com.tortenex.server.actionlog;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.ClientType;
import com.tortenex.server.security.ConnectedClient;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;
import com.tortenex.ws.library.LibraryManager;
import com.tortenex.ws.library.StorageException;

import java.security.Principal;

import org.apache.logging.log4j.Logger;

/**
 * A class used as facade for Tortenex ActionLogger.
 */
public final class ActionLog {
	
	//Top level categories
	public static final String ADMIN = "admin"; 
	public static final String ANALYSIS_PRO = "analysis_pro"; 
	public static final String ANALYSIS_WP = "analysis_wp";	
	public static final String AUTH = "auth"; 	
	/**
	 * Private categories such as this one appear only as annotation values in this class. No code
	 * path here passes them to log or isCategoryEnabled.
	 */
	private static final String AUTH_PRO = "auth_pro";
	private static final String AUTH_WP = "auth_wp";
	private static final String AUTH_AS = "auth_as";
	public static final String AUTOMATION_JOB_AS = "automation_job_as";
	private static final String AUTOMATION_TASK_AS = "automation_task_as";
	public static final String DATA_CONNECTOR_PRO = "data_connector_pro"; 
	public static final String DATA_CONNECTOR_WP = "data_connector_wp"; 
	private static final String DATAFUNCTION_PRO = "datafunction_pro"; 
	private static final String DATAFUNCTION_WP = "datafunction_wp"; 
	private static final String DATASOURCE_PRO = "datasource_pro"; 
	private static final String DATASOURCE_WP = "datasource_wp";
	private static final String FILE_PRO = "file_pro"; 
	private static final String FILE_WP = "file_wp"; 
	public static final String INFO_LINK = "info_link";
	public static final String LIBRARY = "library"; 
	private static final String LIBRARY_AS = "library_as"; 
	private static final String LIBRARY_PRO = "library_pro"; 
	private static final String LIBRARY_WP = "library_wp"; 
	public static final String MONITORING = "monitoring";
	public static final String MONITORING_WP = "monitoring_wp";
	
	//Actions
	public static final String LOGIN = "login"; 
	public static final String LOGOUT = "logout"; 
	public static final String IMPERSONATE = "impersonate"; 
	public static final String JOB_STARTED = "job_started"; 
	public static final String JOB_FINISHED = "job_finished"; 
	public static final String TASK_STARTED = "task_started"; 
	public static final String TASK_FINISHED = "task_finished"; 
	public static final String LOAD_CONTENT = "load_content"; 
	public static final String SAVE_CONTENT = "save_content";
	public static final String DELETE = "delete";
	public static final String CREATE = "create";
	public static final String COPY = "copy";
	public static final String MOVE = "move";
	public static final String EXPORT = "export";
	public static final String IMPORT = "import";
	public static final String SET_USER_PERMISSION = "set_user_perm";
	public static final String SET_GROUP_PERMISSION = "set_group_perm";
	public static final String REMOVE_PERMISSION = "remove_perm";
	public static final String CLEAR_PERMISSIONS = "clear_perm";
	public static final String LOAD_INFORMATION_LINK = "load_il";
	public static final String CREATE_INFORMATION_LINK = "create_il";
	public static final String UPDATE_INFORMATION_LINK = "update_il";
	public static final String GET_DATA = "get_data";	
	/**
	 * Private actions are still used in log calls below; for example, CREATE_USER is passed by
	 * logCreateUserPrincipal. Unlike the private categories, they are not limited to annotations.
	 */
	private static final String CREATE_USER = "create_user";
	private static final String CHANGE_PASSWORD = "change_passwd";
	private static final String CREATE_GROUP = "create_group";
	private static final String GROUP_ADD_MEMBER = "group_add_member";
	private static final String GROUP_REMOVE_MEMBER = "group_remove_member";
	private static final String REMOVE_PRINCIPAL = "remove_principal";
	private static final String RENAME_PRINCIPAL = "rename_principal";
	private static final String LICENSE_REMOVE = "remove_license";
	private static final String LICENSE_SET = "set_license";	
	private static final String LOAD = "load";
	private static final String CLONE = "clone";
	private static final String EXECUTE = "execute";
	private static final String CLOSE = "close";	
	public static final String MEASUREMENT = "measurement";
	public static final String COUNTER = "counter";
	public static final String AVERAGE= "average";
	public static final String CREATE_CONNECTION = "create_connection";
	public static final String LOAD_CONNECTION = "load_connection";
	public static final String LOAD_SOURCE = "load_source";
	public static final String UPDATE_SOURCE = "update_source";
	public static final String UPDATE_CONNECTION = "update_connection";
	public static final String CREATE_SOURCE = "create_source";
	public static final String SYNCHRONIZE_CONNECTION = "synchronize_connection";
	private static final String SET_PREFERENCE = "set_preference";
	private static final String SET_PAGE = "set_page";
	private static final String APPLY_BOOKMARK = "apply_bookmark";
	private static final String UPDATE = "update";
	private static final String UPDATE_START = "update_start";
	private static final String LOAD_START = "load_start";
	
	//Objects
	public static final String NODE_STATUS = "node_communication"; 
	/**
	 * USER and GROUP are the only two values getPrincipalSort returns. They fill the sort field of
	 * the permission and group-membership records.
	 */
	public static final String USER = "user";
	public static final String GROUP = "group";
	public static final String PREFERENCE = "preference";
	public static final String PREF_OBJ = "pref_object";	
	/**
	 * Used only by guidToPath, to report a library lookup that threw StorageException.
	 */
	private static final Logger s_log = LogManager.getLogger(ActionLog.class.getName());

	/**
	 * The single sink for every record. It is null until setActionLoggerMUX runs, and while it is
	 * null every log call is silently dropped.
	 */
	private static ActionLoggerMUX s_actionLoggerMUX = null;
	
	private static final int INTEGER_WIDTH = 10;
	/**
	 * Zero-pads to ten characters; for example, 1234 becomes "0000001234" and -5 becomes
	 * "-000000005". A value longer than ten digits, such as 12345678901, is printed in full and
	 * not truncated.
	 */
	private static final String STING_FORMAT_PATTERN = "%010d";
		
	/**
	 * Private, so the class is never instantiated; all shared state lives in the static fields.
	 */
	private ActionLog() {
		// Nothing to do in the c'tor
	}
	
	/**
	 * Replaces the sink for all later calls. Passing null turns logging off again, because log and
	 * isCategoryEnabled both test for null.
	 */
	public static void setActionLoggerMUX(final ActionLoggerMUX logger) {
		s_actionLoggerMUX = logger;	
	}

	public ActionLoggerMUX getActionLoggerMUX() {
		return s_actionLoggerMUX;
	}
	
	/**
	 * Enables path lookups in guidToPath. Passing null makes every path field null, while the id
	 * fields are still filled.
	 */
	public static void setLibraryManager(final LibraryManager libman) {
		s_libraryManager = libman;
	}
	
	public LibraryManager getLibraryManager() {
		return s_libraryManager;
	}

	/**
	 * Callers use this as a guard before gathering arguments. With no MUX installed the answer is
	 * false, so the guarded wrappers skip their lookups entirely.
	 */
	public static boolean isCategoryEnabled(final String category) {
		if (s_actionLoggerMUX != null) {
			return s_actionLoggerMUX.isCategoryEnabled(category);
		}
		return false;
	}
	
	/**
	 * Forwards the arguments unchanged. The annotated wrappers pass their strings in parameter
	 * order, so the first becomes objectIdentifier, the second objectDescription, and the rest
	 * fill keysAndValues. Any filtering by category beyond the null check is left to the MUX.
	 */
	public static void log(final String category, final String action, final boolean success, final String objectIdentifier, final String objectDescription, final String ... keysAndValues) {
		if (s_actionLoggerMUX != null) {
			s_actionLoggerMUX.logInternal(category, action, success, objectIdentifier, objectDescription, keysAndValues);
		}
	}
	
	/**
	 * Sizes and durations pass through here so that numeric fields have a fixed width of at least
	 * ten characters; for example, a duration of 42 becomes "0000000042".
	 */
	public static String formatLong(final long num) {
		return String.format(STING_FORMAT_PATTERN, num);
	}
	
	/**
	 * Keeps a missing Guid as null, so the id field is empty instead of the call failing.
	 */
	private static String guidToString(final Guid guid) {
		if (guid == null) {
			return null;
		}
		return guid.toString();
	}
	
	/**
	 * The null check keeps a missing value as null; without it, String.valueOf would produce the
	 * text "null". A value of 2.5 becomes "2.5".
	 */
	private static String doubleToString(final Double d) {
		if (d == null) {
			return null;
		}
		return  String.valueOf(d);
	}
	
	private static LibraryManager s_libraryManager = null;
	/**
	 * Never reassigned in this class, so in practice the lookup depends only on the manager and
	 * the guid being non-null.
	 */
	private static boolean s_libraryLookupEnabled = true;
	
	/**
	 * Returns null in four cases: lookup is off, no manager is set, the guid is null, or the
	 * lookup throws StorageException. That exception is logged and swallowed, so a failed lookup
	 * never stops the record from being written. Other runtime exceptions from the manager are not
	 * caught.
	 */
	private static String guidToPath(final Guid guid) {
		if (s_libraryLookupEnabled && s_libraryManager != null && guid != null) { 
			try {
				return s_libraryManager.guidToPath(guid);
			} catch (final StorageException ex) {
				final String msg = "Could not look up the library path for the item " + guidToString(guid);
				s_log.error(msg, ex);
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a null principal. Every principal name written by this class passes through
	 * here, so the TORTENEX domain rule applies wherever names appear.
	 */
	private static String getPrincipalName(final TortenexPrincipalImpl principal) {
		// Stays null for a null principal, so callers can pass a missing member or group without a
		// check.
		String res = null;
		if (principal != null) {
			// The composite name is the default. It is replaced only when the domain test below
			// matches.
			res = principal.getCompositeName();
			final String domainName = principal.getDomainName();
			// The comparison is case-sensitive, so only a domain named exactly "TORTENEX" gets the
			// plain name. Every other domain, and an empty or null one, keeps the composite name.
			if(!StringUtil.isEmpty(domainName) && "TORTENEX".equals(domainName)) {
				// A principal whose domain is exactly "TORTENEX" is logged by its plain name. A
				// principal in the domain "tortenex", or in any other domain, keeps its composite
				// name.
				res = principal.getName();
			}
		}
		return res;
	}
	
	/**
	 * A null principal is not an instance of GroupPrincipalImpl, so it is reported as USER, as is
	 * any non-group principal.
	 */
	private static String getPrincipalSort(final TortenexPrincipalImpl principal) {
		String sort = USER;
		if(principal instanceof GroupPrincipalImpl) {
			sort = GROUP;
		}
		return sort;
	}
	
	/**
	 * Records the impersonated principal's name as the object identifier, with a null description.
	 * The annotation declares one variable field.
	 */
	@ActionFieldsAnnotation(category=AUTH, action=IMPERSONATE, numberOfVariable=1)
	public static void logImpersonate(final boolean success, final UserPrincipalImpl uName) {
		if(isCategoryEnabled(AUTH)) {
			log(AUTH, IMPERSONATE, success, getPrincipalName(uName), null);
		}
	}
	
	/**
	 * Builds the AUTH/LOGIN record from the current request context rather than from arguments.
	 * The client type and version come from the connected client, and the display name and email
	 * come from the request principal.
	 */
	public static void logLogin(final boolean success) {
		// The early return skips both request-context lookups when AUTH is off.
		if(!isCategoryEnabled(AUTH)) {
			return;
		}
		// Get client information
		final RequestContext current = RequestContext.getCurrent();
		// With no current request context, or no connected client, both client fields stay null.
		final ConnectedClient client = current != null ? current.getConnectedClient() : null;
		String clientTypeStr = null;
		String clientVerStr = null;
		if (client != null) {
			final ClientType clientType = client.getClientType();
			// An UNKOWN client type is treated like a missing one and leaves the type field null.
			// For example, a client reporting UNKOWN with a product version still logs that
			// version, because the version is read separately below.
			if (clientType != null && clientType!=ClientType.UNKOWN) {
				clientTypeStr = clientType.toString();
			}
			clientVerStr = client.getProductVersion();
		}
		// Get user information
		String displayName = null;
		String email = null;
		// The context is fetched a second time for the principal. A null context or principal
		// leaves both the display name and the email null.
		final RequestContext rq = RequestContext.getCurrent();
		if (rq != null) {
			final TortenexPrincipalImpl principal = rq.getPrincipal();
			if (principal != null) {
				displayName = principal.getDisplayName();
				email = principal.getEmail();
			}
		}		
		// The principal's own name is not part of this record, only the display name and email.
		logLoginExpanded(success, clientTypeStr, clientVerStr, displayName, email);
	}

	/**
	 * Logs the login attempt of a user
	 * 
	 * @param success
	 * @param clientType The type of client application.
	 * @param clientVer  The version of the client application
	 * @param displayName Display name of the principal
	 * @param email Email of the principal
	 */
	@ActionFieldsAnnotation(category=AUTH, action=LOGIN, numberOfVariable=4)
	private static void logLoginExpanded(final boolean success, final String clientType, final String clientVer, final String displayName, final String email) {		
		// The client type becomes the object identifier and the client version the description.
		// The display name and email follow as the two extra fields.
		log(AUTH, LOGIN, success, clientType, clientVer, displayName, email);
	}
	
	/**
	 * Logout is always recorded as successful.
	 */
	@ActionFieldsAnnotation(category=AUTH, action=LOGOUT, numberOfVariable=1)
	public static void logLogout(final Principal uName)  {
		if(isCategoryEnabled(AUTH)) {
			String s = null;
			if (uName!=null) {
				// Any Principal falls back to getName. Only UserPrincipalImpl goes through
				// getPrincipalName and its domain rule, so another Principal type in the TORTENEX
				// domain keeps whatever getName returns.
				s = uName.getName();
				if (uName instanceof UserPrincipalImpl) {
					final UserPrincipalImpl up = (UserPrincipalImpl)uName;
					s = getPrincipalName(up);
				}
			}
			log(AUTH, LOGOUT, true, s, null);
		}
	}	
	
	/**
	 * There is no category guard, so the path lookup runs even when LIBRARY is off. The boolean is
	 * rendered as "true" or "false" and fills the position named recursive.
	 */
	public static void logLibraryClearPermissions(final boolean success, final Guid guid, final boolean inheritedPermission) {
		logLibraryClearPermissionsAnnotated(success, guidToString(guid), guidToPath(guid), Boolean.toString(inheritedPermission));
	}
		
	@ActionFieldsAnnotation(category=LIBRARY, action=CLEAR_PERMISSIONS, numberOfVariable=3)
	private static void logLibraryClearPermissionsAnnotated(final boolean success, final String libraryId, final String path, final String recursive) {
		log(LIBRARY, CLEAR_PERMISSIONS, success, libraryId, path, recursive);
	}
	
	/**
	 * Takes all values as ready-made strings, so no Guid conversion or path lookup happens, and no
	 * category guard is applied.
	 */
	@ActionFieldsAnnotation(category=LIBRARY, action=COPY, numberOfVariable=6)
	public static void logLibraryCopyItem(final boolean success, final String libraryId, final String path, 
		final String libraryType,final String destLibraryId, final String destPath, final String groupingId) {
		log(LIBRARY, COPY, success, libraryId, path, libraryType, destLibraryId, destPath, groupingId);
	}
	
	/**
	 * There is no category guard, so guidToPath runs on every call. fileSize and contentSize are
	 * zero-padded and land in the preSize and postSize positions.
	 */
	public static void logLibraryCreateItem(final boolean success, final Guid guid, final String libraryType, final long fileSize, final long contentSize) {
		logLibraryCreateItemAnnotated(success, guidToString(guid), guidToPath(guid), libraryType, formatLong(fileSize), formatLong(contentSize));
	}
	
	@ActionFieldsAnnotation(category=LIBRARY, action=CREATE, numberOfVariable=5)
	private static void logLibraryCreateItemAnnotated(final boolean success, final String libraryId, final String path, final String libraryType, final String preSize, final String postSize) {
		log(LIBRARY, CREATE, success, libraryId, path, libraryType, preSize, postSize);
	}	
	
	/**
	 * Unlike the other library wrappers, this one takes the id and path as strings and performs no
	 * lookup. inheritedPermission is passed into the groupingId position.
	 */
	public static void logLibraryDeleteItem(final boolean success, final String guid, final String path, final String libraryType, final String inheritedPermission) {
		if(isCategoryEnabled(LIBRARY)) {
			logLibraryDeleteItemAnnotated(success, guid, path, libraryType, inheritedPermission);
		}
	}
	
	@ActionFieldsAnnotation(category=LIBRARY, action=DELETE, numberOfVariable=4)
	private static void logLibraryDeleteItemAnnotated(final boolean success, final String libraryId, final String path, final String libraryType, final String groupingId) {
		log(LIBRARY, DELETE, success, libraryId, path, libraryType, groupingId);
	}
	
	/**
	 * exportPath fills the destPath position, and inheritedPermission fills groupingId. The source
	 * path is looked up from the guid.
	 */
	public static void logLibraryExport(final boolean success, final Guid guid,  final String exportPath, final String inheritedPermission) {
		if(isCategoryEnabled(LIBRARY)) {
			logLibraryExportAnnotated(success, guidToString(guid), guidToPath(guid), exportPath, inheritedPermission);
		}
	}
		
	@ActionFieldsAnnotation(category=LIBRARY, action=EXPORT, numberOfVariable=4)
	private static void logLibraryExportAnnotated(final boolean success, final String libraryId, final String path,  final String destPath, final String groupingId) {
		log(LIBRARY, EXPORT, success, libraryId, path, destPath, groupingId);
	}
		
	/**
	 * Same shape as the export record. importPath fills destPath, and the looked-up path is the
	 * item's own library path.
	 */
	public static void logLibraryImport(final boolean success, final Guid guid, final String importPath, final String inheritedPermission) {
		if(isCategoryEnabled(LIBRARY)) {
			logLibraryImportAnnotated(success, guidToString(guid), guidToPath(guid), importPath, inheritedPermission);
		}
	}
		
	@ActionFieldsAnnotation(category=LIBRARY, action=IMPORT, numberOfVariable=4)
	private static void logLibraryImportAnnotated(final boolean success, final String libraryId, final String path, final String destPath, final String groupingId) {
		log(LIBRARY, IMPORT, success, libraryId, path, destPath, groupingId);
	}	
	
	/**
	 * There is no category guard. duration and contentSize are zero-padded; for example, 7 and
	 * 1024 become "0000000007" and "0000001024".
	 */
	public static void logLibraryLoadContent(final boolean success, final Guid guid, final String libraryType, final long duration, final long contentSize, final String inheritedPermission) {
		logLibraryLoadContentAnnotated(success, guidToString(guid), guidToPath(guid), libraryType, formatLong(duration), formatLong(contentSize), inheritedPermission);
	}
	
	@ActionFieldsAnnotation(category=LIBRARY, action=LOAD_CONTENT, numberOfVariable=6)
	private static void logLibraryLoadContentAnnotated(final boolean success, final String libraryId, final String path, final String libraryType, final String duration, final String sizeb, final String groupingId) {
		log(LIBRARY, LOAD_CONTENT, success, libraryId, path, libraryType, duration, sizeb, groupingId);
	}

	/**
	 * Two path lookups run, one for the item and one for the target. Either can be null
	 * independently if its guid is null or its lookup fails.
	 */
	public static void logLibraryMoveItem(final boolean success, final Guid guid,  final String libraryType, final Guid targetGuid, final String inheritedPermission) {
		logLibraryMoveItemAnnotated(success, guidToString(guid), guidToPath(guid),  libraryType, guidToString(targetGuid), guidToPath(targetGuid), inheritedPermission);
	}
	
	@ActionFieldsAnnotation(category=LIBRARY, action=MOVE, numberOfVariable=6)
	private static void logLibraryMoveItemAnnotated(final boolean success, final String libraryId, final String path, final String libraryType, 
		final String destLibraryId, final String destPath, final String groupingId) {
		log(LIBRARY, MOVE, success, libraryId, path, libraryType, destLibraryId, destPath, groupingId);
	}	

	/**
	 * The sort is derived from the principal itself, so a group whose permission is removed is
	 * recorded with sort GROUP.
	 */
	public static void logLibraryRemovePermission(final boolean success, final Guid guid, final TortenexPrincipalImpl prin) {			
		if(isCategoryEnabled(LIBRARY)) {
			final String sort = getPrincipalSort(prin);
			logLibraryRemovePermissionAnnotated(success, guidToString(guid), guidToPath(guid), getPrincipalName(prin), sort);
		}
	}
	
	@ActionFieldsAnnotation(category=LIBRARY, action=REMOVE_PERMISSION, numberOfVariable=4)
	private static void logLibraryRemovePermissionAnnotated(final boolean success, final String libraryId, final String path, final String name, final String sort) {
		log(LIBRARY, REMOVE_PERMISSION, success, libraryId, path, name, sort);
	}	
	
	/**
	 * There is no category guard. The pre and post sizes are zero-padded through formatLong.
	 */
	public static void logLibrarySaveContent(final boolean success, final Guid guid, final String libraryType, final long preFileSize, final long postContentSize) {
		logLibrarySaveContentAnnotated(success, guidToString(guid), guidToPath(guid), libraryType, formatLong(preFileSize), formatLong(postContentSize));
	}
		
	@ActionFieldsAnnotation(category=LIBRARY, action=SAVE_CONTENT, numberOfVariable=5)
	private static void logLibrarySaveContentAnnotated(final boolean success, final String libraryId, final String path, final String libraryType, final String preSize, final String postSize) {
		log(LIBRARY, SAVE_CONTENT, success, libraryId, path, libraryType, preSize, postSize);
	}
	
	/**
	 * The principal name fills the gName position. No sort field is logged here, because the
	 * action itself names the group case.
	 */
	public static void logLibrarySetGroupPermission(final boolean success, final Guid guid, final TortenexPrincipalImpl prin, final String permission, final String inheritedPermission) {	
		if(isCategoryEnabled(LIBRARY)) {
			logLibrarySetGroupPermissionAnnotated(success, guidToString(guid), guidToPath(guid), getPrincipalName(prin), permission, inheritedPermission);
		}
	}
	
	@ActionFieldsAnnotation(category=LIBRARY, action=SET_GROUP_PERMISSION, numberOfVariable=5)
	private static void logLibrarySetGroupPermissionAnnotated(final boolean success, final String libraryId, final String path, final String gName, final String permission, final String groupingId) {
		log(LIBRARY, SET_GROUP_PERMISSION, success, libraryId, path, gName, permission, groupingId);
	}	
	
	/**
	 * inheritence is passed into the groupingId position. As with the group variant, no sort is
	 * recorded.
	 */
	public static void logLibrarySetUserPermission(final boolean success, final Guid guid, final TortenexPrincipalImpl prin, final String permission, final String inheritence) {		
		if(isCategoryEnabled(LIBRARY)) {
			logLibrarySetUserPermissionAnnotated(success, guidToString(guid), guidToPath(guid), getPrincipalName(prin), permission, inheritence);
		}
	}
	
	@ActionFieldsAnnotation(category=LIBRARY, action=SET_USER_PERMISSION, numberOfVariable=5)
	private static void logLibrarySetUserPermissionAnnotated(final boolean success, final String libraryId, final String path, final String uName, final String permission, final String groupingId) {
		log(LIBRARY, SET_USER_PERMISSION, success, libraryId, path, uName, permission, groupingId);
	}
	
	/**
	 * There is no category guard, so the path lookup always runs when a manager is set.
	 */
	public static void logInfoLinkCreate(final boolean success, final Guid guid) {
		logInfoLinkCreateAnnotated(success, guidToString(guid), guidToPath(guid));
	}
		
	@ActionFieldsAnnotation(category=INFO_LINK, action=CREATE_INFORMATION_LINK, numberOfVariable=2)
	private static void logInfoLinkCreateAnnotated(final boolean success, final String libraryId, final String path) {
		log(INFO_LINK, CREATE_INFORMATION_LINK, success, libraryId, path);
	}
	
	/**
	 * The duration and size are zero-padded, and inheritedPermission fills groupingId.
	 */
	public static void logInfoLinkGetData(final boolean success, final Guid guid, final long duration, final long contentSize, final String inheritedPermission) {
		logInfoLinkGetDataAnnotated(success, guidToString(guid), guidToPath(guid), formatLong(duration), formatLong(contentSize), inheritedPermission);
	}
		
	@ActionFieldsAnnotation(category=INFO_LINK, action=GET_DATA, numberOfVariable=5)
	private static void logInfoLinkGetDataAnnotated(final boolean success, final String libraryId, final String path, final String duration, final String sizeb, final String groupingId) {
		log(INFO_LINK, GET_DATA, success, libraryId, path, duration, sizeb, groupingId);
	}
	
	/**
	 * Three fields: id, looked-up path and inheritedPermission in the groupingId position.
	 */
	public static void logInfoLinkLoad(final boolean success, final Guid guid, final String inheritedPermission) {
		logInfoLinkLoadAnnotated(success, guidToString(guid), guidToPath(guid), inheritedPermission);
	}
	
	@ActionFieldsAnnotation(category=INFO_LINK, action=LOAD_INFORMATION_LINK, numberOfVariable=3)
	private static void logInfoLinkLoadAnnotated(final boolean success, final String libraryId, final String path, final String groupingId) {
		log(INFO_LINK, LOAD_INFORMATION_LINK, success, libraryId, path, groupingId);
	}
	
	/**
	 * Same two-field shape as the create record, under the UPDATE_INFORMATION_LINK action.
	 */
	public static void logInfoLinkUpdate(final boolean success, final Guid guid) {
		logInfoLinkUpdateAnnotated(success,  guidToString(guid), guidToPath(guid));
	}
		
	@ActionFieldsAnnotation(category=INFO_LINK, action=UPDATE_INFORMATION_LINK, numberOfVariable=2)
	private static void logInfoLinkUpdateAnnotated(final boolean success, final String libraryId, final String path) {
		log(INFO_LINK, UPDATE_INFORMATION_LINK, success, libraryId, path);
	}
	
	/**
	 * The sort is taken from the member, not the group, so adding a nested group records GROUP.
	 * inheritedPermission fills groupingId.
	 */
	public static void logAddMemberToGroup(final boolean success, final TortenexPrincipalImpl mem, final GroupPrincipalImpl grp, final String inheritedPermission) {	
		if(isCategoryEnabled(ADMIN)) {
			logAddMemberToGroupAnnotated(success, getPrincipalName(mem), getPrincipalName(grp), getPrincipalSort(mem), inheritedPermission);
		}
	}
	
	/**
	 * @param success
	 * @param name
	 * @param gName
	 * @param sort
	 * @param groupingId
	 */
	@ActionFieldsAnnotation(category=ADMIN, action=GROUP_ADD_MEMBER, numberOfVariable=4)
	private static void logAddMemberToGroupAnnotated(final boolean success, final String name, final String gName, final String sort, final String groupingId) {
		// The member name is the object identifier and the group name the description. The sort
		// and groupingId follow.
		log(ADMIN, GROUP_ADD_MEMBER, success, name, gName, sort, groupingId);
	}	
	
	/**
	 * There is no success parameter, so the record is always written as successful.
	 */
	@ActionFieldsAnnotation(category=ADMIN, action=CREATE_GROUP, numberOfVariable=3)
	public static void logCreateGroup(final GroupPrincipalImpl gName, final String displayName, final String email) {
		if(isCategoryEnabled(ADMIN)) {
			log(ADMIN, CREATE_GROUP, true, getPrincipalName(gName), displayName, email);
		}
	}
	
	/**
	 * Always logged as successful. The display name and email are passed through without checks.
	 */
	@ActionFieldsAnnotation(category=ADMIN, action=CREATE_USER, numberOfVariable=3)
	public static void logCreateUserPrincipal(final UserPrincipalImpl uName, final String displayName, String email) {
		if(isCategoryEnabled(ADMIN)) {
			log(ADMIN, CREATE_USER, true, getPrincipalName(uName), displayName, email);
		}
	}
	
	/**
	 * Always successful. The group name is the identifier and the license name the description.
	 */
	@ActionFieldsAnnotation(category=ADMIN, action=LICENSE_REMOVE, numberOfVariable=2)
	public static void logLicenseRemoval(final GroupPrincipalImpl gName, String licenseName) {
		if (isCategoryEnabled(ADMIN)) {
			log(ADMIN, LICENSE_REMOVE, true, getPrincipalName(gName), licenseName);
		}
	}

	/**
	 * Always successful, with excludingFunction as the single extra field.
	 */
	@ActionFieldsAnnotation(category=ADMIN, action=LICENSE_SET, numberOfVariable=3)
	public static void logLicenseSetting(final GroupPrincipalImpl gName, String licenseName, String excludingFunction) {
		if (isCategoryEnabled(ADMIN)) {
			log(ADMIN, LICENSE_SET, true, getPrincipalName(gName), licenseName, excludingFunction);
		}
	}
	
	/**
	 * The field order differs from the parameter order: prefType is the object identifier and the
	 * principal name is the description, followed by category and id.
	 */
	@ActionFieldsAnnotation(category=ADMIN, action=SET_PREFERENCE, numberOfVariable=4)
	public static void logPreferenceOrPrefObj(final TortenexPrincipalImpl name, String prefType, String category, String id) {
		if (isCategoryEnabled(ADMIN)) {			
			log(ADMIN, SET_PREFERENCE, true, prefType, getPrincipalName(name), category, id);
		}
	}

	/**
	 * The sort comes from the caller rather than from getPrincipalSort, so it is recorded exactly
	 * as given.
	 */
	@ActionFieldsAnnotation(category=ADMIN, action=REMOVE_PRINCIPAL, numberOfVariable=3)
	public static void logPrincipalRemoval(final TortenexPrincipalImpl name, final String sort, final String groupingId) {
		if (isCategoryEnabled(ADMIN)) {
			log(ADMIN, REMOVE_PRINCIPAL, true, getPrincipalName(name), sort, groupingId);
		}
	}
	
	/**
	 * Mirrors logAddMemberToGroup. The sort describes the removed member, and null principals are
	 * logged with null names and sort USER.
	 */
	public static void logRemoveMemberFromGroup(final boolean success, final TortenexPrincipalImpl member, final GroupPrincipalImpl group, final String inheritedPermission) {
		if (isCategoryEnabled(ADMIN)) {
			logRemoveMemberFromGroupAnnotated(success, getPrincipalName(member), getPrincipalName(group), getPrincipalSort(member), inheritedPermission);
		}
	}
	
	@ActionFieldsAnnotation(category=ADMIN, action=GROUP_REMOVE_MEMBER, numberOfVariable=4)
	private static void logRemoveMemberFromGroupAnnotated(final boolean success, final String name, final String gName, final String sort, final String groupingId) {
		log(ADMIN, GROUP_REMOVE_MEMBER, success, name, gName, sort, groupingId);
	}	

	/**
	 * Both names go through getPrincipalName, so the TORTENEX domain rule applies to each
	 * independently.
	 */
	@ActionFieldsAnnotation(category=ADMIN, action=RENAME_PRINCIPAL, numberOfVariable=3)
	public static void logRenamedPrincipal(final TortenexPrincipalImpl oldName, final TortenexPrincipalImpl newName, final String sort) {		
		if (isCategoryEnabled(ADMIN)) {
			// The sort is supplied by the caller and is not derived from either principal.
			log(ADMIN, RENAME_PRINCIPAL, true, getPrincipalName(oldName), getPrincipalName(newName), sort);
		}
	}
	
	@ActionFieldsAnnotation(category=ADMIN, action=CHANGE_PASSWORD, numberOfVariable=1)
	public static void logSetPassword(final TortenexPrincipalImpl uName) {
		if (isCategoryEnabled(ADMIN)) {
			// Only the principal name is recorded, with a null description. No password value
			// reaches the record.
			log(ADMIN, CHANGE_PASSWORD, true, getPrincipalName(uName), null);
		}
	}	
	
	//
	// Monitoring
	//
	
	public static void logMonitoringMeasurement(final String name, final Double value) {
		// Always logged as successful, with no category guard. The second field is passed as null.
		logMonitoringMeasurementAnnotated(true, name, null, value);
	}
	
	/**
	 * The success argument is not forwarded; log always receives true. A null value is recorded as
	 * null, for example a measurement with a value of 2.5 logs "2.5".
	 */
	@ActionFieldsAnnotation(category=MONITORING, action=MEASUREMENT, numberOfVariable=3)
	private static void logMonitoringMeasurementAnnotated(final boolean success, final String measure, final String unused, final Double value) {
		log(MONITORING, MEASUREMENT, true, measure, null, doubleToString(value));
	}
	
	/**
	 * The body does nothing, so calling it writes no record. It exists only to carry the
	 * MONITORING/AVERAGE layout of mean, min and max.
	 */
	@ActionFieldsAnnotation(category=MONITORING, action=AVERAGE, numberOfVariable=5)
	private static void logMonitoringAverage(final boolean success, final String measure, final String unused, final Double mean, final Double min, final Double max) {
		// Only declares the logged fields through the annotation
	}
	
	//
	// Automation services
	//
	
	public static void logAutomationServicesJobStarted(final boolean success, final Guid guid, final String libraryPath, final String jobId, final String jobName, final String jobKind, final String executedBy) {
		// Only the guid is converted; the path is taken as given and not looked up. jobName,
		// jobKind and executedBy fill the positions whose parameters are named status,
		// executionTime and message.
		logAutomationServicesJobStartedAnnotated(success, guidToString(guid), libraryPath, jobId, jobName, jobKind, executedBy);
	}
	
	/**
	 * Takes six fields: id, path, jobId and three further values, matching the layout of the
	 * JOB_FINISHED declaration below.
	 */
	@ActionFieldsAnnotation(category=AUTOMATION_JOB_AS, action=JOB_STARTED, numberOfVariable=6)
	private static void logAutomationServicesJobStartedAnnotated(final boolean success, final String libraryId, final String path, final String jobId, final String status, final String executionTime, final String message) {
			log(AUTOMATION_JOB_AS, JOB_STARTED, success, libraryId, path, jobId, status, executionTime, message);
	}
	
	/**
	 * Like each empty annotated method from here on, calling it logs nothing. Its content is the
	 * category, the action and the field count in its annotation. In every annotated method in
	 * this class, numberOfVariable equals the count of parameters other than success.
	 */
	@ActionFieldsAnnotation(category=AUTH_PRO, action=LOGIN, numberOfVariable=1)
	private static void loginAuthPro(final boolean success, final String uName) {
		// Only declares the logged fields through the annotation
	}	

	/**
	 * Seven fields, with five unused placeholders between the user name and serviceInstanceId, so
	 * serviceInstanceId sits in the seventh position.
	 */
	@ActionFieldsAnnotation(category=AUTH_WP, action=LOGIN, numberOfVariable=7)
	private static void loginAuthWP(final boolean success, final String uName, final String unused1, final String unused2, final String unused3, final String unused4, final String unused5, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * Same single-field shape as the AUTH_PRO login declaration.
	 */
	@ActionFieldsAnnotation(category=AUTH_AS, action=LOGIN, numberOfVariable=1)
	private static void loginAuthAS(final boolean success, final String uName) {
		// Only declares the logged fields through the annotation
	}	
	
	@ActionFieldsAnnotation(category=AUTH_PRO, action=LOGOUT, numberOfVariable=1)
	private static void logoutAuthPro(final boolean success, final String uName) {
		// Only declares the logged fields through the annotation
	}	

	/**
	 * Mirrors the AUTH_WP login layout, with serviceInstanceId in the seventh position.
	 */
	@ActionFieldsAnnotation(category=AUTH_WP, action=LOGOUT, numberOfVariable=7)
	private static void logoutAuthWP(final boolean success, final String uName, final String unused1, final String unused2, final String unused3, final String unused4, final String unused5, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}	
	
	@ActionFieldsAnnotation(category=AUTH_AS, action=LOGOUT, numberOfVariable=1)
	private static void logoutAutAS(final boolean success, final String uName) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Two fields: library id and path.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_PRO, action=LOAD, numberOfVariable=2)
	private static void loadLibraryPro(final boolean success, final String libraryId, final String path) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * Seven fields. Four unused placeholders push serviceInstanceId to the seventh position,
	 * matching the other seven-field WP layouts here.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_WP, action=LOAD, numberOfVariable=7)
	private static void loadLibraryWP(final boolean success, final String libraryId, final String path, final String unused1, final String unused2, final String unused3, final String unused4, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * Same two-field shape as the LIBRARY_PRO load declaration.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_AS, action=LOAD, numberOfVariable=2)
	private static void loadLibraryAS(final boolean success, final String libraryId, final String path) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Declares the LIBRARY_WP CLONE layout, with the same seven-field shape as the LIBRARY_WP load
	 * declaration.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_WP, action=CLONE, numberOfVariable=7)
	private static void cloneLibraryPro(final boolean success, final String libraryId, final String path, final String unused1, final String unused2, final String unused3, final String unused4, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * The first position is unused, and the path is the second field.
	 */
	@ActionFieldsAnnotation(category=FILE_PRO, action=LOAD, numberOfVariable=2)
	private static void loadFilePro(final boolean success, final String unused, final String path) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Seven fields, with the path second and serviceInstanceId seventh.
	 */
	@ActionFieldsAnnotation(category=FILE_WP, action=LOAD, numberOfVariable=7)
	private static void loadFileWp(final boolean success, final String unused, final String path, final String unused1, final String unused2, final String unused3, final String unused4, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Six fields: unused, path, title, params, duration and numRows.
	 */
	@ActionFieldsAnnotation(category=DATASOURCE_PRO, action=EXECUTE, numberOfVariable=6)
	private static void datasourcePro(final boolean success, final String unused, final String path, final String title, final String params, final String duration, final String numRows) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * Same as the PRO datasource layout, with serviceInstanceId added as the seventh field.
	 */
	@ActionFieldsAnnotation(category=DATASOURCE_WP, action=EXECUTE, numberOfVariable=7)
	private static void datasourceWp(final boolean success, final String unused, final String path, final String title, final String params, final String duration, final String numRows, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * Four fields: unused, path, params and duration.
	 */
	@ActionFieldsAnnotation(category=DATAFUNCTION_PRO, action=EXECUTE, numberOfVariable=4)
	private static void datafunctionPro(final boolean success, final String unused, final String path, final String params, final String duration) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * The PRO datafunction fields are padded with two unused positions, so serviceInstanceId lands
	 * seventh.
	 */
	@ActionFieldsAnnotation(category=DATAFUNCTION_WP, action=EXECUTE, numberOfVariable=7)
	private static void datafunctionWp(final boolean success, final String unused, final String path, final String params, final String duration, final String unused2, final String unused3, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * Seven fields, with library id and path first and serviceInstanceId seventh.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_WP, action=CLOSE, numberOfVariable=7)
	private static void libraryCloseWP(final boolean success, final String libraryId, final String path, final String unused1, final String unused2, final String unused3, final String unused4, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}	
	
	/**
	 * Two fields: library id and path.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_PRO, action=CLOSE, numberOfVariable=2)
	private static void libraryClosePro(final boolean success, final String libraryId, final String path) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Each PRO and WP data-connector pair below has identical parameter lists; only the category
	 * differs. None of them carries serviceInstanceId.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_PRO, action=CREATE_CONNECTION, numberOfVariable=5)
	private static void createConnectionPro( final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final String dataSourceLibraryId) {
		// Only declares the logged fields through the annotation
	}
	
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_WP, action=CREATE_CONNECTION, numberOfVariable=5)
	private static void createConnectionWP( final boolean success,  final String libraryId,  final String libraryPath,  final String dataSourceType,  final String dataSourceInformation,  final String dataSourceLibraryId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Four fields; the source layouts omit the dataSourceLibraryId that the connection layouts
	 * carry.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_PRO, action=LOAD_SOURCE, numberOfVariable=4)
	private static void loadSourcePro(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation) {
		// Only declares the logged fields through the annotation
	}
	
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_WP, action=LOAD_SOURCE, numberOfVariable=4)
	private static void loadSourceWP(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Five fields, like the create and update connection layouts.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_PRO, action=LOAD_CONNECTION, numberOfVariable=5)
	private static void loadConnectionPro(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final String dataSourceLibraryId) {
		// Only declares the logged fields through the annotation
	}
	
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_WP, action=LOAD_CONNECTION, numberOfVariable=5)
	private static void loadConnectionWP(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final String dataSourceLibraryId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Four fields, the same as the load source layout.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_PRO, action=UPDATE_SOURCE, numberOfVariable=4)
	private static void updateSourcePro(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation) {
		// Only declares the logged fields through the annotation
	}
	
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_WP, action=UPDATE_SOURCE, numberOfVariable=4)
	private static void updateSourceWP(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Five fields, ending with dataSourceLibraryId.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_PRO, action=UPDATE_CONNECTION, numberOfVariable=5)
	private static void updateConnectionPro(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final  String dataSourceLibraryId) {
		// Only declares the logged fields through the annotation
	}
	
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_WP, action=UPDATE_CONNECTION, numberOfVariable=5)
	private static void updateConnectionWP(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final String dataSourceLibraryId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Four fields, the same shape as the other source layouts.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_PRO, action=CREATE_SOURCE, numberOfVariable=4)
	private static void createSourcePro(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation) {
		// Only declares the logged fields through the annotation
	}
	
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_WP, action=CREATE_SOURCE, numberOfVariable=4)
	private static void createSourceWP(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Eight fields, the largest layout in this class. It adds internalQuery, numRows, duration and
	 * externalQuery after the source fields.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_PRO, action=GET_DATA, numberOfVariable=8)
	private static void getDataPro(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final String internalQuery, final String numRows, final String duration, final String externalQuery) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Identical field list to the PRO variant, under DATA_CONNECTOR_WP.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_WP, action=GET_DATA, numberOfVariable=8)
	private static void getDataWP(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final String internalQuery, final String numRows, final String duration, final String externalQuery) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Five fields, the same as the create connection layout.
	 */
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_PRO, action=SYNCHRONIZE_CONNECTION, numberOfVariable=5)
	private static void synchronizeConnectionPro(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final String dataSourceLibraryId) {
		// Only declares the logged fields through the annotation
	}
	
	@ActionFieldsAnnotation(category=DATA_CONNECTOR_WP, action=SYNCHRONIZE_CONNECTION, numberOfVariable=5)
	private static void synchronizeConnectionWP(final boolean success, final String libraryId, final String libraryPath, final String dataSourceType, final String dataSourceInformation, final String dataSourceLibraryId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * The value is declared as Double, while most other fields here are strings. serviceInstanceId
	 * is seventh.
	 */
	@ActionFieldsAnnotation(category=MONITORING_WP, action=COUNTER, numberOfVariable=7)
	private static void monitoringCounterWP(final boolean success, final String measure, final String unused, final Double value, final String unused2, final String unused3, final String unused4, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Extends the MONITORING average layout with one unused position and serviceInstanceId, for
	 * seven fields.
	 */
	@ActionFieldsAnnotation(category=MONITORING_WP, action=AVERAGE, numberOfVariable=7)
	private static void logMonitoringAverageWP(final boolean success, final String measure, final String unused, final Double mean, final Double min, final Double max, final String unused2, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
		
	/**
	 * Seven fields, including wpSessionId, webAnalysisId and serviceInstanceId in the last three
	 * positions.
	 */
	@ActionFieldsAnnotation(category=ANALYSIS_WP, action=SET_PAGE, numberOfVariable=7)
	private static void logAnalysisSetPageWP(final boolean success, final String libraryId, final String libraryPath, final String pageName, final String unused, final String wpSessionId, final String webAnalysisId, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * The same six fields as the WP page layout, without serviceInstanceId.
	 */
	@ActionFieldsAnnotation(category=ANALYSIS_PRO, action=SET_PAGE, numberOfVariable=6)
	private static void logAnalysisSetPagePro(final boolean success, final String libraryId, final String libraryPath, final String pageName, final String unused, final String wpSessionId, final String webAnalysisId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Same shape as the WP set-page layout, with bookmarkName in the third position.
	 */
	@ActionFieldsAnnotation(category=ANALYSIS_WP, action=APPLY_BOOKMARK, numberOfVariable=7)
	private static void logAnalysisApplyBookmarkWP(final boolean success, final String libraryId, final String libraryPath, final String bookmarkName, final String unused, final String wpSessionId, final String webAnalysisId, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Six fields, like the PRO set-page layout.
	 */
	@ActionFieldsAnnotation(category=ANALYSIS_PRO, action=APPLY_BOOKMARK, numberOfVariable=6)
	private static void logAnalysisApplyBookmarkPro(final boolean success, final String libraryId, final String libraryPath, final String bookmarkName, final String unused, final String wpSessionId, final String webAnalysisId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * wpSessionId sits in the fifth position and serviceInstanceId in the seventh, with unused
	 * placeholders around them.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_WP, action=UPDATE, numberOfVariable=7)
	private static void logLibraryUpdateWP(final boolean success, final String libraryId, final String libraryPath, final String unused1, final String unused2, final String wpSessionId, final String unused3, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Same six-field shape as the JOB_STARTED layout used by logAutomationServicesJobStarted.
	 */
	@ActionFieldsAnnotation(category=AUTOMATION_JOB_AS, action=JOB_FINISHED, numberOfVariable=6)
	private static void logAutomationServicesJobFinished(final boolean success, final String libraryId, final String path, final String jobId, final String status, final String executionTime, final String message) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * The same six positions as the job layouts, under the task category.
	 */
	@ActionFieldsAnnotation(category=AUTOMATION_TASK_AS, action=TASK_FINISHED, numberOfVariable=6)
	private static void logAutomationServicesTaskFinished(final boolean success, final String libraryId, final String path, final String jobId, final String status, final String executionTime, final String message) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * jobId stays in the third position after success, as in the job layouts, and taskClass and
	 * taskName take the fourth and sixth.
	 */
	@ActionFieldsAnnotation(category=AUTOMATION_TASK_AS, action=TASK_STARTED, numberOfVariable=6)
	private static void logAutomationServicesTaskStarted(final boolean success, final String unused1, final String unused2, final String jobId, final String taskClass, final String unused3, final String taskName) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Seven fields, with itemType third and serviceInstanceId seventh.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_WP, action=UPDATE_START, numberOfVariable=7)
	private static void logLibraryUpdateStartWP(final boolean success, final String libraryId, final String path, final String itemType, final String unused1, final String unused2, final String unused3, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Same shape as the LIBRARY_WP update-start layout, under the LOAD_START action.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_WP, action=LOAD_START, numberOfVariable=7)
	private static void logLibraryLoadStartWP(final boolean success, final String libraryId, final String path, final String itemType, final String unused1, final String unused2, final String unused3, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
	
	/**
	 * Seven fields, while the LIBRARY_AS LOAD layout above has only two.
	 */
	@ActionFieldsAnnotation(category=LIBRARY_AS, action=LOAD_START, numberOfVariable=7)
	private static void loadStartLibraryAS(final boolean success, final String libraryId, final String path, final String itemType, final String unused1, final String unused2, final String unused3, final String serviceInstanceId) {
		// Only declares the logged fields through the annotation
	}
}
