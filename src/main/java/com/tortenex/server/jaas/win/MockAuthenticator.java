package com.tortenex.server.jaas.win;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A mock authenticator for test purposes.
 * <p>
 * -1 is returned if the password for the user is "SE_TCB_NAME_PRIVILEGE"
 * -2 is returned if the password for the user is "SE_CHANGE_NOTIFY_NAME_PRIVILEGE"
 * -3 is returned if the password for the user is "AUTHENTICATION_FAILED"
 * -4 is returned if the password for the user is "ILLEGAL_ARGUMENT"
 * -999 is returned if the password for the user is "UNKNOWN"
 * RuntimeException is thrown if the password for the user is "RUNTIME_EXCEPTION"
 * <p>
 * 1 is returned if the password for the user matches, otherwise -3 is returned.
 * If the domain/user is unknown -3 is returned.
 */
class MockAuthenticator implements WinAuthenticator
	{
	/**
	 * [ domain - [ user - password ]]
	 */
	private final HashMap<String, Map<String, String>> m_directories = new HashMap<String, Map<String, String>>();

	MockAuthenticator()
		{
		super();
		}

	MockAuthenticator(String domain, Map<String, String> principals)
		{
		this();
		// The map is copied, so later changes to the caller's map do not reach this directory. A
		// null map throws NullPointerException.
		m_directories.put(domain, new HashMap<String, String>(principals));
		}

	/** @see WinAuthenticator#authenticate */
	@Override
	public int authenticate(String domain, String username, String password)
		{
		Map<String, String> directory = m_directories.get(domain);
		if (directory == null) return -3;
		String domainPassword = directory.get(username);
		if (domainPassword == null) return -3;
		// These checks look at the stored password, not the supplied one. A user stored with one
		// of these values always gets that result, whatever password is typed.
		if (domainPassword.equals("SE_TCB_NAME_PRIVILEGE")) return -1;
		if (domainPassword.equals("SE_CHANGE_NOTIFY_NAME_PRIVILEGE")) return -2;
		if (domainPassword.equals("AUTHENTICATION_FAILED")) return -3;
		if (domainPassword.equals("ILLEGAL_ARGUMENT")) return -4;
		if (domainPassword.equals("UNKNOWN")) return -999;
		if (domainPassword.equals("RUNTIME_EXCEPTION")) throw new RuntimeException();
		// A null supplied password never matches and falls through to -3.
		if (domainPassword.equals(password)) return 1;
		return -3;
		}

	/**
	 * A null map is ignored. Names already present in the domain get their password replaced.
	 */
	public void addPrincipals(String domain, Map<String, String> principals)
		{
		if (principals != null)
			{
			Iterator<String> names = principals.keySet().iterator();
			while (names.hasNext())
				{
				String name = names.next();
				String password = principals.get(name);
				addPrincipal(domain, name, password);
				}
			}
		}

	public void addPrincipal(String domain, String name, String password)
		{
		Map<String, String> directory = m_directories.get(domain);
		if (directory == null)
			{
			directory = new HashMap<String, String>();
			m_directories.put(domain, directory);
			}
		directory.put(name, password);
		}

	public void removePrincipal(String domain, String name)
		{
		Map<String, String> directory = m_directories.get(domain);
		// An unknown domain or name is silently ignored.
		if (directory != null) directory.remove(name);
		}
	}
