/*
 * In-memory WinConnector that maps each domain name to a table of user names and SIDs. Lookups on
 * an unknown domain return null or empty arrays instead of failing. The add and remove methods
 * change the tables after construction.
 */
package com.tortenex.server.userdir.win;

import com.tortenex.server.util.win.WinConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class MockConnector implements WinConnector {
	/**
	 * Domain keys are matched exactly as given, with no trimming or case folding.
	 */
	private final HashMap<String,Map<String,String>> m_directories;
	
	MockConnector() {
		m_directories = new HashMap<String,Map<String,String>>();
	}
	MockConnector(String domain, Map<String,String> principals) {
		m_directories = new HashMap<String,Map<String,String>>();
		m_directories.put(domain, new HashMap<String,String>(principals));
	}

	MockConnector(Map<String,Map<String,String>> directories) {
		// Copies only the outer map. The inner per-domain maps stay shared with the caller, so
		// addPrincipal on an existing domain also changes the caller's map.
		m_directories = new HashMap<String,Map<String,String>>(directories);
	}

	public String getUserPrincipalSID(String domain, String username) {
		Map<String,String> directory = m_directories.get(domain);
		if (directory == null)
			return null;
		return directory.get(username);
	}
	
	/**
	 * Reverse lookup by linear scan. If several users share one SID, the first one in HashMap
	 * iteration order is returned.
	 */
	public String getUserPrincipalName(String domain, String sid) {
		Map<String,String> directory = m_directories.get(domain);
		if (directory == null)
			return null;
		if ((sid == null) || !directory.containsValue(sid))
			return null;
		Iterator<String> users = directory.keySet().iterator();
		while (users.hasNext()) {
			String username = users.next();
			String usersid = directory.get(username);
			if (sid.equals(usersid))
				return username;
		}
		return null;
	}
	
	@Override
	public String[] getUserPrincipals(String domain, String searchExp) {
		Map<String,String> directory = m_directories.get(domain);
		if (directory == null)
			return new String[0];
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> keys = directory.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// The prefix match is case-sensitive: 'ad' matches 'admin' but not 'Admin'. A null
			// searchExp returns every user.
			if (searchExp != null && !key.startsWith(searchExp))
				continue;
			list.add(key);
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Returns two parallel arrays: index 0 holds the names, and index 1 holds the SID for the name
	 * at the same position.
	 */
	public String[][] getUserPrincipalSIDs(String domain, String searchExp) {
		Map<String,String> directory = m_directories.get(domain);
		if (directory == null)
			return new String[][] {new String[0], new String[0]};
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> keys = directory.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			if (searchExp != null && !key.startsWith(searchExp))
				continue;
			list.add(key);
		}
		int size = list.size();
		String[][] principals = new String[][] {new String[size], new String[size]}; 
		for (int i = 0; i < size; i++) {
			principals[0][i] = list.get(i);
			principals[1][i] = directory.get(principals[0][i]);
		}
		return principals;
	}

	public void addPrincipals(String domain, Map<String,String> principals) {
		if (principals != null) {
			Iterator<String> names = principals.keySet().iterator();
			while (names.hasNext()) {
				String name = names.next();
				String sid = principals.get(name);
				addPrincipal(domain, name, sid);
			}
		}
	}
	
	/**
	 * Creates the domain table on first use. Adding a name that already exists replaces its SID.
	 */
	public void addPrincipal(String domain, String name, String sid) {
		Map<String,String> directory = m_directories.get(domain);
		if (directory == null) {
			directory = new HashMap<String,String>();
			m_directories.put(domain, directory);
		}
		directory.put(name, sid);
	}
	
	public void removePrincipal(String domain, String name) {
		Map<String,String> directory = m_directories.get(domain);
		if (directory != null)
			directory.remove(name);
	}
}
