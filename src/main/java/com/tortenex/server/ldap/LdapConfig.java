package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.Option;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.transform.CredentialTransformXmlAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Holds configuration settings for an LDAP server.
 */
@XmlRootElement( name = "ldap-config" )
@XmlAccessorType( XmlAccessType.FIELD )
public class LdapConfig implements Cloneable {

	private static Logger s_log = LogManager.getLogger( LdapConfig.class.getName() );

	public static final String DEFAULT_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	public static final ReferralMode DEFAULT_REFERRAL_MODE = ReferralMode.FOLLOW;
	public static final RequestControl DEFAULT_REQUEST_CONTROL = RequestControl.PROBE_CONTROLS;
	public static final Boolean DEFAULT_GROUP_SYNCHRONIZATION_ENABLED = Boolean.FALSE;
	public static final Boolean DEFAULT_FILTER_USERS_BY_GROUPS_ENABLED = Boolean.FALSE;
	/**
	 * This value is not applied when request control is NO_CONTROL.
	 */
	public static final int DEFAULT_PAGE_SIZE = 1000;
	/**
	 * A value of 0 or lower means no import limit.
	 */
	public static final int DEFAULT_IMPORT_LIMIT = -1;

	@XmlElement( name = "id" )
	private String m_id;
	@XmlElement( name = "type" )
	private LdapServerType m_type;
	@XmlElement( name = "initial-context-factory" )
	private String m_initialContextFactory;
	/**
	 * These lists start empty, so the add methods and validation see an empty list rather than
	 * null unless a setter stores null.
	 */
	@XmlElementWrapper( name = "servers" )
	@XmlElement( name = "server" )
	private List<String> m_servers = new ArrayList<String>();
	@XmlElement( name = "username" )
	private String m_username;
	/**
	 * The password passes through CredentialTransformXmlAdapter whenever it is marshalled or
	 * unmarshalled. getTypedLdapConfig goes through that adapter in both directions.
	 */
	@XmlElement( name = "password" )
	@XmlJavaTypeAdapter( CredentialTransformXmlAdapter.class )
	private String m_password;
	@XmlElementWrapper( name = "context-names" )
	@XmlElement( name = "context-name" )
	private List<String> m_contextNames = new ArrayList<String>();
	@XmlElement( name = "referral-mode" )
	private ReferralMode m_referralMode;
	@XmlElement( name = "user-search-filter" )
	private String m_userSearchFilter;
	@XmlElement( name = "user-name-attribute" )
	private String m_userNameAttribute;
	@XmlElementWrapper( name = "custom-properties" )
	@XmlElement( name = "property" )
	private List<Option> m_customProperties = new ArrayList<Option>();
	@XmlElement( name = "security-authentication" )
	private String m_securityAuthentication;
	/**
	 * The TLS lists have no initial value, and null here means none are configured. They are not
	 * copied by clone.
	 */
	@XmlElementWrapper( name = "enabled-tls-protocols" )
	@XmlElement( name = "enabled-tls-protocol" )
	private List<String> m_enabledTLSProtocols;
	@XmlElementWrapper( name = "enabled-tls-cipher-suites" )
	@XmlElement( name = "enabled-tls-cipher-suite" )
	private List<String> m_enabledTLSCipherSuites;
	@XmlElement( name = "authentication-attribute" )
	private String m_authenticationAttribute;
	@XmlElement( name = "request-control" )
	private RequestControl m_requestControl;
	@XmlElement( name = "page-size" )
	private Integer m_pageSize;
	@XmlElement( name = "import-limit" )
	private Integer m_importLimit;
	@XmlElement( name = "group-name-attribute" )
	private String m_groupNameAttribute;
	@XmlElement( name = "group-search-filter" )
	private String m_groupSearchFilter;
	@XmlElement( name = "member-attribute" )
	private String m_memberAttribute;
	@XmlElement( name = "group-synchronization-enabled" )
	private Boolean m_synchronizeGroups;
	@XmlElementWrapper( name = "synchronization-schedules" )
	@XmlElement( name = "schedule" )
	private List<String> m_synchronizationSchedules = new ArrayList<String>();
	@XmlElementWrapper( name = "group-names" )
	@XmlElement( name = "name" )
	private List<String> m_groupsToSynchronize = new ArrayList<String>();
	@XmlElement( name = "ignore-member-groups" )
	private Boolean m_ignoreMemberGroups;
	@XmlElement( name = "supports-member-of" )
	private Boolean m_supportsMemberOf;
	@XmlElement( name = "filter-users-by-groups" )
	private Boolean m_filterUsersByGroups;
	@XmlElementWrapper( name = "domain-names" )
	@XmlElement( name = "name" )
	private List<Option> m_domainNames = new ArrayList<Option>();
	@XmlElement( name = "display-name-attribute" )
	private String m_userDisplayNameAttribute;
	@XmlElement( name = "group-display-name-attribute" )
	private String m_groupDisplayNameAttribute;
	@XmlElement( name = "email-attribute" )
	private String m_emailAttribute;

	@XmlElement( name = "connection-timeout" )
	private Integer m_connectionTimeout;
	@XmlElement( name = "read-timeout" )
	private Integer m_readTimeout;

	@XmlTransient
	private Map<String, LdapDomainName> m_domainNameMappings;
	/**
	 * Username auto-completion is on unless it is turned off explicitly.
	 */
	@XmlTransient
	private boolean m_autoCompleteUsernamesEnabled = true;
	@XmlTransient
	private List<String> m_invalidContextNames;
	/**
	 * The root DSE and the supported-control flags below are set through package-private setters.
	 * Fast bind is the exception, with a public setter.
	 */
	@XmlTransient
	private RootDSE m_rootDSE;
	@XmlTransient
	private boolean m_supportsPagedResultsControl = false;
	@XmlTransient
	private boolean m_supportsVirtualListViewControl = false;
	@XmlTransient
	private boolean m_supportsSortControl = false;
	@XmlTransient
	private boolean m_supportsFastBindControl = false;
	@XmlTransient
	private LdapContextRefreshPolicy m_ldapContextRefreshPolicy;
	@XmlTransient
	private String[] m_userAttributes;
	/**
	 * This stays null until initLdapNames succeeds.
	 */
	@XmlTransient
	private List<LdapName> m_ldapNames;

	/**
	 * JAXB needs this no-arg constructor to create instances during unmarshalling.
	 */
	public LdapConfig() {

	}

	/**
	 * Subclasses use this constructor to get the defaults. The public no-arg constructor leaves
	 * type, page size, import limit and the flags null until XML or setters fill them in. validate
	 * rejects a null type or a null page size.
	 */
	protected LdapConfig( LdapServerType type ) {

		m_type = type;
		m_initialContextFactory = DEFAULT_INITIAL_CONTEXT_FACTORY;
		m_referralMode = DEFAULT_REFERRAL_MODE;
		m_requestControl = DEFAULT_REQUEST_CONTROL;
		m_synchronizeGroups = DEFAULT_GROUP_SYNCHRONIZATION_ENABLED;
		m_filterUsersByGroups = DEFAULT_FILTER_USERS_BY_GROUPS_ENABLED;
		m_pageSize = DEFAULT_PAGE_SIZE;
		m_importLimit = DEFAULT_IMPORT_LIMIT;
	}

	/**
	 * Gets the ID of this LDAP configuration.
	 * 
	 * @return the ID of this LDAP configuration
	 */
	public String getId() {

		return m_id;
	}

	/**
	 * Sets the ID of this LDAP configuration. IDs must be unique across all LDAP configurations.
	 * 
	 * @param id
	 *            the ID of this LDAP configuration
	 */
	public void setId( String id ) {

		m_id = id;
	}

	/**
	 * Gets the type of LDAP server.
	 * 
	 * @return The type of LDAP server.
	 */
	public LdapServerType getType() {

		return m_type;
	}

	/**
	 * Sets the type of LDAP server.
	 * 
	 * @param type
	 *            The type of LDAP server.
	 */
	public void setType( LdapServerType type ) {

		m_type = type;
	}

	/**
	 * Gets the initial context factory.
	 * 
	 * @return the initial context factory
	 */
	public String getInitialContextFactory() {

		return m_initialContextFactory;
	}

	/**
	 * Sets the initial context factory. The default initial context factory is
	 * {@code com.sun.jndi.ldap.LdapCtxFactory}.
	 * 
	 * @param initialContextFactory
	 *            the initial context factory
	 */
	public void setInitialContextFactory( String initialContextFactory ) {

		m_initialContextFactory = initialContextFactory;
	}

	/**
	 * Gets the LDAP server URLs.
	 * 
	 * @return The LDAP server URLs.
	 */
	public List<String> getServers() {

		return m_servers;
	}

	/**
	 * Sets the LDAP server URLs.
	 * 
	 * @param servers
	 *            The LDAP server URLs.
	 */
	public void setServers( List<String> servers ) {

		// The list is stored as given, not copied, so later changes by the caller are visible
		// here.
		m_servers = servers;
	}

	/**
	 * A setter may have stored null, so the list is created on demand before adding.
	 */
	public void addServer( String server ) {

		if ( m_servers == null ) {
			m_servers = new ArrayList<String>();
		}
		m_servers.add( server );
	}

	/**
	 * Gets the service account name.
	 * 
	 * @return The service account name.
	 */
	public String getUsername() {

		return m_username;
	}

	/**
	 * Sets the service account name.
	 * 
	 * @param username
	 *            The service account name.
	 */
	public void setUsername( String username ) {

		m_username = username;
	}

	/**
	 * Gets the service account password.
	 * 
	 * @return The service account password.
	 */
	public String getPassword() {

		return m_password;
	}

	/**
	 * Sets the service account password.
	 * 
	 * @param password
	 *            The service account password.
	 */
	public void setPassword( String password ) {

		m_password = password;
	}

	/**
	 * Gets the configured context names in distinguished name format. Example: "DC=domain,DC=com".
	 * 
	 * @return the configured context names
	 */
	public List<String> getContextNames() {

		return m_contextNames;
	}

	/**
	 * Sets the context names in distinguished name format.
	 * 
	 * @param contextNames
	 *            the context names in distinguished name format
	 */
	public void setContextNames( List<String> contextNames ) {

		m_contextNames = contextNames;
	}

	/**
	 * A setter may have stored null, so the list is created on demand before adding.
	 */
	public void addContextName( String contextName ) {

		if ( m_contextNames == null ) {
			m_contextNames = new ArrayList<String>();
		}
		m_contextNames.add( contextName );
	}

	/**
	 * Gets the referral mode for searches conducted with the LDAP server. Default is {@link ReferralMode#FOLLOW}.
	 * 
	 * @return the referral mode
	 */
	public ReferralMode getReferralMode() {

		return m_referralMode;
	}

	/**
	 * Sets the referral mode for searches conducted with the LDAP server.
	 * 
	 * @param referralMode
	 *            the referral mode
	 */
	public void setReferralMode( ReferralMode referralMode ) {

		m_referralMode = referralMode;
	}

	/**
	 * Gets the configured user search filter.
	 * 
	 * @return The configured user search filter.
	 */
	public String getUserSearchFilter() {

		return m_userSearchFilter;
	}

	/**
	 * Sets the user search filter.
	 * 
	 * @param userSearchFilter
	 *            The user search filter.
	 */
	public void setUserSearchFilter( String userSearchFilter ) {

		m_userSearchFilter = userSearchFilter;
	}

	/**
	 * Gets the attribute to use as user name. This is usually "sAMAccountName" for Active Directory and "uid" for
	 * Sun ONE.
	 * 
	 * @return the attribute to use as the user name
	 */
	public String getUserNameAttribute() {

		return m_userNameAttribute;
	}

	/**
	 * Sets the attribute to use as user name. This is usually "sAMAccountName" for Active Directory and "uid" for Sun
	 * ONE.
	 * 
	 * @param userNameAttribute
	 *            the attribute to use as the user name
	 */
	public void setUserNameAttribute( String userNameAttribute ) {

		m_userNameAttribute = userNameAttribute;
	}

	/**
	 * Gets custom properties for the LDAP configuration.
	 * 
	 * @return the list of custom properties
	 */
	public List<Option> getCustomProperties() {

		return m_customProperties;
	}

	/**
	 * Sets custom properties for the LDAP configuration.
	 * 
	 * @param customProperties
	 *            the list of custom properties
	 */
	public void setCustomProperties( List<Option> customProperties ) {

		m_customProperties = customProperties;
	}

	public void addCustomProperty( String key, String value ) {

		addCustomProperty( new Option( key, value ) );
	}

	/**
	 * A setter may have stored null, so the list is created on demand before adding. Duplicate
	 * keys are not detected.
	 */
	public void addCustomProperty( Option property ) {

		if ( m_customProperties == null ) {
			m_customProperties = new ArrayList<Option>();
		}
		m_customProperties.add( property );
	}

	/**
	 * Gets the configured authentication attribute. This is usually "sAMAccountName" for Active Directory and "uid" for
	 * Sun ONE.
	 * 
	 * @return the configured authentication attribute
	 */
	public String getAuthenticationAttribute() {

		return m_authenticationAttribute;
	}

	/**
	 * Sets the authentication attribute. This is usually "sAMAccountName" for Active Directory and "uid" for Sun ONE.
	 * 
	 * @param authenticationAttribute
	 *            the authentication attribute
	 */
	public void setAuthenticationAttribute( String authenticationAttribute ) {

		m_authenticationAttribute = authenticationAttribute;
	}

	/**
	 * Gets the configured security authentication level, e.g. "simple".
	 * 
	 * @return the configured security authentication level
	 */
	public String getSecurityAuthentication() {

		return m_securityAuthentication;
	}

	/**
	 * Sets the security authentication level, e.g. "simple".
	 * 
	 * @param securityAuthentication
	 *            the security authentication level
	 */
	public void setSecurityAuthentication( String securityAuthentication ) {

		m_securityAuthentication = securityAuthentication;
	}

	/**
	 * Gets the request control, the mechanism by which the server fetches attributes and results from the LDAP server.
	 * Default is {@link RequestControl#PROBE_CONTROLS}.
	 * 
	 * @return the request control
	 */
	public RequestControl getRequestControl() {

		return m_requestControl;
	}

	/**
	 * Sets the request control, the mechanism by which the server fetches attributes and results from the LDAP server.
	 * 
	 * @param requestControl
	 *            the request control
	 */
	public void setRequestControl( RequestControl requestControl ) {

		m_requestControl = requestControl;
	}

	/**
	 * Gets the number of &quot;pages&quot; with attribute values to fetch from the LDAP server at one time. Default is
	 * 1000. This parameter does not apply when {@code requestControl} is set to {@link RequestControl#NO_CONTROL}.
	 * 
	 * @return the number of pages to fetch from the LDAP server at one time
	 */
	public Integer getPageSize() {

		return m_pageSize;
	}

	/**
	 * Sets the number of &quot;pages&quot; with attribute values to fetch from the LDAP server at one time. Default is
	 * 1000. This parameter does not apply when {@code requestControl} is set to {@link RequestControl#NO_CONTROL}.
	 * 
	 * @param pageSize
	 *            the number of pages with attribute values to fetch from the LDAP server at one time
	 */
	public void setPageSize( Integer pageSize ) {

		m_pageSize = pageSize;
	}

	/**
	 * Gets the maximum number of entries to fetch from the LDAP server at one time during import and synchronization.
	 * If this property is set to 0 or lower, there will be no limit. Default is no limit.
	 * 
	 * @return the maximum number of entries to fetch from the LDAP server at one time
	 */
	public Integer getImportLimit() {

		return m_importLimit;
	}

	/**
	 * Sets the maximum number of entries to fetch from the LDAP server at one time during import and synchronization.
	 * If this property is set to 0 or lower, there will be no limit. Default is no limit.
	 * 
	 * @param importLimit
	 *            the maximum number of entries to fetch from the LDAP server at one time
	 */
	public void setImportLimit( Integer importLimit ) {

		m_importLimit = importLimit;
	}

	/**
	 * Gets the configured group name attribute. This is "cn" for both Active Directory and Sun ONE.
	 * 
	 * @return the configured group name attribute
	 */
	public String getGroupNameAttribute() {

		return m_groupNameAttribute;
	}

	/**
	 * Sets the group name attribute. This is "cn" for both Active Directory and Sun ONE.
	 * 
	 * @param groupNameAttribute
	 *            the group name attribute
	 */
	public void setGroupNameAttribute( String groupNameAttribute ) {

		m_groupNameAttribute = groupNameAttribute;
	}

	/**
	 * Gets the configured group search filter.
	 * 
	 * @return the configured group search filter
	 */
	public String getGroupSearchFilter() {

		return m_groupSearchFilter;
	}

	/**
	 * Sets the group search filter.
	 * 
	 * @param groupSearchFilter
	 *            the group search filter
	 */
	public void setGroupSearchFilter( String groupSearchFilter ) {

		m_groupSearchFilter = groupSearchFilter;
	}

	/**
	 * Gets the configured member attribute.
	 * 
	 * @return the configured member attribute, or {@code null} if not set
	 */
	public String getMemberAttribute() {

		return m_memberAttribute;
	}

	/**
	 * Sets the member attribute. This is usually "member" for both Active Directory and Sun ONE.
	 * 
	 * @param memberAttribute
	 *            the member attribute
	 */
	public void setMemberAttribute( String memberAttribute ) {

		m_memberAttribute = memberAttribute;
	}

	/**
	 * Gets the configured LDAP group synchronization flag.
	 * 
	 * @return the configured group synchronization flag, or {@code null} if not set
	 */
	public Boolean getSynchronizeGroups() {

		return m_synchronizeGroups;
	}

	/**
	 * Checks if LDAP group synchronization is enabled.
	 * 
	 * @return {@code true} if LDAP group synchronization is enabled, {@code false} otherwise
	 */
	public boolean isGroupSynchronizationEnabled() {

		// A null flag counts as disabled.
		return Boolean.TRUE.equals( m_synchronizeGroups );
	}

	/**
	 * Sets whether to synchronize groups with the LDAP server.
	 * 
	 * @param enabled
	 *            {@code true} if LDAP group synchronization is enabled, {@code false} otherwise
	 */
	public void setGroupSynchronizationEnabled( Boolean enabled ) {

		m_synchronizeGroups = enabled;
	}

	/**
	 * Gets the synchronization schedules as a list of cron expressions. If no synchronization schedules have been
	 * configured, then synchronization will be performed with a fixed delay.
	 * 
	 * @return the synchronization schedules as a list of cron expressions
	 */
	public List<String> getSynchronizationSchedule() {

		return m_synchronizationSchedules;
	}

	/**
	 * Sets the synchronization schedules as a list of cron expressions.
	 * 
	 * @param schedules
	 *            the synchronization schedules as a list of cron expressions
	 */
	public void setSynchronizationSchedules( List<String> schedules ) {

		m_synchronizationSchedules = schedules;
	}

	/**
	 * A setter may have stored null, so the list is created on demand before adding.
	 */
	public void addSynchronizationSchedule( String schedule ) {

		if ( m_synchronizationSchedules == null ) {
			m_synchronizationSchedules = new ArrayList<String>();
		}
		m_synchronizationSchedules.add( schedule );
	}

	/**
	 * Gets the configured list of groups or containers to synchronize.
	 * 
	 * @return the configured list of groups or containers to synchronize
	 */
	public List<String> getGroupsToSynchronize() {

		return m_groupsToSynchronize;
	}

	/**
	 * Sets the list of groups or containers to synchronize. If this list is empty, all groups in the LDAP directory
	 * will be synchronized.
	 * 
	 * @param groups
	 *            the list of groups or containers to synchronize
	 */
	public void setGroupsToSynchronize( List<String> groups ) {

		m_groupsToSynchronize = groups;
	}

	/**
	 * A setter may have stored null, so the list is created on demand before adding.
	 */
	public void addGroupToSynchronize( String group ) {

		if ( m_groupsToSynchronize == null ) {
			m_groupsToSynchronize = new ArrayList<String>();
		}
		m_groupsToSynchronize.add( group );
	}

	/**
	 * Gets whether to ignore members that are groups when performing recursive searches in the LDAP server.
	 * <p>
	 * If the value of this property is "false", or removed, then member groups are not ignored.
	 * 
	 * @return the configured value of whether to ignore member groups in recursive searches
	 */
	public Boolean getIgnoreMemberGroups() {

		return m_ignoreMemberGroups;
	}

	/**
	 * Sets whether to ignore members that are groups when performing recursive searches in the LDAP server.
	 * 
	 * @param ignore
	 *            whether to ignore member groups in recursive searches
	 */
	public void setIgnoreMemberGroups( Boolean ignore ) {

		m_ignoreMemberGroups = ignore;
	}

	/**
	 * Gets whether memberOf retrieval is supported, i.e. that the Group Synchronization process should use the memberOf
	 * attributes of LDAP entries to resolve group membership.
	 * 
	 * @return {@code true} if memberOf is supported, {@code false} otherwise
	 */
	public Boolean getSupportsMemberOf() {

		return m_supportsMemberOf;
	}

	/**
	 * Sets whether memberOf retrieval is supported.
	 * 
	 * @param supports
	 *            whether memberOf retrieval is supported
	 */
	public void setSupportsMemberOf( Boolean supports ) {

		m_supportsMemberOf = supports;
	}

	/**
	 * Gets the configured flag for filtering users by group memberships.
	 * 
	 * @return the configured flag, or {@code null} if not set
	 */
	public Boolean getFilterUsersByGroups() {

		return m_filterUsersByGroups;
	}

	/**
	 * Checks if users should be filtered by group memberships.
	 * 
	 * @return {@code true} if users should be filtered by groups, {@code false} otherwise
	 */
	public boolean isFilterUsersByGroupsEnabled() {

		// A null flag counts as disabled.
		return Boolean.TRUE.equals( m_filterUsersByGroups );
	}

	/**
	 * Sets whether to synchronize users by group memberships.
	 * <p>
	 * If the value of this property is "false", or removed, then all users are synchronized. Filtering users by
	 * groups requires group synchronization to be enabled.
	 * 
	 * @param filterUsersByGroups
	 *            whether to synchronize users by group only
	 */
	public void setFilterUsersByGroups( Boolean filterUsersByGroups ) {

		m_filterUsersByGroups = filterUsersByGroups;
	}

	/**
	 * Gets domain names to automatically complete with when users log in.
	 * 
	 * @return The domain names to automatically complete with when users log in.
	 */
	public List<Option> getDomainNames() {

		return m_domainNames;
	}

	/**
	 * Sets domain names to automatically complete with when users log in.
	 * 
	 * @param domainNames
	 *            The domain names to automatically complete with when users log in.
	 */
	public void setDomainNames( List<Option> domainNames ) {

		m_domainNames = domainNames;
	}

	/**
	 * Gets the display name attribute for user entries. This is "displayName" for both Active Directory and Sun ONE.
	 * 
	 * @return the display name attribute for user entries
	 */
	public String getUserDisplayNameAttribute() {

		return m_userDisplayNameAttribute;
	}

	/**
	 * Sets the display name attribute for user entries. This is "displayName" for both Active Directory and Sun ONE.
	 * 
	 * @param userDisplayNameAttribute
	 *            the display name attribute for user entries
	 */
	public void setUserDisplayNameAttribute( String userDisplayNameAttribute ) {

		m_userDisplayNameAttribute = userDisplayNameAttribute;
	}

	/**
	 * Gets the display name attribute for group entries.
	 * 
	 * @return the display name attribute for group entries
	 */
	public String getGroupDisplayNameAttribute() {

		return m_groupDisplayNameAttribute;
	}

	/**
	 * Sets the display name attribute for group entries.
	 * 
	 * @param groupDisplayNameAttribute
	 *            the display name attribute for group entries
	 */
	public void setGroupDisplayNameAttribute( String groupDisplayNameAttribute ) {

		m_groupDisplayNameAttribute = groupDisplayNameAttribute;
	}

	/**
	 * Gets the email attribute.
	 * 
	 * @return the email attribute
	 */
	public String getEmailAttribute() {

		return m_emailAttribute;
	}

	/**
	 * Sets the email attribute.
	 * 
	 * @param emailAttribute
	 *            the email attribute
	 */
	public void setEmailAttribute( String emailAttribute ) {

		m_emailAttribute = emailAttribute;
	}

	/**
	 * Updates the groups to synchronize from the latest configuration held by the lifecycle manager.
	 * 
	 * @param lifecycleManager
	 *            the lifecycle manager containing the LDAP configuration
	 */
	@SuppressWarnings( "unchecked" )
	public void updateGroupsToSynchronize( ILifecycleManager lifecycleManager ) {

		// Only the group names are refreshed from the new configuration. Every other field keeps
		// its current value, even if it changed in the new configuration.
		List<Element> ldapConfigs = lifecycleManager.getLatestConfiguration().getElements( "security.ldap.ldap-config" );

		Element ldapConfigElement = null;
		for ( Element element : ldapConfigs ) {
			// The first element whose "id" child text exactly equals this ID is used, and any
			// later duplicates are ignored. The comparison is case-sensitive, and m_id must be
			// non-null.
			if ( m_id.equals( element.getChildText( "id" ) ) ) {
				ldapConfigElement = element;
				break;
			}
		}

		if ( ldapConfigElement == null ) {
			s_log.warn( "The new configuration does not contain any LDAP configuration with ID '" + m_id + "'" );
			return;
		}

		s_log.debug( "Updating LDAP configuration '" + m_id + "' before synchronizing" );

		List<String> groupNames = new ArrayList<String>();
		Element groupNamesElement = ldapConfigElement.getChild( "group-names" );
		if ( groupNamesElement != null ) {
			// getChildren returns a raw list in this JDOM API, which is why the method suppresses
			// unchecked warnings. getValue takes the text content of each child.
			for ( Element element : (List<Element>) groupNamesElement.getChildren() ) {
				groupNames.add( element.getValue() );
			}
		}

		// The list is replaced, not updated in place. A list obtained earlier from
		// getGroupsToSynchronize still holds the old names. When the new configuration has no
		// "group-names" element, the result is an empty list, which means all groups are
		// synchronized.
		m_groupsToSynchronize = groupNames;

		if ( CollectionUtil.isEmpty( groupNames ) ) {
			s_log.debug( "The LDAP configuration '" + m_id + "' now synchronizes all groups in the LDAP directory" );
		}
		else {
			s_log.debug( "The LDAP configuration '" + m_id + "' now synchronizes the following groups: " + CollectionUtil.toString( groupNames ) );
		}
	}

	/**
	 * Gets the domain name mappings.
	 * 
	 * @return the map of domain name mappings
	 */
	public synchronized Map<String, LdapDomainName> getDomainNameMappings() {

		// Only the mapping and auto-complete accessors synchronize on this instance. Other fields
		// have no locking here.
		return m_domainNameMappings;
	}

	public synchronized void setDomainNameMappings( Map<String, LdapDomainName> domainNameMappings ) {

		// The map is stored as given and is not copied.
		m_domainNameMappings = domainNameMappings;
	}

	public synchronized boolean isAutoCompleteUsernamesEnabled() {

		return m_autoCompleteUsernamesEnabled;
	}

	public synchronized void setAutoCompleteUsernamesEnabled( boolean autoCompleteUsernamesEnabled ) {

		m_autoCompleteUsernamesEnabled = autoCompleteUsernamesEnabled;
	}

	/**
	 * Validates the LDAP configuration and logs its configuration parameters.
	 * 
	 * @throws LdapValidationException
	 *             if the configuration is not valid
	 */
	public void validate() throws LdapValidationException {

		if ( StringUtil.isEmpty( m_initialContextFactory ) ) {
			String msg = "No initial context factory configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		try {
			// Class.forName loads and initializes the factory class. A missing class is therefore
			// reported during validation instead of on the first connection attempt.
			Class.forName( m_initialContextFactory );
		}
		catch ( ClassNotFoundException e ) {
			String msg = "The initial context factory '" + m_initialContextFactory + "' configured for LDAP configuration '" + m_id + "' does not exist on the classpath";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( m_type == null ) {
			String msg = "No LDAP server type has been configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( CollectionUtil.isEmpty( m_servers ) ) {
			String msg = "No server URLs have been configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( CollectionUtil.isEmpty( m_contextNames ) ) {
			String msg = "No context name is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}
		else {
			for ( String contextName : m_contextNames ) {
				try {
					// The parsed name is discarded. Parsing here only proves that each context
					// name is a valid distinguished name. initLdapNames parses them again and
					// keeps the results.
					new LdapName( contextName );
				}
				catch ( InvalidNameException e ) {
					// Each context name is checked in order, and validation stops at the first
					// invalid one.
					throw new LdapValidationException( "Invalid context name in LDAP configuration '" + m_id + "': " + contextName );
				}
			}
		}

		// The service account name and password must be set together or left empty together. When
		// both are empty, the server binds anonymously, and logConfigurationParameters warns about
		// this.
		if ( ! StringUtil.isEmpty( m_password ) && StringUtil.isEmpty( m_username ) ) {
			String msg = "The LDAP service account for LDAP configuration '" + m_id + "' is specified without a name";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}
		if ( StringUtil.isEmpty( m_password ) && ! StringUtil.isEmpty( m_username ) ) {
			String msg = "The LDAP service account for LDAP configuration '" + m_id + "' is specified without a password ";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( StringUtil.isEmpty( m_userSearchFilter ) ) {
			String msg = "No user search filter is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( StringUtil.isEmpty( m_userNameAttribute ) ) {
			String msg = "No user name attribute is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( m_pageSize == null ) {
			String msg = "No page size is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}
		else if ( m_pageSize < 0 && m_requestControl != RequestControl.NO_CONTROL ) {
			String msg = "No valid page size is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		// Filtering users by groups depends on group synchronization. It is rejected when group
		// synchronization is off. When group synchronization is on, the group-specific fields are
		// checked as well.
		if ( isGroupSynchronizationEnabled() ) {
			validateGroupSynchConfiguration();
		}
		else if ( isFilterUsersByGroupsEnabled() ) {
			String msg = "Filtering users by groups is enabled, but group synchronization is not enabled";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		// Logging runs last, so only a configuration that passed every check gets logged. The
		// logging loops over servers and context names depend on the earlier checks that those
		// lists are non-empty.
		logConfigurationParameters();
	}

	private void logConfigurationParameters() {

		s_log.debug( "LDAP configuration ID: " + m_id );
		s_log.debug( "LDAP configuration type: " + m_type );
		s_log.debug( "Initial context factory: " + m_initialContextFactory );
		if ( m_connectionTimeout != null ) {
			s_log.debug( "Connection timeout: " + m_connectionTimeout );
		}
		if ( m_readTimeout != null ) {
			s_log.debug( "Read timeout: " + m_readTimeout );
		}
		for ( String serverUrl : m_servers ) {
			s_log.debug( "LDAP server URL: " + serverUrl );
		}
		for ( String contextName : m_contextNames ) {
			s_log.debug( "Context name: '" + contextName + "'" );
		}
		s_log.debug( "Referral mode: " + m_referralMode );

		if ( StringUtil.isEmpty( m_username ) ) {
			// An empty username leads to an anonymous bind. This is logged as a warning rather
			// than a debug message.
			s_log.warn( "No username is specified for the LDAP service account, will attempt to bind anonymously to the LDAP server" );
		}
		else {
			s_log.debug( "LDAP service account name: " + m_username );
		}
		if ( StringUtil.isEmpty( m_password ) ) {
			s_log.debug( "No password is specified for the LDAP service account" );
		}
		else {
			// The password is masked in the log, and only whether it is present is revealed.
			s_log.debug( "LDAP service account password: *****" );
		}

		s_log.debug( "User search filter: '" + m_userSearchFilter + "'" );
		s_log.debug( "User name attribute: " + m_userNameAttribute );
		if ( StringUtil.isEmpty( m_authenticationAttribute ) ) {
			s_log.debug( "No authentication attribute configured" );
		}
		else {
			s_log.debug( "Authentication attribute: " + m_authenticationAttribute );
		}
		if ( StringUtil.isEmpty( m_securityAuthentication ) ) {
			s_log.debug( "No security authentication level configured" );
		}
		else {
			s_log.debug( "Security authentication level: " + m_securityAuthentication );
		}
		s_log.debug( "User display name attribute: " + m_userDisplayNameAttribute );
		s_log.debug( "Email attribute: " + m_emailAttribute );

		s_log.debug( "Request control: " + m_requestControl );
		// The page size is not applied under NO_CONTROL, so it is not logged as a number in that
		// mode.
		if ( m_requestControl == RequestControl.NO_CONTROL ) {
			s_log.debug( "Page size: not applicable" );
		}
		else {
			s_log.debug( "Page size: " + m_pageSize );
		}
		// Any value of 0 or lower means no limit. The default of -1 is logged as "No import
		// limit".
		if ( m_importLimit == null || m_importLimit <= 0 ) {
			s_log.debug( "No import limit" );
		}
		else {
			s_log.debug( "Import limit: " + m_importLimit );
		}

		// With no schedules, synchronization runs with a fixed delay.
		if ( CollectionUtil.isEmpty( m_synchronizationSchedules ) ) {
			s_log.debug( "No synchronization schedules (synchronization will be performed with a fixed delay)" );
		}
		else {
			for ( String schedule : m_synchronizationSchedules ) {
				s_log.debug( "Synchronization schedule: '" + schedule + "'" );
			}
		}

		if ( isGroupSynchronizationEnabled() ) {
			s_log.debug( "LDAP group synchronization is enabled for this LDAP configuration" );

			if ( CollectionUtil.isEmpty( m_groupsToSynchronize ) ) {
				// An empty group list means that all groups in the directory are synchronized.
				// This is logged as a warning.
				s_log.warn( "No specified groups to synchronize, will synchronize all groups in the LDAP directory" );
			}
			else {
				for ( String groupOrContainer : m_groupsToSynchronize ) {
					s_log.debug( "LDAP group or container: '" + groupOrContainer + "'" );
				}
			}

			s_log.debug( "Group search filter: '" + m_groupSearchFilter + "'" );
			s_log.debug( "Group name attribute: " + m_groupNameAttribute );
			s_log.debug( "Member attribute: " + m_memberAttribute );
			// A null memberOf flag is logged as not supported.
			if ( Boolean.TRUE.equals( m_supportsMemberOf ) ) {
				s_log.debug( "Supports the memberOf attribute" );
			}
			else {
				s_log.debug( "Does not support the memberOf attribute" );
			}

			if ( isFilterUsersByGroupsEnabled() ) {
				s_log.debug( "Filtering users by groups" );
			}
			else {
				s_log.debug( "Synchronizing all users" );
			}

			s_log.debug( "Group display name attribute: " + m_groupDisplayNameAttribute );

			// A null ignore flag is logged as not ignoring member groups.
			if ( Boolean.TRUE.equals( m_ignoreMemberGroups ) ) {
				s_log.debug( "Ignores member groups in recursive searches" );
			}
			else {
				s_log.debug( "Does not ignore member groups in recursive searches" );
			}
		}
		else {
			s_log.debug( "LDAP group synchronization is not enabled" );
		}

		if ( CollectionUtil.isEmpty( m_customProperties ) ) {
			s_log.debug( "No custom properties are configured" );
		}
		else {
			s_log.debug( "Custom properties: " + CollectionUtil.toString( m_customProperties ) );
		}

		if ( CollectionUtil.isEmpty( m_domainNames ) ) {
			s_log.debug( "No domain name mappings are configured" );
		}
		else {
			s_log.debug( "Domain name mappings: " + CollectionUtil.toString( m_domainNames ) );
		}
	}

	/**
	 * Unlike ignoreMemberGroups, where null means false, the memberOf flag must be set explicitly
	 * once group synchronization is enabled. A null value is rejected here.
	 */
	private void validateGroupSynchConfiguration() throws LdapValidationException {

		if ( StringUtil.isEmpty( m_groupSearchFilter ) ) {
			String msg = "No group search filter is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( StringUtil.isEmpty( m_groupNameAttribute ) ) {
			String msg = "No group name attribute is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( StringUtil.isEmpty( m_memberAttribute ) ) {
			String msg = "No member attribute is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}

		if ( m_supportsMemberOf == null ) {
			String msg = "No supports memberOf flag is configured for LDAP configuration '" + m_id + "'";
			s_log.error( msg );
			throw new LdapValidationException( msg );
		}
	}

	/**
	 * Gets the list of configured context names that could not be connected to.
	 * 
	 * @return the list of configured context names that could not be connected to
	 */
	public List<String> getInvalidContextNames() {

		return m_invalidContextNames;
	}

	/**
	 * Sets the list of configured context names that could not be connected to.
	 * 
	 * @param invalidContextNames
	 *            the list of invalid context names
	 */
	public void setInvalidContextNames( List<String> invalidContextNames ) {

		// The list is stored as given and is not copied.
		m_invalidContextNames = invalidContextNames;
	}

	/**
	 * Gets the root DSE of the LDAP server.
	 * 
	 * @return the root DSE of the LDAP server
	 */
	public RootDSE getRootDSE() {

		return m_rootDSE;
	}

	/**
	 * Sets the root DSE of the LDAP server.
	 * 
	 * @param rootDSE
	 *            the root DSE of the LDAP server
	 */
	void setRootDSE( RootDSE rootDSE ) {

		m_rootDSE = rootDSE;
	}

	/**
	 * Checks if the {@code LDAP_CONTROL_PAGED_RESULTS} control is supported by the LDAP server.
	 * 
	 * @return {@code true} if the {@code LDAP_CONTROL_PAGED_RESULTS} control is supported, {@code false} otherwise
	 */
	public boolean isPagedResultsControlSupported() {

		return m_supportsPagedResultsControl;
	}

	/**
	 * Sets whether the {@code LDAP_CONTROL_PAGED_RESULTS} control is supported.
	 * 
	 * @param supported
	 *            whether the {@code LDAP_CONTROL_PAGED_RESULTS} control is supported
	 */
	void setPagedResultsControlSupported( boolean supported ) {

		m_supportsPagedResultsControl = supported;
	}

	/**
	 * Checks if the {@code LDAP_CONTROL_VLVREQUEST} control is supported by the LDAP server.
	 * 
	 * @return {@code true} if the {@code LDAP_CONTROL_VLVREQUEST} control is supported, {@code false} otherwise
	 */
	public boolean isVirtualListViewControlSupported() {

		return m_supportsVirtualListViewControl;
	}

	/**
	 * Sets whether the {@code LDAP_CONTROL_VLVREQUEST} control is supported.
	 * 
	 * @param supported
	 *            whether the {@code LDAP_CONTROL_VLVREQUEST} control is supported
	 */
	void setVirtualListViewControlSupported( boolean supported ) {

		m_supportsVirtualListViewControl = supported;
	}

	/**
	 * Checks if the {@code LDAP_CONTROL_SORTREQUEST} control is supported by the LDAP server.
	 * 
	 * @return {@code true} if the {@code LDAP_CONTROL_SORTREQUEST} control is supported, {@code false} otherwise
	 */
	public boolean isSortControlSupported() {

		return m_supportsSortControl;
	}

	/**
	 * Sets whether the {@code LDAP_CONTROL_SORTREQUEST} control is supported.
	 * 
	 * @param supported
	 *            whether the {@code LDAP_CONTROL_SORTREQUEST} control is supported
	 */
	void setSortControlSupported( boolean supported ) {

		m_supportsSortControl = supported;
	}

	/**
	 * Checks if the {@code LDAP_CONTROL_FAST_BIND} control is supported by the LDAP server.
	 * 
	 * @return {@code true} if the {@code LDAP_CONTROL_FAST_BIND} control is supported, {@code false} otherwise
	 */
	public boolean isFastBindControlSupported() {

		return m_supportsFastBindControl;
	}

	/**
	 * Sets whether the {@code LDAP_CONTROL_FAST_BIND} control is supported.
	 * 
	 * @param supported
	 *            whether the {@code LDAP_CONTROL_FAST_BIND} control is supported
	 */
	public void setFastBindControlSupported( boolean supported ) {

		m_supportsFastBindControl = supported;
	}

	/**
	 * Gets the refresh policy for the LDAP context.
	 * 
	 * @return the refresh policy for the LDAP context
	 */
	public LdapContextRefreshPolicy getLdapContextRefreshPolicy() {

		return m_ldapContextRefreshPolicy;
	}

	/**
	 * Sets the refresh policy for the LDAP context.
	 * 
	 * @param ldapContextRefreshPolicy
	 *            the refresh policy for the LDAP context
	 */
	public void setLdapContextRefreshPolicy( LdapContextRefreshPolicy ldapContextRefreshPolicy ) {

		m_ldapContextRefreshPolicy = ldapContextRefreshPolicy;
	}

	/**
	 * Gets the common attributes to fetch for a user entry from the LDAP server.
	 * 
	 * @return the common attributes to fetch for a user entry from the LDAP server
	 */
	public String[] getUserAttributes() {

		// The entries come straight from the getters, so the array can hold null where the display
		// name or email attribute is unset. For example, an Active Directory config with only the
		// user name attribute set yields four entries: the name attribute, null, null and
		// "userAccountControl".
		if ( m_userAttributes == null ) {
			if ( m_type == LdapServerType.ACTIVE_DIRECTORY ) {
				// Active Directory entries get the extra attribute "userAccountControl" in
				// addition to the three configured ones.
				m_userAttributes = new String[] { getUserNameAttribute(), getUserDisplayNameAttribute(), getEmailAttribute(), "userAccountControl" };
			}
			else {
				m_userAttributes = new String[] { getUserNameAttribute(), getUserDisplayNameAttribute(), getEmailAttribute() };
			}
		}

		// The attribute array is computed once and cached. Later changes to the type, the user
		// name attribute, the display name attribute or the email attribute do not change what
		// this method returns. Each call returns a fresh copy, so callers can modify the result
		// without touching the cache.
		return Arrays.copyOf( m_userAttributes, m_userAttributes.length );
	}

	/**
	 * Parses and validates the context names in {@code LdapName} format.
	 * 
	 * @throws ServerInitializationException
	 *             if a context name is not valid
	 */
	public void initLdapNames() throws ServerInitializationException {

		// The names are collected in a local list and assigned only after every one parses. A
		// failure therefore leaves any earlier m_ldapNames in place. An empty context name list
		// yields an empty, non-null result.
		List<LdapName> ldapNames = new ArrayList<LdapName>();
		for ( String contextName : m_contextNames ) {
			try {
				LdapName ldapName = new LdapName( contextName );
				s_log.trace( "Adding LDAP name " + ldapName );
				ldapNames.add( ldapName );
			}
			catch ( InvalidNameException e ) {
				throw new ServerInitializationException( "LDAP configuration " + getId() + " contains invalid context name: " + contextName );
			}
		}

		// The list is replaced only after every context name has parsed.
		m_ldapNames = ldapNames;
	}

	/**
	 * Gets the parsed and validated LDAP names from the context names. Requires that the {@link #initLdapNames()} method
	 * has been invoked.
	 * 
	 * @return the LDAP names or null if the context names have not been initialized with {@link #initLdapNames()}
	 */
	public List<LdapName> getLdapNames() {

		return m_ldapNames;
	}

	/**
	 * Gets the enabled TLS protocols.
	 * 
	 * @return the enabled TLS protocols or null
	 */
	public List<String> getEnabledTLSProtocols() {

		return m_enabledTLSProtocols;
	}

	/**
	 * Sets the enabled TLS protocols as a list of protocol names.
	 * 
	 * @param enabledTLSProtocols
	 *            the enabled TLS protocols or null
	 */
	public void setEnabledTLSProtocols( List<String> enabledTLSProtocols ) {

		m_enabledTLSProtocols = enabledTLSProtocols;
	}

	/**
	 * Gets the enabled TLS cipher suites.
	 * 
	 * @return the enabled TLS cipher suites or null
	 */
	public List<String> getEnabledTLSCipherSuites() {

		return m_enabledTLSCipherSuites;
	}

	/**
	 * Sets the enabled TLS cipher suites as a list of cipher suite names.
	 * 
	 * @param enabledTLSCipherSuites
	 *            the enabled TLS cipher suites or null
	 */
	public void setEnabledTLSCipherSuites( List<String> enabledTLSCipherSuites ) {

		m_enabledTLSCipherSuites = enabledTLSCipherSuites;
	}

	/**
	 * Gets the connection timeout in milliseconds for LDAP connections.
	 * 
	 * @return the connection timeout in milliseconds for LDAP connections or null if not set
	 */
	public Integer getConnectionTimeout() {

		return m_connectionTimeout;
	}

	/**
	 * Sets the connection timeout in milliseconds for LDAP connections.
	 * 
	 * @param connectionTimeout
	 *            the connection timeout in milliseconds for LDAP connections
	 */
	public void setConnectionTimeout( Integer connectionTimeout ) {

		m_connectionTimeout = connectionTimeout;
	}

	/**
	 * Gets the read timeout in milliseconds for LDAP connection reads.
	 * 
	 * @return the read timeout in milliseconds for LDAP connection reads or null if not set
	 */
	public Integer getReadTimeout() {

		return m_readTimeout;
	}

	/**
	 * Sets the read timeout in milliseconds for LDAP connection reads.
	 * 
	 * @param readTimeout
	 *            the read timeout in milliseconds for LDAP connection reads
	 */
	public void setReadTimeout( Integer readTimeout ) {

		m_readTimeout = readTimeout;
	}

	/**
	 * The copy is shallow at the element level. Each list and the mapping map get a new container,
	 * but the Option, LdapName and LdapDomainName objects inside are shared with the original. The
	 * TLS protocol list, the TLS cipher suite list, the root DSE, the refresh policy and the
	 * cached user attribute array are not copied here, so the clone shares them with the original.
	 * Any new collection field needs its own copy step below if the clone is to get an independent
	 * container.
	 */
	@Override
	public Object clone() {

		LdapConfig clone;
		try {
			clone = (LdapConfig) super.clone();
		}
		catch ( CloneNotSupportedException e ) {
			// The class implements Cloneable, so Object.clone cannot throw here. Reaching this
			// line would mean that invariant no longer holds.
			throw new Error( "Assertion failure", e );
		}

		if ( m_servers != null ) {
			clone.m_servers = new ArrayList<String>( m_servers );
		}
		if ( m_contextNames != null ) {
			clone.m_contextNames = new ArrayList<String>( m_contextNames );
		}
		if ( m_customProperties != null ) {
			clone.m_customProperties = new ArrayList<Option>( m_customProperties );
		}
		if ( m_synchronizationSchedules != null ) {
			clone.m_synchronizationSchedules = new ArrayList<String>( m_synchronizationSchedules );
		}
		if ( m_groupsToSynchronize != null ) {
			clone.m_groupsToSynchronize = new ArrayList<String>( m_groupsToSynchronize );
		}
		if ( m_domainNames != null ) {
			clone.m_domainNames = new ArrayList<Option>( m_domainNames );
		}
		if ( m_domainNameMappings != null ) {
			clone.m_domainNameMappings = new HashMap<String, LdapDomainName>( m_domainNameMappings );
		}

		if ( m_invalidContextNames != null ) {
			clone.m_invalidContextNames = new ArrayList<String>( m_invalidContextNames );
		}

		if ( m_ldapNames != null ) {
			clone.m_ldapNames = new ArrayList<LdapName>( m_ldapNames );
		}

		return clone;
	}

	@Override
	public String toString() {

		return new StringBuilder()
				.append( "LdapConfig [id=" ).append( m_id )
				.append( ", type=" ).append( m_type )
				.append( ", initialContextFactory=" ).append( m_initialContextFactory )
				.append( ", servers=" ).append( CollectionUtil.toString( m_servers ) )
				.append( ", connectionTimeout= " ).append( m_connectionTimeout )
				.append( ", readTimeout= " ).append( m_readTimeout )
				.append( ", username=" ).append( m_username )
				.append( ", password=*****" )
				.append( ", contextNames=" ).append( CollectionUtil.toString( m_contextNames, true ) )
				.append( ", referralMode=" ).append( m_referralMode )
				.append( ", userSearchFilter=" ).append( m_userSearchFilter )
				.append( ", userNameAttribute=" ).append( m_userNameAttribute )
				.append( ", customProperties=" ).append( CollectionUtil.toString( m_customProperties ) )
				.append( ", authenticationAttribute=" ).append( m_authenticationAttribute )
				.append( ", securityAuthentication=" ).append( m_securityAuthentication )
				.append( ", userDisplayNameAttribute=" ).append( m_userDisplayNameAttribute )
				.append( ", groupDisplayNameAttribute=" ).append( m_groupDisplayNameAttribute )
				.append( ", emailAttribute=" ).append( m_emailAttribute )
				.append( ", requestControl=" ).append( m_requestControl )
				.append( ", pageSize=" ).append( m_pageSize )
				.append( ", importLimit=" ).append( m_importLimit )
				.append( ", groupNameAttribute=" ).append( m_groupNameAttribute )
				.append( ", groupSearchFilter=" ).append( m_groupSearchFilter )
				.append( ", memberAttribute=" ).append( m_memberAttribute )
				.append( ", groupSynchronizationEnabled=" ).append( m_synchronizeGroups )
				.append( ", synchronizationSchedules=" ).append( m_synchronizationSchedules )
				.append( ", filterUsersByGroups=" ).append( m_filterUsersByGroups )
				.append( ", ignoreMemberGroups=" ).append( m_ignoreMemberGroups )
				.append( ", supportsMemberOf=" ).append( m_supportsMemberOf )
				.append( ", groupsToSynchronize=" ).append( CollectionUtil.toString( m_groupsToSynchronize ) )
				.append( ", domainNames=" ).append( CollectionUtil.toString( m_domainNames ) )
				.append( ", domainNameMappings=" ).append( CollectionUtil.toString( m_domainNameMappings ) )
				.append( "]" ).toString();
	}

	/**
	 * Gets a typed LDAP config from the specified LDAP config.
	 * 
	 * @param ldapConfig
	 *            the LDAP config to convert to a typed LDAP config
	 * @return the typed LDAP config with the same properties as {@code ldapConfig}
	 * @throws JAXBException
	 *             if an error occurs while marshalling/unmarshalling
	 */
	public static LdapConfig getTypedLdapConfig( LdapConfig ldapConfig ) throws JAXBException {

		// This converts the config to the subclass for its type by a round trip through XML. Only
		// fields mapped with @XmlElement survive the trip. Transient state is absent from the
		// returned object: domain name mappings, invalid context names, the root DSE, the
		// supported-control flags, the refresh policy, the parsed LDAP names and the cached user
		// attributes. Call it before any of that state is filled in, or fill it in again
		// afterwards.
		Element element = JAXBTool.serialize( ldapConfig );

		// Switching on an enum throws NullPointerException when the type is null, so the type must
		// be set before this call.
		switch ( ldapConfig.getType() ) {
		case ACTIVE_DIRECTORY:
			return JAXBTool.deserialize( element, ActiveDirectoryLdapConfig.class, false );
		case SUN_ONE:
			return JAXBTool.deserialize( element, SunOneDirectoryServerLdapConfig.class, false );
		case SUN_JAVA_SYSTEM:
			return JAXBTool.deserialize( element, SunJavaSystemDirectoryServerLdapConfig.class, false );
		case CUSTOM:
			return JAXBTool.deserialize( element, CustomLdapConfig.class, false );
		default:
			// For any type without its own subclass, the same instance is returned rather than a
			// new one. A caller that modifies the result also modifies the argument.
			return ldapConfig;
		}
	}
}
