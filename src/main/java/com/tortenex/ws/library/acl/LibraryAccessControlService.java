package com.tortenex.ws.library.acl;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.library.AbstractLibraryService;
import com.tortenex.ws.library.LibraryException;
import com.tortenex.ws.library.LibraryManager;
import com.tortenex.ws.library.StorageException;
import com.tortenex.ws.userdir.ReferenceUtil;
import com.tortenex.ws.userdir.TortenexPrincipalRef;
import com.tortenex.ws.userdir.UserDirectoryWebServiceException;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.logging.log4j.Logger;

/**
 * Web service for Library item access control.
 * 
 */
@WebService(targetNamespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class LibraryAccessControlService extends AbstractLibraryService {

	private static final String CLASS = LibraryAccessControlService.class.getName();

	private static final Logger s_log = LogManager.getLogger(CLASS);

	private final AccessControl m_accessControl;

	private final UserDirectoryImpl m_userDirectory;

	public LibraryAccessControlService(LibraryManager libraryManager, UserDirectoryImpl userDirectory) {
		// The access control implementation is taken from the library manager once, when the
		// service is built.
		m_accessControl = libraryManager.getAccessControl();
		m_userDirectory = userDirectory;
	}

	/**
	 * Removes all permissions for the item. If recursive, all children will also
	 * be cleared of their permissions.
	 * 
	 * @param item
	 *            the item to remove permissions for.
	 * @param recursive
	 *            remove all permissions on children.
	 * 
	 * @throws LibraryException
	 *             if an error occurs
	 */
	@WebMethod
	public void clearAllPermissions(@WebParam(name = "item") Guid item, @WebParam(name = "recursive") boolean recursive)
			throws LibraryException {
		try {
			m_accessControl.clearAllPermissions(item, recursive, getCaller());
		} catch (StorageException ex) {
			throw toLibraryException(ex, "clearAllPermissions");
		} catch (RuntimeException ex) {
			// RuntimeExceptions go through the same toLibraryException conversion as
			// StorageExceptions, tagged with the operation name, so web clients see both kinds in
			// one form.
			throw toLibraryException(ex, "clearAllPermissions");
		}
	}

	/**
	 * Returns an AccessControlEntry containing all the permissions associated
	 * with the action that the current principal tried to apply to an object.
	 * 
	 * @param item
	 *            the action which we want to check permissions for
	 * @return an AccessControlEntry containing all the permissions associated
	 *         with the action that a principal tried to apply to an object
	 * @throws LibraryException
	 *             if an error occurs while checking for permissions
	 */
	@WebMethod
	public List<AccessControlEntryRef> getEffectivePermissions(@WebParam(name = "item") Guid item)
			throws LibraryException {
		try {
			List<AccessControlEntry> aces = m_accessControl.getEffectivePermissions(item);
			return toReferences(aces);
		} catch (StorageException ex) {
			throw toLibraryException(ex, "getEffectivePermissions");
		} catch (RuntimeException ex) {
			throw toLibraryException(ex, "getEffectivePermissions");
		}
	}

	/**
	 * Returns all explicitly defined permissions for a specific item.
	 * 
	 * @param item
	 *            the action which we want to check permissions for
	 * @return a list of access control entries for the item
	 * @throws LibraryException
	 *             if an error occurs while checking for permissions
	 */
	@WebMethod
	public List<AccessControlEntryRef> getExplicitPermissions(@WebParam(name = "item") Guid item)
			throws LibraryException {
		try {
			List<AccessControlEntry> aces = m_accessControl.getExplicitPermissions(item);
			return toReferences(aces);
		} catch (StorageException ex) {
			throw toLibraryException(ex, "getExplicitPermissions");
		} catch (RuntimeException ex) {
			throw toLibraryException(ex, "getExplicitPermissions");
		}
	}

	/**
	 * Removes all explicitly assigned permissions for the principal from the
	 * library item.
	 * 
	 * @throws LibraryException
	 *             if an exception occurs
	 */
	@WebMethod
	public void removePermissions(@WebParam(name = "item") Guid item,
			@WebParam(name = "principal") TortenexPrincipalRef principalRef) throws LibraryException {
		try {
			// A null principalRef throws NullPointerException here, and the RuntimeException catch
			// converts it.
			TortenexPrincipalImpl principal = lookupPrincipal(principalRef.getGuid());
			if (principal == null) {
				throw new LibraryException(LibraryException.Keys.ILLEGAL_ARGUMENT,
						"The principal " + principalRef + " does not exist.");
			}
			m_accessControl.removePermissions(item, principal, getCaller());
		} catch (StorageException ex) {
			throw toLibraryException(ex, "removePermissions");
		} catch (RuntimeException ex) {
			throw toLibraryException(ex, "removePermissions");
		}
	}

	/**
	 * Applies all permissions. Replaces any existing permissions for the item.
	 * 
	 * @throws LibraryException
	 *             if an error occurs
	 */
	@WebMethod
	public void setPermissions(@WebParam(name = "item") Guid item,
			@WebParam(name = "aces") List<AccessControlEntryRef> aces) throws LibraryException {
		try {
			// A missing or empty list is rejected before any lookup, so this call never passes an
			// empty list on.
			if (aces == null || aces.isEmpty()) {
				throw new LibraryException(LibraryException.Keys.ILLEGAL_ARGUMENT,
						"The list of access control entries cannot be empty.");
			}
			List<AccessControlEntry> entries = new ArrayList<AccessControlEntry>(aces.size());
			// Every principal is resolved before anything is stored. The first unknown principal
			// aborts the whole call, and no permissions change.
			for (AccessControlEntryRef ref : aces) {
				TortenexPrincipalImpl principal = lookupPrincipal(ref.getPrincipal().getGuid());
				if (principal == null) {
					throw new LibraryException(LibraryException.Keys.ILLEGAL_ARGUMENT,
							"The principal " + ref.getPrincipal() + " does not exist.");
				}
				// EnumSet.copyOf throws for a null permission set, and for an empty one that is
				// not an EnumSet. The RuntimeException catch converts either.
				entries.add(new AccessControlEntry(ref.getItem(), ref.getPermissions(), principal));
			}
			m_accessControl.setPermissions(item, entries, getCaller());
		} catch (StorageException ex) {
			throw toLibraryException(ex, "setPermissions");
		} catch (RuntimeException ex) {
			throw toLibraryException(ex, "setPermissions");
		}
	}

	private TortenexPrincipalImpl lookupPrincipal(String guid) throws StorageException {
		try {
			// Timeouts become CONNECTION_TIMEOUT and keep the directory's message. Any other
			// DirectoryException becomes INTERNAL_ERROR. A null return means no such principal and
			// is left to the callers.
			return m_userDirectory.getPrincipal(Guid.parseGuid(guid));
		} catch (ConnectionTimeoutDirectoryException e) {
			throw new StorageException(StorageException.Fault.CONNECTION_TIMEOUT, e, e.getMessage());
		} catch (DirectoryException e) {
			throw new StorageException(StorageException.Fault.INTERNAL_ERROR, e);
		}
	}

	private List<AccessControlEntryRef> toReferences(final List<AccessControlEntry> aces) throws StorageException {
		try {
			// The order of the entries is kept. A principal that cannot be turned into a reference
			// fails the whole list with INTERNAL_ERROR.
			List<AccessControlEntryRef> result = new ArrayList<AccessControlEntryRef>(aces.size());
			for (AccessControlEntry ace : aces) {
				// The inherited-from item is passed through, so clients can see which ancestor an
				// inherited entry comes from.
				result.add(new AccessControlEntryRef(ace.getItem(), ace.getPermissions(),
						ReferenceUtil.toReference(ace.getPrincipal()), ace.getItemInheritedFrom()));
			}
			return result;
		} catch (UserDirectoryWebServiceException ex) {
			throw new StorageException(StorageException.Fault.INTERNAL_ERROR, ex);
		}
	}

	@Override
	protected Logger getLogger() {
		return s_log;
	}
}
