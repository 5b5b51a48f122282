/*
 * Resolves web-service principal references and GUID strings against the user directory and runs
 * its listing and search queries. Directory and parsing errors become
 * UserDirectoryWebServiceException faults. Single-reference lookups follow a fixed order: null
 * check, GUID parse through convertGuid, directory fetch through lookupPrincipal(Guid), then the
 * existence, type and name checks. Search results go through PrincipalSorter.sort before they are
 * returned, but the plain listing methods return the directory's lists as they come.
 */
package com.tortenex.ws.userdir;

import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.NoSuchPrincipalDirectoryException;
import com.tortenex.server.userdir.PrincipalProperty;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.userdir.util.PrincipalSorter;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class that provides methods for converting a GUID to a
 * UserPrincipalImpl or GroupPrincipalImpl and where other common operations can
 * be placed.
 */
public final class PrincipalHelper {
	/**
	 * Every lookup and query goes to this directory; the helper holds no other state.
	 */
	private final UserDirectoryImpl m_userDirectory;

	public PrincipalHelper(final UserDirectoryImpl userDirectory) {
		m_userDirectory = userDirectory;
	}

	/**
	 * Only the IllegalArgumentException from Guid.parseGuid is translated, into an invalid-GUID
	 * fault that carries the offending string and the cause.
	 */
	private static Guid convertGuid(final String guidString)
			throws UserDirectoryWebServiceException {
		try {
			return Guid.parseGuid(guidString);
		} catch (final IllegalArgumentException e) {
			throw UserDirectoryWebServiceException.createInvalidGuidFault(
					guidString, e);
		}
	}

	/**
	 * A DirectoryException becomes a generic fault through createFromException. Whatever
	 * getPrincipal returns, including null, is passed through, and the reference-based callers
	 * turn null into a no-such-principal fault.
	 */
	public TortenexPrincipalImpl lookupPrincipal(final Guid guid)
			throws UserDirectoryWebServiceException {
		try {
			return m_userDirectory.getPrincipal(guid);
		} catch (final DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		}
	}

	/**
	 * The string is parsed first, so a malformed one fails before any directory access.
	 */
	public TortenexPrincipalImpl lookupPrincipal(final String guid)
			throws UserDirectoryWebServiceException {
		return lookupPrincipal(convertGuid(guid));
	}

	/**
	 * Unlike the reference-based lookups, this makes no null or existence check, so an unknown
	 * GUID adds whatever the directory returns. The first malformed GUID aborts the whole call,
	 * and a null array throws NullPointerException.
	 */
	public List<TortenexPrincipalImpl> lookupPrincipals(final String[] guids)
			throws UserDirectoryWebServiceException {
		final List<TortenexPrincipalImpl> principals = new ArrayList<TortenexPrincipalImpl>(
				guids.length);

		for (int i = 0; i < guids.length; i++) {
			principals.add(lookupPrincipal(convertGuid(guids[i])));
		}

		return principals;
	}

	/**
	 * Confirms that a reference's name agrees with the name of the principal the directory found.
	 */
	private static boolean matches(final String s1, final String s2) {
		return StringUtil.trimmedEquals(s1, s2);
	}

	/**
	 * The GUID alone selects the principal, and the name then has to agree. A reference whose GUID
	 * resolves to a differently named principal gets a name-mismatch fault instead of a result.
	 * Any principal type is accepted.
	 */
	public TortenexPrincipalImpl lookupPrincipal(
			final TortenexPrincipalRef principalRef)
			throws UserDirectoryWebServiceException {
		if (principalRef == null) {
			throw UserDirectoryWebServiceException
					.createNullArgumentFault("principal");
		} else {
			final TortenexPrincipalImpl principal = lookupPrincipal(convertGuid(principalRef
					.getGuid()));
			if (principal == null) {
				throw UserDirectoryWebServiceException
						.createNoSuchPrincipalFault(principalRef);
			} else {
				if (!matches(principalRef.getName(), principal.getName())) {
					throw UserDirectoryWebServiceException
							.createPrincipalNameMismatchFault(principalRef);
				}

				return principal;
			}
		}
	}

	/**
	 * Like lookupPrincipal(TortenexPrincipalRef), but checks the type before the name. A group
	 * GUID yields the invalid-type fault even when its name matches.
	 */
	public UserPrincipalImpl lookupUserPrincipal(final UserPrincipalRef userRef)
			throws UserDirectoryWebServiceException {
		if (userRef == null) {
			throw UserDirectoryWebServiceException
					.createNullArgumentFault("user principal");
		} else {
			final TortenexPrincipalImpl principal = lookupPrincipal(convertGuid(userRef
					.getGuid()));
			if (principal == null) {
				throw UserDirectoryWebServiceException
						.createNoSuchPrincipalFault(userRef);
			} else if (!(principal instanceof UserPrincipalImpl)) {
				throw UserDirectoryWebServiceException
						.createInvalidPrincipalTypeFault(userRef, "user");
			} else {
				if (!matches(userRef.getName(), principal.getName())) {
					throw UserDirectoryWebServiceException
							.createPrincipalNameMismatchFault(userRef);
				}

				return (UserPrincipalImpl) principal;
			}
		}
	}

	/**
	 * Mirrors lookupUserPrincipal for groups: the invalid-type fault comes before the name
	 * comparison, and the null-argument fault names the argument groupRef.
	 */
	public GroupPrincipalImpl lookupGroupPrincipal(
			final GroupPrincipalRef groupRef)
			throws UserDirectoryWebServiceException {
		if (groupRef == null) {
			throw UserDirectoryWebServiceException
					.createNullArgumentFault("groupRef");
		} else {
			final TortenexPrincipalImpl principal = lookupPrincipal(convertGuid(groupRef
					.getGuid()));
			if (principal == null) {
				throw UserDirectoryWebServiceException
						.createNoSuchPrincipalFault(groupRef);
			} else if (!(principal instanceof GroupPrincipalImpl)) {
				throw UserDirectoryWebServiceException
						.createInvalidPrincipalTypeFault(groupRef, "group");
			} else {
				if (!matches(groupRef.getName(), principal.getName())) {
					throw UserDirectoryWebServiceException
							.createPrincipalNameMismatchFault(groupRef);
				}

				return (GroupPrincipalImpl) principal;
			}
		}
	}

	/**
	 * Checks each element for null and for existence but, unlike the single-reference lookup,
	 * compares neither name nor type. A null at index 2 yields a fault described as principal
	 * array element with index #2, and the first failure discards the partial list.
	 */
	public List<TortenexPrincipalImpl> lookupPrincipals(
			final TortenexPrincipalRef[] principalRefs)
			throws UserDirectoryWebServiceException {
		if (principalRefs == null) {
			throw UserDirectoryWebServiceException
					.createNullArgumentFault("princpal array");
		} else {
			final List<TortenexPrincipalImpl> principals = new ArrayList<TortenexPrincipalImpl>(
					principalRefs.length);

			for (int i = 0; i < principalRefs.length; ++i) {
				if (principalRefs[i] == null) {
					final String argumentDescription = "principal array element with index #"
							+ i;

					throw UserDirectoryWebServiceException
							.createNullArgumentFault(argumentDescription);
				} else {
					final TortenexPrincipalImpl principal = lookupPrincipal(convertGuid(principalRefs[i]
							.getGuid()));
					if (principal == null) {
						throw UserDirectoryWebServiceException
								.createNoSuchPrincipalFault(principalRefs[i]);
					}

					principals.add(principal);
				}
			}

			return principals;
		}
	}

	/**
	 * Returns the directory's list as is, without the PrincipalSorter pass that the search
	 * variants apply.
	 */
	public List<UserPrincipalImpl> lookupUserPrincipals()
			throws UserDirectoryWebServiceException {
		try {
			return m_userDirectory.getUserPrincipals();
		} catch (final DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		}
	}

	/**
	 * Searches on the NAME property only. An IllegalArgumentException from the directory is
	 * reported as INVALID_SEARCH_EXPRESSION_ERROR with the expression as its message argument. The
	 * directory's list is passed to PrincipalSorter.sort and then returned.
	 */
	public List<UserPrincipalImpl> lookupUserPrincipals(
			final String searchExpression)
			throws UserDirectoryWebServiceException {
		try {
			final List<UserPrincipalImpl> users = m_userDirectory
					.getUserPrincipals(PrincipalProperty.NAME,
							searchExpression, -1, false);
			PrincipalSorter.sort(users);
			return users;
		} catch (final IllegalArgumentException e) {
			throw new UserDirectoryWebServiceException(
					UserDirectoryWebServiceException.Keys.INVALID_SEARCH_EXPRESSION_ERROR,
					e, new Object[] { searchExpression });
		} catch (final DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		}
	}

	/**
	 * Uses the same fault mapping and sorting as the user search, over a mixed list of users and
	 * groups.
	 */
	public List<? extends TortenexPrincipalImpl> lookupUserAndGroupPrincipals(
			final String searchExpression)
			throws UserDirectoryWebServiceException {
		try {
			final List<? extends TortenexPrincipalImpl> principals = m_userDirectory
					.getPrincipals(searchExpression, -1);
			PrincipalSorter.sort(principals);
			return principals;
		} catch (final IllegalArgumentException e) {
			throw new UserDirectoryWebServiceException(
					UserDirectoryWebServiceException.Keys.INVALID_SEARCH_EXPRESSION_ERROR,
					e, new Object[] { searchExpression });
		} catch (final DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		}
	}

	/**
	 * Unsorted, like lookupUserPrincipals().
	 */
	public List<GroupPrincipalImpl> lookupGroupPrincipals()
			throws UserDirectoryWebServiceException {
		try {
			return m_userDirectory.getGroupPrincipals();
		} catch (final DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		}
	}

	/**
	 * Uses the same fault mapping and PrincipalSorter pass as the user search.
	 */
	public List<GroupPrincipalImpl> lookupGroupPrincipals(
			final String searchExpression)
			throws UserDirectoryWebServiceException {
		try {
			final List<GroupPrincipalImpl> groups = m_userDirectory
					.getGroupPrincipals(searchExpression, -1);
			PrincipalSorter.sort(groups);
			return groups;
		} catch (final IllegalArgumentException e) {
			throw new UserDirectoryWebServiceException(
					UserDirectoryWebServiceException.Keys.INVALID_SEARCH_EXPRESSION_ERROR,
					e, new Object[] { searchExpression });
		} catch (final DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		}
	}

	/**
	 * Unlike lookupPrincipals, each element goes through lookupGroupPrincipal, so a missing GUID,
	 * a non-group principal or a name mismatch each raise their own fault. Null elements are
	 * reported with their index before any lookup.
	 */
	public List<GroupPrincipalImpl> lookupGroupPrincipals(
			final GroupPrincipalRef[] groupRefs)
			throws UserDirectoryWebServiceException {
		if (groupRefs == null) {
			throw UserDirectoryWebServiceException
					.createNullArgumentFault("group principal array");
		}

		final List<GroupPrincipalImpl> principals = new ArrayList<GroupPrincipalImpl>(
				groupRefs.length);

		for (int i = 0; i < groupRefs.length; ++i) {
			if (groupRefs[i] == null) {
				final String argumentDescription = "principal array element with index #"
						+ i;

				throw UserDirectoryWebServiceException
						.createNullArgumentFault(argumentDescription);
			}

			final GroupPrincipalImpl group = lookupGroupPrincipal(groupRefs[i]);
			if (group == null) {
				throw UserDirectoryWebServiceException
						.createNoSuchPrincipalFault(groupRefs[i]);
			}

			principals.add(group);
		}

		return principals;
	}

	/**
	 * The group reference is resolved and validated first, so a bad reference raises the
	 * lookupGroupPrincipal faults; the directory's member list is then sorted and returned. A
	 * NoSuchPrincipalDirectoryException becomes the no-such-principal fault for groupReference
	 * with its cause, and other DirectoryExceptions go through createFromException.
	 */
	public List<? extends TortenexPrincipalImpl> lookupMemberPrincipals(
			final GroupPrincipalRef groupReference)
			throws UserDirectoryWebServiceException {
		try {
			final GroupPrincipalImpl group = lookupGroupPrincipal(groupReference);
			final List<? extends TortenexPrincipalImpl> members = m_userDirectory
					.getMembers(group);
			PrincipalSorter.sort(members);
			return members;
		} catch (final NoSuchPrincipalDirectoryException e) {
			throw UserDirectoryWebServiceException.createNoSuchPrincipalFault(
					groupReference, e);
		} catch (final DirectoryException e) {
			throw UserDirectoryWebServiceException.createFromException(e);
		}
	}
}
