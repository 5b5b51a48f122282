package com.tortenex.server.util.win;

import com.tortenex.server.jaas.win.WinAuthenticator;

import winhost.WindowsAccountHost;

/**
 * The native connector to the Windows account host: lists the users of a domain and logs users on.
 */
public class WinConnectorImpl implements WinConnector, WinAuthenticator {

	@Override
	public String[] getUserPrincipals(String domain, String searchExp) {
		return WindowsAccountHost.netUserEnum(domain, searchExp);
	}

	@Override
	public int authenticate(String domain, String username, String password) {
		return WindowsAccountHost.logonUser(domain, username, password);
	}
}
