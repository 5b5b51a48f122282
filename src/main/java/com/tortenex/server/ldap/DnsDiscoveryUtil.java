package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.logging.log4j.Logger;

public final class DnsDiscoveryUtil
	{
	/**
	 * Matches "PRIO WEIGHT PORT TARGET." with one or more spaces between fields. The target must
	 * end with a dot, so a bare "." target does not match.
	 */
	private static final Pattern SRV_RR_PATTERN = Pattern.compile("^(\\d+) +(\\d+) +(\\d+) +([\\w\\.-]+)\\.$");

	private static final Logger s_log = LogManager.getLogger(DnsDiscoveryUtil.class.getName());

	private DnsDiscoveryUtil()
		{
		}

	/**
	 * Returns the domain name of the server host.
	 *
	 * @return the domain name of the server host
	 * @throws UnknownHostException if the domain name cannot be discovered
	 */
	public static String getDomainName() throws UnknownHostException
		{
		InetAddress localHost = InetAddress.getLocalHost();
		// A loopback address carries no usable domain, so it is treated as undiscoverable.
		if (localHost.isLoopbackAddress())
			{
			throw new UnknownHostException();
			}

		String hostName = localHost.getCanonicalHostName();
		// When reverse lookup fails, the canonical name comes back as the IP address text.
		if (hostName == null || hostName.equals(localHost.getHostAddress()))
			{
			throw new UnknownHostException();
			}

		if (hostName.indexOf(".") < 0)
			{
			throw new UnknownHostException();
			}
		else
			{
			// Everything after the first dot: "host.corp.example" gives "corp.example".
			return hostName.substring(hostName.indexOf(".") + 1);
			}
		}

	/**
	 * Returns the LDAP server urls that are discovered in the domain using DNS SRV records. The server urls are kept in the order the DNS lookup returns them.
	 *
	 * @param domainName the DNS domain name.
	 * @return a list of LDAP server urls in the domain, or null if the lookup failed.
	 * @throws NamingException if any error occurred.
	 */
	public static List<String> getLdapServers(String domainName) throws NamingException
		{
		// setup the initial directory context
		DirContext dnsContext = null;
		NamingEnumeration<? extends Attribute> dnsRecords = null;
		try
			{
			Hashtable<String, String> env = new Hashtable<String, String>();
			// Uses the DNS provider for JNDI that ships with the JDK.
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
			dnsContext = new InitialDirContext(env);

			// get the LDAP servers in the domain
			Attributes dnsQueryResult = dnsContext.getAttributes("_ldap._tcp." + domainName, new String[] { "SRV" });

			// did we find any results?
			if (dnsQueryResult == null)
				{
				s_log.debug("No _ldap._tcp SRV records could be found");
				// Null means no records or a failed lookup. An empty list means records were found
				// but none parsed.
				return null;
				}

			// read the records and keep their order
			ArrayList<String> ldapServers = new ArrayList<String>();
			dnsRecords = dnsQueryResult.getAll();
			while (dnsRecords.hasMoreElements())
				{
				// format of the record is "PRIO WEIGHT PORT URL"
				// example: "0 100 389 server.corp.example."
				Attribute attributes = dnsRecords.next();
				Enumeration values = attributes.getAll();
				while (values.hasMoreElements())
					{
					String dnsRecord = values.nextElement().toString();
					Matcher matcher = SRV_RR_PATTERN.matcher(dnsRecord);
					if (matcher.matches())
						{
						// extract the all tokens
						String priority = matcher.group(1);
						String weight = matcher.group(2);
						String port = matcher.group(3);
						String ldapServer = matcher.group(4);

						String ldapServerURL = "ldap://" + ldapServer + ":" + port;
						s_log.debug("Discovered SRV record in DNS: " + ldapServerURL + " with weight " + weight + " and priority " + priority);
						ldapServers.add(ldapServerURL);
						}
					else
						{
						s_log.warn("Error parsing DNS record: " + dnsRecord);
						}
					}
				}
			return ldapServers;
			}
		catch (Exception e)
			{
			// Every failure is logged and reported as null rather than thrown.
			s_log.warn("Error performing DNS lookup for: " + domainName, e);
			return null;
			}
		finally
			{
			// The record enumeration is closed before the context. Close errors are logged and
			// never mask the result.
			if (dnsRecords != null) try
				{
				dnsRecords.close();
				}
			catch (Exception e)
				{
				s_log.warn("Error closing DNS context", e);
				}
			if (dnsContext != null) try
				{
				dnsContext.close();
				}
			catch (Exception e)
				{
				s_log.warn("Error closing DNS context", e);
				}
			}
		}
	}
