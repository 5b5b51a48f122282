/*
 * Caches principals in an ItemCache created by the shared ItemCacheManager with the given absolute
 * and idle expiry times. The primary key is built from name and domain, and the principal's Guid
 * serves as a secondary key. When the cache is case-insensitive, keys are lower-cased, so lookups
 * by name ignore case. destroy hands the cache back to the manager for removal.
 */
package com.tortenex.server.userdir;

import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheManager;

public class TortenexPrincipalCache<P extends TortenexPrincipalImpl> {
	
	private final boolean m_caseInsensitive;
	private final ItemCache<String, Guid, P> m_cache;
	
	public TortenexPrincipalCache(String name, boolean caseInsensitive, int absoluteExpirationTime, int idleExpirationTime) {
		m_caseInsensitive = caseInsensitive;
		m_cache = ItemCacheManager.getInstance().createItemCache(name, absoluteExpirationTime, idleExpirationTime, true, null);
	}
	
	public void destroy() {
		ItemCacheManager.getInstance().destroyItemCache(m_cache);
	}
	
	public void addPrincipal(P p) {
		String nameKey = createNameKey(p);
		// Adds a principal only when its name key is absent. An existing entry for the same name
		// and domain is kept, not replaced, so removePrincipal must run first to refresh it.
		if (m_cache.get(nameKey) == null) {
			m_cache.put(nameKey, p.getGuid(), p);
		}
	}

	public P getPrincipal(String name, String domainName) {
		String nameKey = createNameKey(name, domainName);
		return m_cache.get(nameKey);
	}

	public P getPrincipal(Guid guid) {
		return m_cache.getSecondary(guid);
	}

	public P removePrincipal(P p) {
		String nameKey = createNameKey(p);
		return m_cache.remove(nameKey);
	}

	public void clear() {
		m_cache.evictAllItems();
	}
	
	private String createNameKey(P p) {
		return createNameKey(p.getName(), p.getDomainName());
	}
	
	private String createNameKey(String name, String domainName) {
		String nameKey = LdapDomainName.format(name, domainName);
		if (m_caseInsensitive) {
			// Lower-casing the whole formatted key makes the same name and domain, spelled in
			// different case, reach one entry.
			nameKey = nameKey.toLowerCase();
		}
		return nameKey;
	}

}
