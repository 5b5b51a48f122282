/*
 * Converts server-side principals into web-service reference objects, one at a time or a list at a
 * time. The general toReference dispatches on the runtime type to the user or the group
 * constructor, while the typed overloads skip that check. Each overload maps null to null, and the
 * list methods keep order and length.
 */
package com.tortenex.ws.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public final class ReferenceUtil {
	private static Logger s_log = LogManager.getLogger(ReferenceUtil.class
			.getName());

	private ReferenceUtil() {
	}

	/**
	 * Any subtype other than user or group is logged with its class and reported as an
	 * INTERNAL_ERROR fault with an empty message.
	 */
	public static TortenexPrincipalRef toReference(
			final TortenexPrincipalImpl principal)
			throws UserDirectoryWebServiceException {
		if (principal == null) {
			return null;
		} else if (principal instanceof UserPrincipalImpl) {
			return new UserPrincipalRef((UserPrincipalImpl) principal);
		} else if (principal instanceof GroupPrincipalImpl) {
			return new GroupPrincipalRef((GroupPrincipalImpl) principal);
		} else {
			s_log.error("Illegal principal type: " + principal.getClass());
			throw new UserDirectoryWebServiceException(
					UserDirectoryWebServiceException.Keys.INTERNAL_ERROR, "");
		}
	}

	/**
	 * The typed overloads cannot meet an unknown subtype, so they throw nothing.
	 */
	public static UserPrincipalRef toReference(final UserPrincipalImpl principal) {
		if (principal == null) {
			return null;
		} else {
			return new UserPrincipalRef(principal);
		}
	}

	public static GroupPrincipalRef toReference(final GroupPrincipalImpl principal) {
		if (principal == null) {
			return null;
		} else {
			return new GroupPrincipalRef(principal);
		}
	}

	public static List<TortenexPrincipalRef> principalsToReferences(
			final List<? extends TortenexPrincipalImpl> principals)
			throws UserDirectoryWebServiceException {
		final List<TortenexPrincipalRef> collection = new ArrayList<TortenexPrincipalRef>(
				principals.size());

		// The element type is TortenexPrincipalImpl, so the checked dispatcher runs. Null elements
		// become null entries, and a null list throws NullPointerException.
		for (final TortenexPrincipalImpl ref : principals) {
			collection.add(toReference(ref));
		}

		return collection;
	}

	/**
	 * The element type selects the UserPrincipalImpl overload, so no type dispatch runs. A null
	 * element becomes a null entry, and a null list throws NullPointerException.
	 */
	public static List<UserPrincipalRef> usersToReferences(
			final List<UserPrincipalImpl> principals)
			throws UserDirectoryWebServiceException {
		final List<UserPrincipalRef> collection = new ArrayList<UserPrincipalRef>(
				principals.size());

		for (final UserPrincipalImpl p : principals) {
			collection.add(toReference(p));
		}

		return collection;
	}

	/**
	 * Works like usersToReferences, through the GroupPrincipalImpl overload.
	 */
	public static List<GroupPrincipalRef> groupsToReferences(
			final List<GroupPrincipalImpl> principals)
			throws UserDirectoryWebServiceException {
		final List<GroupPrincipalRef> collection = new ArrayList<GroupPrincipalRef>(
				principals.size());

		for (final GroupPrincipalImpl p : principals) {
			collection.add(toReference(p));
		}

		return collection;
	}
}
