/*
 * Caches user and group principals and, per principal GUID, the set of its group GUIDs. The
 * expiring caches exist only when the enabled property (default true) is set. Two permanent group
 * maps, keyed by GUID and by formatted name, exist either way. Group lookups try the permanent
 * maps first and then fall back to the expiring group cache; user lookups go straight to the user
 * cache. With caching disabled, add, set and invalidate calls do nothing, and user and membership
 * getters return null.
 */
package com.tortenex.server.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheManager;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

/**
 * A cache for users and groups.
 */
public final class UserDirectoryCache {

	private static final Logger s_log = LogManager.getLogger(UserDirectoryCache.class.getName());

	public static final String USER_DIRECTORY_CACHE_ENABLED_PROPERTY = "user-directory.cache.enabled";

	public static final String IDLE_EXPIRATION_TIME_PROPERTY = "user-directory.cache.idle-expiration-time-seconds";

	public static final String ABSOLUTE_EXPIRATION_TIME_PROPERTY = "user-directory.cache.absolute-expiration-time-seconds";

	public static final String ADMIN_IDLE_EXPIRATION_TIME_PROPERTY = "user-directory.cache.admin-idle-expiration-time-seconds";

	public static final String ADMIN_ABSOLUTE_EXPIRATION_TIME_PROPERTY = "user-directory.cache.admin-absolute-expiration-time-seconds";

	public static final String GROUP_MEMBERSHIP_IDLE_EXPIRATION_TIME_PROPERTY = "user-directory.cache.group-membership-idle-expiration-time-seconds";

	public static final String GROUP_MEMBERSHIP_ABSOLUTE_EXPIRATION_TIME_PROPERTY = "user-directory.cache.group-membership-absolute-expiration-time-seconds";

	/**
	 * Defaults are in seconds: principals expire after 900 absolute or 300 idle, and group
	 * memberships after 60 for each.
	 */
	public static final int DEFAULT_ABSOLUTE_EXPIRATION_TIME_SECONDS = 15 * 60;

	public static final int DEFAULT_IDLE_EXPIRATION_TIME_SECONDS = 5 * 60;

	public static final int GROUP_MEMBERSHIP_DEFAULT_ABSOLUTE_EXPIRATION_TIME_SECONDS = 1 * 60;

	public static final int GROUP_MEMBERSHIP_DEFAULT_IDLE_EXPIRATION_TIME_SECONDS = 1 * 60;

	/**
	 * When false, all three expiring caches are null, so every method that touches them checks
	 * this flag first.
	 */
	private final boolean m_enabled;

	private final TortenexPrincipalCache<UserPrincipalImpl> m_userCache;

	private final TortenexPrincipalCache<GroupPrincipalImpl> m_groupCache;

	/**
	 * Filled only by addPermanently and never evicted; invalidateCaches and destroy leave both
	 * permanent maps as they are.
	 */
	private final ConcurrentHashMap<Guid, GroupPrincipalImpl> m_permanentGroupCacheByGuid;

	private final ConcurrentHashMap<String, GroupPrincipalImpl> m_permanentGroupCacheByName;

	/**
	 * Maps a principal's GUID to the GUIDs of its groups, using the group-membership expiration
	 * times rather than the principal ones.
	 */
	private final ItemCache<Guid, ?, HashSet<Guid>> m_principalGroupsCache;

	/**
	 * caseInsensitive is passed to both principal caches, and both share the same absolute and
	 * idle times.
	 */
	UserDirectoryCache(ConfigurationProperties configProps, boolean caseInsensitive) {
		m_enabled = configProps.getBoolean(USER_DIRECTORY_CACHE_ENABLED_PROPERTY, true);

		if (m_enabled) {
			int absoluteExpirationTime = configProps.getInteger(ABSOLUTE_EXPIRATION_TIME_PROPERTY,
					DEFAULT_ABSOLUTE_EXPIRATION_TIME_SECONDS);
			int idleExpirationTime = configProps.getInteger(IDLE_EXPIRATION_TIME_PROPERTY, DEFAULT_IDLE_EXPIRATION_TIME_SECONDS);

			int groupMembershipAbsoluteExpirationTime = configProps.getInteger(
					GROUP_MEMBERSHIP_ABSOLUTE_EXPIRATION_TIME_PROPERTY, GROUP_MEMBERSHIP_DEFAULT_ABSOLUTE_EXPIRATION_TIME_SECONDS);
			int groupMembershipIdleExpirationTime = configProps.getInteger(GROUP_MEMBERSHIP_IDLE_EXPIRATION_TIME_PROPERTY,
					GROUP_MEMBERSHIP_DEFAULT_IDLE_EXPIRATION_TIME_SECONDS);
			m_userCache = new TortenexPrincipalCache<UserPrincipalImpl>("user principals", caseInsensitive, absoluteExpirationTime,
					idleExpirationTime);
			m_groupCache = new TortenexPrincipalCache<GroupPrincipalImpl>("group principals", caseInsensitive,
					absoluteExpirationTime, idleExpirationTime);
			m_principalGroupsCache = ItemCacheManager.getInstance().createItemCache("principal groups",
					groupMembershipAbsoluteExpirationTime, groupMembershipIdleExpirationTime, false, null);
		} else {
			m_userCache = null;
			m_groupCache = null;
			m_principalGroupsCache = null;
		}

		// Built regardless of the flag so that addPermanently and the permanent lookups in
		// getGroup still work with caching off.
		m_permanentGroupCacheByGuid = new ConcurrentHashMap<Guid, GroupPrincipalImpl>();
		m_permanentGroupCacheByName = new ConcurrentHashMap<String, GroupPrincipalImpl>();
	}

	void addPermanently(GroupPrincipalImpl group) {
		m_permanentGroupCacheByGuid.put(group.getGuid(), group);
		// The key comes from createNameKey, the same formatting getGroup(String, String) uses, so
		// a group stored here is found by name and domain.
		m_permanentGroupCacheByName.put(createNameKey(group.getName(), group.getDomainName()), group);
	}

	void addPrincipal(GroupPrincipalImpl group) {
		if (m_enabled) {
			// A group already held permanently is not also added to the expiring cache, so it is
			// stored in one place only.
			if (m_permanentGroupCacheByGuid.containsKey(group.getGuid())) {
				return;
			}
			m_groupCache.addPrincipal(group);
		}
	}

	void addPrincipal(TortenexPrincipalImpl principal) {
		if (m_enabled) {
			// Dispatches on runtime type: anything that is not a GroupPrincipalImpl is cast to
			// UserPrincipalImpl, so any other subclass throws ClassCastException.
			if (principal instanceof GroupPrincipalImpl) {
				if (m_permanentGroupCacheByGuid.containsKey(principal.getGuid())) {
					return;
				}
				m_groupCache.addPrincipal((GroupPrincipalImpl) principal);
			} else {
				m_userCache.addPrincipal((UserPrincipalImpl) principal);
			}
		}
	}

	void addPrincipal(UserPrincipalImpl user) {
		if (m_enabled) {
			m_userCache.addPrincipal(user);
		}
	}

	void destroy() {
		s_log.debug("Destroying the user directory cache.");
		if (m_enabled) {
			// Each teardown has its own try block, so a RuntimeException in one is logged and the
			// remaining caches are still destroyed.
			try {
				m_userCache.destroy();
			} catch (RuntimeException e) {
				s_log.error("Error destroying user cache", e);
			}
			try {
				m_groupCache.destroy();
			} catch (RuntimeException e) {
				s_log.error("Error destroying group cache", e);
			}
			try {
				ItemCacheManager.getInstance().destroyItemCache(m_principalGroupsCache);
			} catch (RuntimeException e) {
				s_log.error("Error destroying user recursive groups", e);
			}
		}
	}

	GroupPrincipalImpl getGroup(Guid guid) {
		// Permanent entries win, so a hit here returns even when caching is disabled.
		GroupPrincipalImpl group = m_permanentGroupCacheByGuid.get(guid);
		if (group != null) {
			return group;
		}

		if (m_enabled) {
			return m_groupCache.getPrincipal(guid);
		}

		return null;
	}

	GroupPrincipalImpl getGroup(String name, String domainName) {
		GroupPrincipalImpl group = m_permanentGroupCacheByName.get(createNameKey(name, domainName));
		if (group != null) {
			return group;
		}
		if (m_enabled) {
			return m_groupCache.getPrincipal(name, domainName);
		}

		return null;
	}

	UserPrincipalImpl getUser(Guid guid) {
		if (m_enabled) {
			return m_userCache.getPrincipal(guid);
		}
		return null;
	}

	UserPrincipalImpl getUser(String name, String domainName) {
		if (m_enabled) {
			return m_userCache.getPrincipal(name, domainName);
		}
		return null;
	}

	/**
	 * Returns null when disabled; otherwise it returns whatever the membership cache holds under
	 * the principal's GUID.
	 */
	HashSet<Guid> getPrincipalGroups(TortenexPrincipalImpl principal) {
		if (!m_enabled) {
			return null;
		}
		return m_principalGroupsCache.get(principal.getGuid());
	}

	void removePrincipal(TortenexPrincipalImpl principal) {
		if (m_enabled) {
			if (s_log.isTraceEnabled()) {
				s_log.trace("Removing the principal " + principal + " from the cache.");
			}
			// Removing a group drops only the group entry; membership sets that list its GUID stay
			// in the membership cache until they expire or are evicted.
			if (principal instanceof GroupPrincipalImpl) {
				GroupPrincipalImpl group = (GroupPrincipalImpl) principal;
				m_groupCache.removePrincipal(group);
			} else {
				UserPrincipalImpl user = (UserPrincipalImpl) principal;
				m_userCache.removePrincipal(user);
				// A user's own membership entry is dropped with the user, so a later
				// getPrincipalGroups finds nothing cached for that GUID.
				m_principalGroupsCache.remove(user.getGuid());
			}
		}
	}

	void setPrincipalGroups(TortenexPrincipalImpl principal, HashSet<Guid> groups) {
		if (!m_enabled) {
			return;
		}
		m_principalGroupsCache.put(principal.getGuid(), groups);
	}

	/**
	 * Evicts only the membership cache; cached users and groups, and the permanent maps, stay.
	 */
	void invalidateAdministratorCache() {
		if (m_enabled) {
			m_principalGroupsCache.evictAllItems();
		}
	}

	private String createNameKey(String name, String domainName) {
		return LdapDomainName.format(name, domainName);
	}

	/**
	 * Clears all three expiring caches but not the permanent group maps.
	 */
	public void invalidateCaches() {
		if (m_enabled) {
			m_userCache.clear();
			m_groupCache.clear();
			m_principalGroupsCache.evictAllItems();
		}
	}
}
