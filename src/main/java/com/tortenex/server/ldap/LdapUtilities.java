package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.SearchResult;

import org.apache.logging.log4j.Logger;

/**
 * Static helpers for converting between LDAP names, JNDI-escaped names and search filter values.
 * The class has no instances.
 */
public final class LdapUtilities
{
	private static final Logger s_log = LogManager.getLogger(LdapUtilities.class.getName());

	/**
	 * The userAccountControl flag bit that marks a disabled account. isAccountEnabled tests only
	 * this bit.
	 */
	private static final long ACTIVE_DIRECTORY_USER_ACCOUNT_CONTROL_ACCOUNT_DISABLED = 0x0002;

	private LdapUtilities(){
	}

	/**
	 * Converts the {@link SearchResult} to a canonical LDAP name.
	 * 
	 * @param result The LDAP <code>SearchResult</code>
	 * @param contextName The (canonical) name of the LDAP context  
	 * @return The canonical LDAP name of the result. 
	 */
	public static String getLdapNameFrom(SearchResult result, String contextName){
		// A result from a SearchResult is relative and the name returned 
		// from SearchResult.getName() is escaped. A result from, for 
		// example, LdapName.getSuffix(~) is not relative, contextName 
		// must be an empty string and the name is not escaped (i.e.
		// the name returned from the enumeration). 
		
		// The SearchResult.relative is not relative if the search result
		// is based on a URL rather than the current search context.
		String name = result.getName();
		// A relative name is appended to the context. Example: name "cn=a" in context "dc=x,dc=y"
		// gives "cn=a,dc=x,dc=y".
		if(result.isRelative()){
			// An empty relative name means the result is the context entry itself.
			if(StringUtil.isEmpty(name)){
				return contextName;
			}
			
			switch(name.charAt(0)){
			case '\'':
			case '"':
				// Handle the special case here, if the relative name
				// is a single quoted, but not escaped, name.
				char quote = name.charAt(0);
				// When the closing quote matches, the outer quotes are stripped and inner escaped
				// quotes reduced, so 'cn=o\'b' gives cn=o'b. Without a closing quote the name is
				// kept as is.
				if(name.charAt(name.length() - 1) == quote){
					return unescapeQuote(name.substring(1, name.length() - 1), quote) + ',' + contextName;
				}else{
					return name + ',' + contextName;
				}
			}
			
			// Only a backslash before '/', '"', '\'' or '\' is removed here. RFC2253 escapes such
			// as "\," stay, so the result is still a DN.
			return unescapeJndiName(name) + ',' + contextName;
		}

		try{
			URI uri = new URI(name);
			String path = uri.getPath();
			// An opaque URI such as "ldap:cn=a" has no path, so the raw name is returned.
			if(path == null){
				s_log.debug("The LDAP URL doesn't contain a DN");
				return name;
			}
			// A path without a leading slash, as from a name without a scheme, is already the DN.
			if(!path.startsWith("/")){
				return path;
			}
			// Remove the starting slash
			return path.substring(1);
		}catch(URISyntaxException e){
			// An unparseable name falls back to the raw string instead of failing the caller.
			s_log.debug("Invalid LDAP URL returned from SearchResult", e);
			return name;
		}
	}

	/**
	 * Creates a JNDI name suitable for JNDI walk and search operations (escaping, 
	 * and so on). 
	 * 
	 * @param ldapName The name of a LDAP node.
	 * @return A JNDI name (i.e. escaped) of the LDAP name.
	 */
	public static String getJndiNameFor(String ldapName){
		return escapeJndiName(ldapName);
	}
	
	/**
	 * Unescapes the LDAP name, if necessary.
	 * 
	 * @param name The LDAP name to unescape (if necessary).
	 * @return The unescaped <code>name</code>.
	 */
	public static String unescapeLdapName(String name){
		// Fast path: if no listed escape is found, the same instance is returned without copying.
		escapeScan: for(int i = 0; i < name.length(); i++){
			switch(name.charAt(i)){
			// special characters from RFC2253
			case '\\':
				if(i + 1 == name.length()){
					break escapeScan;
				}

				switch(name.charAt(i + 1)){
				case ',':
				case '+':
				case '"':
				case '\\':
				case '<': 
				case '>':
				case ';':
				case '=':
				case '#':
					{
						// Everything before i holds no escape and is copied as is. The capacity is
						// only a sizing hint.
						StringBuilder buf = new StringBuilder((int)(name.length() * 1.5));
						buf.append(name.substring(0, i));
						
						for(int j = i; j < name.length(); j++){
							char ch = name.charAt(j);
							
							switch(ch){
							case '\\':
								if(j + 1 == name.length()){
									buf.append(ch);
									break;
								}
								
								switch(name.charAt(j + 1)){
								case ',':
								case '+':
								case '"':
								case '\\':
								case '<': 
								case '>':
								case ';':
								case '=':
								case '#':
									// ++j consumes the escaped character, so an escaped backslash
									// cannot start a second escape. Input \\, (two backslashes,
									// comma) yields \, rather than a bare comma.
									buf.append(name.charAt(++j));
									break;
								// Other escapes, including hex pairs like \2C, keep their
								// backslash.
								default:
									buf.append(ch);
								}
								break;
							default:
								buf.append(ch);
							}
						}
						
						return buf.toString();
					}
				}
			}
		}
		
		// The name does not contain any special characters
		return name;		
	}

	/**
	 * Escapes a search filter value (a term from RFC2254) using the following rules:
	 * 
	 * All occurrences of RFC2254 special characters are replaced with the corresponding
	 * hex-pair. 
	 * <ul>
	 * <li>'*' Asterisk</li>
	 * <li>'(' Open Parentheses</li>
	 * <li>')' Close Parentheses</li>
	 * <li>'\' Backslash</li>
	 * <li>Null</li>
	 * </ul>
	 * 
	 * 
	 * @param value The value from a search filter that contains special RFC2254 
	 * characters and escape them.
	 * 
	 * @return The value where the special RFC2234 characters have been escaped as
	 * hex-pairs.
	 */
	public static String escapeSearchFilterValue(String value){
		return escapeSearchFilterValue(value, false);
	}
	
	/**
	 * Escapes a search filter value (a term from RFC2254) using the following rules:
	 * 
	 * All occurrences of RFC2254 special characters are replaced with the corresponding
	 * hex-pair. 
	 * <ul>
	 * <li>'*' Asterisk if <code>allowWildCards</code> is <code>false</code></li>
	 * <li>'(' Open Parentheses</li>
	 * <li>')' Close Parentheses</li>
	 * <li>'\' Backslash</li>
	 * <li>Null</li>
	 * </ul>
	 * 
	 * @param value The value from a search filter that contains special RFC2254 
	 * characters and escape them.
	 * @param allowWildCards A flag to indicate if wild cards are allowed.
	 * 
	 * @return The value where the special RFC2234 characters have been escaped as
	 * hex-pairs.
	 */
	public static String escapeSearchFilterValue(String value, boolean allowWildCards){
		int i;
		// With wildcards allowed, '*' still enters the copy loop but is written back unchanged.
		String wildCard = allowWildCards ? "*" : "\\2a";
		
		escapeScan: for(i = 0; i < value.length(); i++){
			switch(value.charAt(i)){
			case 0x00:	// null
			case '*':	// asterisk
			case '(':	// open parentheses
			case ')':	// close parentheses 
			case '\\':	// backslash
				break escapeScan;
			}
		}

		if(i != value.length()){
			// Example: "a*(b" gives "a\2a\28b", or "a*\28b" when wildcards are allowed.
			StringBuilder buf = new StringBuilder((int)(value.length() * 1.5));
			buf.append(value.substring(0, i));
			
			for(int j = i; j < value.length(); j++){
				char ch = value.charAt(j);
				
				switch(ch){
				case 0x00:
					buf.append("\\00");
					break;
				case '*':
					buf.append(wildCard);
					break;
				case '(':
					buf.append("\\28");
					break;
				case ')':
					buf.append("\\29");
					break;
				case '\\':
					buf.append("\\5c");
					break;
				default:
					buf.append(ch);
				}
			}
			
			return buf.toString();
		}
		
		// The name does not contain any special characters
		return value;		
	}

	/**
	 * Unescapes the JNDI name, if necessary.
	 * 
	 * @param name The JNDI name to unescape.
	 * 
	 * @return The unescaped <code>name</code>.
	 */
	private static String unescapeJndiName(String name){
		// This is the reverse of escapeJndiName: "a\/b" gives "a/b". A lone trailing backslash is
		// kept.
		escapeScan: for(int i = 0; i < name.length(); i++){
			switch(name.charAt(i)){
			// special characters from RFC2253
			case '\\':
				if(i + 1 == name.length()){
					break escapeScan;
				}

				switch(name.charAt(i + 1)){
				case '/':
				case '"':
				case '\'':
				case '\\':
					{
						StringBuilder buf = new StringBuilder((int)(name.length() * 1.5));
						buf.append(name.substring(0, i));
						
						for(int j = i; j < name.length(); j++){
							char ch = name.charAt(j);
							
							switch(ch){
							case '\\':
								if(j + 1 == name.length()){
									buf.append(ch);
									break;
								}
								
								switch(name.charAt(j + 1)){
								case '/':
								case '"':
								case '\'':
								case '\\':
									buf.append(name.charAt(++j));
									break;
								default:
									buf.append(ch);
								}
								break;
							default:
								buf.append(ch);
							}
						}
						
						return buf.toString();
					}
				}
			}
		}
		
		// The name does not contain any special characters
		return name;		
	}
	
	/**
	 * Unescapes a single quoted name.
	 * 
	 * @param name The name to unescape.
	 * @param quote The quote character.
	 * 
	 * @return The unescaped name contained in the quotes.
	 */
	private static String unescapeQuote(String name, char quote){
		// Only a backslash before the given quote is removed. With quote ', o\'b gives o'b, and
		// other backslashes stay.
		escapeScan: for(int i = 0; i < name.length(); i++){
			switch(name.charAt(i)){
			case '\\':
				if(i + 1 == name.length()){
					break escapeScan;
				}
				
				if(name.charAt(i + 1) == quote){
					StringBuilder buf = new StringBuilder((int)(name.length() * 1.5));
					buf.append(name.substring(0, i));
					
					for(int j = i; j < name.length(); j++){
						char ch = name.charAt(j);
						
						switch(ch){
						case '\\':
							// The bounds check keeps a trailing backslash instead of reading past
							// the end.
							if((j + 1 < name.length()) && (name.charAt(j + 1) == quote)){
								buf.append(name.charAt(++j));
							}else{
								buf.append(ch);
							}
							break;
						default:
							buf.append(ch);
						}
					}
					
					return buf.toString();
				}
			}
		}

		// The name does not contain any escaped quotes
		return name;		
	}

	/**
	 * Escapes the JNDI name for use on JNDI walk and search operations (escaping, and so on). 
	 * 
	 * @param name The name of a LDAP node to be escaped.
	 * @return A JNDI escaped name (i.e. escaped) of the LDAP name.
	 */
	public static String escapeJndiName(String name){
		int i;
		
		// Example: "a/b" gives "a\/b". The backslash itself is escaped too, so unescapeJndiName
		// restores the input exactly.
		escapeScan: for(i = 0; i < name.length(); i++){
			// Check for a character that needs escaping
			switch(name.charAt(i)){
			// special characters from RFC2253
			case '/':
			case '\\':
			case '"':
			case '\'':
				break escapeScan;
			
			}
		}
		
		if(i != name.length()){
			// Escape the special characters
			StringBuilder buf = new StringBuilder((int)(name.length() * 1.5));
			buf.append(name.substring(0, i));

			for(int j = i; j < name.length(); j++){
				char ch = name.charAt(j);

				switch(ch){
				case '"':
				case '/':
				case '\'':
				case '\\':
					buf.append('\\').append(ch);
					break;
				default:
					buf.append(ch);
				}
			}
			
			return buf.toString();
		}
		
		// The name does not contain any special characters
		return name;		
	}
	
	/**
	 * Checks that the LDAP URL is valid.
	 * 
	 * @param ldapUrl The URL to parse.
	 * 
	 * @return <code>true</code> if the ldapUrl is valid, <code>false</code> otherwise 
	 */
	public static boolean parseValidUrl(String ldapUrl) {
		URI ldapUri = null;
		try {
			// URI.create reports malformed syntax as IllegalArgumentException, which maps to
			// false.
			ldapUri = URI.create(ldapUrl);
		} catch (IllegalArgumentException e) {
			return false;
		}
		
		//The ldapUrl must contain a colon.
		if (ldapUri.getScheme() == null) {
			// Without a scheme, a string such as "//host/dc=x" is rejected.
			return false;
		}		
			
		//Tortenex does not support querying something else than LDAP/LDAPS servers (no WLDAP, no CLDAP).
		if ( ! "ldap".equalsIgnoreCase(ldapUri.getScheme()) && 
             ! "ldaps".equalsIgnoreCase(ldapUri.getScheme()) ) {
			return false;
		}
			
		//No fragments
		if (ldapUri.getFragment() != null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Switch from the Active Directory Global Catalog by changing 
	 * the port from 3268 to 389 for plain LDAP and 3269 to 636 for LDAPS.
	 * 
	 * This method will create a clone of the supplied LdapConfig in order
	 * not to change the current config.
	 * 
	 * Non-AD configs are returned as is.
	 * 
	 * @param ldapConfig       Instance of the supplied LDAP config
	 * @return                 LDAP config where the ldaps(s): listed are switched to normal ldap(s):
	 */
	public static LdapConfig switchFromGlobalCatalog(LdapConfig ldapConfig) {
		// Only an ActiveDirectoryLdapConfig is rewritten, and only on a clone, so the caller's
		// config keeps its URLs. Any other type comes back as the same instance.
		if (ldapConfig instanceof ActiveDirectoryLdapConfig) {
			List<String> serverURLs = switchFromGlobalCatalog(ldapConfig.getServers());
			ActiveDirectoryLdapConfig clonedLdapConfig = (ActiveDirectoryLdapConfig)ldapConfig.clone();
			clonedLdapConfig.setServers(serverURLs);
			return clonedLdapConfig;
		}
		return ldapConfig;
	}
	
	/**
	 * Example: an input list could be {"ldap://gc.example:3268"}
	 * @param serverURLs ArrayList of server URL strings
	 * @return a new list of them with the ports 389 or 636
	 */
	public static List<String> switchFromGlobalCatalog(List<String> serverURLs) {
		List<String> newServerURLs = new ArrayList<>();
		
		for (String serverURL : serverURLs) {
			if (serverURL.contains(":3268")) {
				newServerURLs.add(serverURL.replace(":3268", ":389"));
			} else if (serverURL.contains(":3269")) {
				newServerURLs.add(serverURL.replace(":3269", ":636"));
			} else {
				//Don't change the URL
				newServerURLs.add(serverURL);
			}
		}
		return newServerURLs;
	}

	/**
	 * Check if the AD attribute userAccountControl indicates that the account is enabled
	 *  
	 * @param userAccountControl A flag attribute representing a user account status. 
	 * This attribute can contain cumulative values and the rightmost bit of the attribute is the lowest value bit.
	 *   
	 * @return <b>false</b> if the account is disabled<br>
	 * <b>true</b> if the account is enabled or the status is unknown
	 */
	public static boolean isAccountEnabled(String userAccountControl) {
		try {
			// Example: 514 (512 | 2) gives false, and 512 gives true. Null or non-numeric input
			// throws NumberFormatException and falls through to true.
			long uAC = Long.parseLong(userAccountControl);
			if ((uAC & ACTIVE_DIRECTORY_USER_ACCOUNT_CONTROL_ACCOUNT_DISABLED) > 0) {
				return false;
			}
		} catch (NumberFormatException e) {
			// It is not defined which value indicates an inactive account. Default return value is to allow user login.
			s_log.trace("Error parsing the userAccountControl value '" + userAccountControl + "'"); 
		}
		return true;
	}

}
