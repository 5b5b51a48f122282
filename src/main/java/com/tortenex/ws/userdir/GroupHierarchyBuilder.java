/*
 * Builds a forest of GroupHierarchy trees from the user directory's groups. The constructor reads
 * every group once and records each group under each of its parents in m_groupMap. It also
 * collects parentless and fixed groups as roots and sorts them by name. getGroupHierarchy then
 * walks the map recursively from each root and builds new GroupHierarchy nodes. All directory
 * access happens in the constructor, so later calls reflect the directory as it was at
 * construction.
 */
package com.tortenex.ws.userdir;

import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

class GroupHierarchyBuilder {
	private static final GroupPrincipalImplComparator GROUP_PRINCIPAL_COMPARATOR = new GroupPrincipalImplComparator();
	/**
	 * Maps each group to its direct child groups, in the order the directory returned the
	 * children.
	 */
	private final HashMap<GroupPrincipalImpl, ArrayList<GroupPrincipalImpl>> m_groupMap = new HashMap<GroupPrincipalImpl, ArrayList<GroupPrincipalImpl>>();

	private final ArrayList<GroupPrincipalImpl> m_rootGroups;

	public GroupHierarchyBuilder(final UserDirectoryImpl userDirectory)
			throws DirectoryException {
		final List<GroupPrincipalImpl> groups = userDirectory
				.getGroupPrincipals();

		// Every group gets an empty list first, so leaf groups yield zero-length member arrays and
		// addMember can append without creating lists.
		for (final GroupPrincipalImpl group : groups) {
			m_groupMap.put(group, new ArrayList<GroupPrincipalImpl>());
		}

		final HashSet<GroupPrincipalImpl> rootGroups = new HashSet<GroupPrincipalImpl>();
		for (final GroupPrincipalImpl group : groups) {
			final List<GroupPrincipalImpl> parents = userDirectory
					.getGroups(group);

			// A group with two parents is appended under both, so it appears twice in the output
			// trees.
			if (parents.isEmpty()) {
				rootGroups.add(group);
			} else {
				for (final GroupPrincipalImpl parent : parents) {
					addMember(parent, group);
				}
			}
		}

		// Fixed groups become roots even when they have parents. The set stops a parentless fixed
		// group from being added twice.
		for (final GroupPrincipalImpl defaultGroup : userDirectory
				.getFixedGroups()) {
			if (!rootGroups.contains(defaultGroup)) {
				rootGroups.add(defaultGroup);
			}

		}

		m_rootGroups = new ArrayList<GroupPrincipalImpl>(rootGroups);
		// The order is case-insensitive, so roots named admin, Beta and clerk keep that order;
		// child lists are left unsorted.
		Collections.sort(m_rootGroups, GROUP_PRINCIPAL_COMPARATOR);
	}

	private void addMember(final GroupPrincipalImpl parent,
			final GroupPrincipalImpl member) {
		final ArrayList<GroupPrincipalImpl> memberList = m_groupMap.get(parent);
		memberList.add(member);
	}

	/**
	 * Works depth-first, building child hierarchies before their parent node, and assumes the
	 * parent links contain no cycle.
	 */
	private GroupHierarchy getGroupHierarchy(final GroupPrincipalImpl group) {
		final ArrayList<GroupPrincipalImpl> members = m_groupMap.get(group);

		final GroupHierarchy[] memberHierarchies = new GroupHierarchy[members
				.size()];
		for (int i = 0; i < members.size(); i++) {
			memberHierarchies[i] = getGroupHierarchy(members.get(i));
		}

		final GroupPrincipalRef groupRef = new GroupPrincipalRef(group);
		final GroupHierarchy groupHierarchy = new GroupHierarchy(groupRef,
				memberHierarchies);

		return groupHierarchy;
	}

	public List<GroupHierarchy> getGroupHierarchy() {
		final List<GroupHierarchy> groupHierarchy = new ArrayList<GroupHierarchy>(
				m_rootGroups.size());
		for (int i = 0; i < m_rootGroups.size(); i++) {
			groupHierarchy.add(getGroupHierarchy(m_rootGroups.get(i)));
		}
		return groupHierarchy;
	}

	private static class GroupPrincipalImplComparator implements
			Comparator<GroupPrincipalImpl>, Serializable {
		private static final long serialVersionUID = -3063976858188181798L;

		@Override
		public int compare(final GroupPrincipalImpl o1,
				final GroupPrincipalImpl o2) {
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	}
}
