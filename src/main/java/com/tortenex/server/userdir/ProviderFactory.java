/*
 * Builds the user-directory back ends during server initialization. It creates a database provider
 * chosen from the driver class of the managed data source, and LDAP or Windows NT providers built
 * from configuration sections. The instance methods read the collapse-domains flag, default false,
 * and delegate to static overloads that take the configuration explicitly. A
 * ConfigurationException is rethrown as ServerInitializationException. The same exception is
 * thrown for a database type with no provider, an LDAP setup without references, and a Windows
 * setup without domain names.
 */
package com.tortenex.server.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.userdir.ldap.LdapProvider;
import com.tortenex.server.userdir.ldap.LdapProviderConfiguration;
import com.tortenex.server.userdir.win.WindowsProvider;
import com.tortenex.server.userdir.win.WindowsProviderConfiguration;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public final class ProviderFactory {
	
	private static final Logger s_log = LogManager.getLogger(ProviderFactory.class.getName());
		
	private final ConfigurationProperties m_configProps;
	private final DataSourceManager m_dataSourceManager;
	private final LdapConfigFactory m_ldapConfigFactory;
	
	public ProviderFactory(ConfigurationProperties configProps, DataSourceManager dataSourceManager, LdapConfigFactory ldapConfigFactory) {
		m_configProps = configProps;
		m_dataSourceManager = dataSourceManager;
		m_ldapConfigFactory = ldapConfigFactory;
	}

	/**
	 * Detects the database type from the data source's driver class and returns the matching
	 * provider; Oracle compatibility is tested before SQL Server. Any other type stops
	 * initialization, and so does a ConfigurationException from the lookup steps.
	 */
	public DatabaseProvider createDatabaseProvider() throws ServerInitializationException {
		
		s_log.debug("Creating a User Directory database provider");

		try {
		
			PoolingDataSource dataSource = m_dataSourceManager.getDataSource();
						
			DatabaseType databaseType = DatabaseType.createFromDriverClass(dataSource.getDriverClass());
						
			if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {
				s_log.debug("Creating a User Directory database provider for an Oracle database");
				return new OracleDatabaseProvider(dataSource, m_configProps);
			} else if (DatabaseType.MSSQL.isCompatibleWith(databaseType)) {
				s_log.debug("Creating a User Directory database provider for a Microsoft SQL Server database");
				return new MSSQLDatabaseProvider(dataSource, m_configProps);
			} else {
				throw new ServerInitializationException("No User Directory database provider exists for a database of type " + databaseType);
			}
			
		} catch (ConfigurationException e) {
			throw new ServerInitializationException("Error creating the User Directory database provider", e);
		}
	}

	public LdapProvider createLdapProvider() throws ServerInitializationException {
		
		boolean collapseDomains = m_configProps.getBoolean("user-directory.collapse-domains", Boolean.FALSE);
		
		return createLdapProvider(m_configProps, m_ldapConfigFactory, collapseDomains);
	}
	
	/**
	 * Requires at least one LDAP configuration reference. Each reference is resolved through the
	 * factory in list order, so the provider receives its configurations in the configured order,
	 * together with the factory itself and the configured sleep time.
	 */
	public static LdapProvider createLdapProvider(ConfigurationProperties configProps, LdapConfigFactory ldapConfigFactory, boolean collapseDomains) throws ServerInitializationException {
		
		s_log.debug("Creating a User Directory LDAP provider");

		try {
			LdapProviderConfiguration providerConfig = configProps.getValue("user-directory.ldap", LdapProviderConfiguration.class);
			
			List<String> ldapConfigReferences = providerConfig.getLdapConfigs();
			
			if (CollectionUtil.isEmpty(ldapConfigReferences)) {
				throw new ServerInitializationException("The User Directory LDAP provider configuration has no LDAP configuration references");
	        }
			
			List<LdapConfig> ldapConfigs = new ArrayList<LdapConfig>();
			for (String ldapConfigReference : ldapConfigReferences) {
				LdapConfig ldapConfig = ldapConfigFactory.getLdapConfig(ldapConfigReference);
				ldapConfigs.add(ldapConfig);
			}
			
			return new LdapProvider(ldapConfigFactory, ldapConfigs, providerConfig.getSleepTime(), collapseDomains);
			
		} catch (ConfigurationException e) {
			throw new ServerInitializationException("Error creating the User Directory LDAP provider", e);
		}
	}
		
	public WindowsProvider createWindowsProvider() throws ServerInitializationException {
		
		boolean collapseDomains = m_configProps.getBoolean("user-directory.collapse-domains", Boolean.FALSE);
		
		return createWindowsProvider(m_configProps, collapseDomains);
	}
	
	/**
	 * Requires at least one domain name. A non-empty schedule list takes priority; the provider
	 * falls back to a fixed delay only when no schedule is configured.
	 */
	public static WindowsProvider createWindowsProvider(ConfigurationProperties configProps, boolean collapseDomains) throws ServerInitializationException {
		
		s_log.debug("Creating a User Directory Windows NT provider");

		try {
			WindowsProviderConfiguration providerConfig = configProps.getValue("user-directory.windows", WindowsProviderConfiguration.class);
			
			List<String> domainNames = providerConfig.getDomains();
			
			if (CollectionUtil.isEmpty(domainNames)) {
				throw new ServerInitializationException("The User Directory Windows NT provider configuration does not include any domain names");
	        }
			
			List<String> schedules = providerConfig.getSchedules();
			
			if (!CollectionUtil.isEmpty(schedules)) {
				
				s_log.debug("Setting up the User Directory Windows NT provider with synchronization schedules");
		        
				return new WindowsProvider(domainNames, collapseDomains, schedules);
				
			} else {
				
				s_log.debug("Setting up the User Directory Windows NT provider with a fixed delay synchronization schedule");
				
				int sleepTimeMinutes = providerConfig.getSleepTime();	
		        // A zero or negative sleep time falls back to 60 minutes. For example, a
		        // configured 0 becomes 60, while 15 is kept as it is.
		        if (sleepTimeMinutes <= 0) {
		        	sleepTimeMinutes = 60;
		        }
		        
		        return new WindowsProvider(domainNames, collapseDomains, sleepTimeMinutes);
		        
			}
			
		} catch (ConfigurationException e) {
			throw new ServerInitializationException("Error creating the User Directory Windows NT provider", e);
		}
	}

}
