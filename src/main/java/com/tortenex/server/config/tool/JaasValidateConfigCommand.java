/*
 * Runs a trial JAAS login from the command line and reports which principal it produced. run picks
 * where the configuration comes from. With no -c file it builds a pooled data source wrapped in a
 * DataSourceManager. Otherwise it reads properties from the given file and configures
 * CredentialTransformFactory with the bootstrap file. Both paths register a
 * StandAloneApplicationContext through ApplicationContext.initialize and then call
 * run(ConfigurationProperties), which installs the security.jaas value as the process-wide JAAS
 * Configuration and logs in under the -j entry name, turning each failure into a CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.jaas.util.AutoCallbackHandler;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.server.util.transform.CredentialTransformInitializationException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.Logger;

/**
 * The "test-jaas-config" command
 */
@Command(
        name = "test-jaas-config",
        group = "JAAS",
        properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_configFile", "m_jaasConfig", "m_username", "m_password"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JaasValidateConfigCommand")
public class JaasValidateConfigCommand extends AbstractDatabaseCommand {
    private static Logger s_log = LogManager.getLogger(JaasValidateConfigCommand.class.getName());

    // Optional path of a configuration properties file; when it is empty the JAAS configuration is
    // read through the database route instead.
    @CommandArgument(
            labels = {"-c", "--configuration"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.configuration")
    private String m_configFile;

    // Name of the entry in the security.jaas configuration that the LoginContext looks up, so it
    // must match an entry name there.
    @CommandArgument(
            labels = {"-j", "--jaas-configuration"}, flag = true)
    @CommandArgumentHelp(sectionKey = "arg.jaas-configuration")
    private String m_jaasConfig;

    @CommandArgument(
            labels = {"-u", "--username"}, flag = true)
    @CommandArgumentHelp(sectionKey = "arg.username")
    private String m_username;

    // Optional; when empty, run(ConfigurationProperties) fills it through
    // PromptUtil.promptForPassword after the JAAS configuration has loaded.
    @CommandArgument(
            labels = {"-p", "--password"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.password")
    private String m_password;

    @Override
    public void run() throws CommandException {
        // Only the -c argument decides the route: for example, running with -j and -u but no -c
        // takes the database path.
        if (StringUtil.isEmpty(m_configFile)) {
            runWithDatabaseConfig();
        } else {
            runWithFileConfig();
        }
    }

    /**
     * Tests a JAAS authentication phase grabbing the JAAS configuration from the Tortenex database.
     */
    @SuppressWarnings("synthetic-access")
    private void runWithDatabaseConfig() {
        DataSourceManager dataSourceManager = null;
        try {
            // The manager wrapping this data source is what the application context returns for
            // the "dataSourceManager" bean.
            PoolingDataSource dataSource = getPoolingDataSource();
            dataSourceManager = new DataSourceManager(dataSource);

            ConfigurationPropertiesImpl configProps = getConfiguration();
            // The context is registered before run, so it is already in place while the login
            // executes.
            StandAloneApplicationContext.createInstance(dataSourceManager, configProps);
            run(configProps);
        } finally {
            // dataSourceManager stays null if getPoolingDataSource or the constructor throws, so
            // the guard avoids a NullPointerException; otherwise the manager is destroyed whether
            // run succeeded or threw.
            if (dataSourceManager != null) {
                dataSourceManager.destroy();
            }
        }
    }

    /**
     * Tests a JAAS authentication phase grabbing the JAAS configuration from a configuration properties file.
     */
    @SuppressWarnings("synthetic-access")
    private void runWithFileConfig() {
        FileConfigurationProvider configProvider = new FileConfigurationProvider(m_configFile);
        ConfigurationProperties configProps = new ConfigurationPropertiesImpl(configProvider);
        File bootstrapConfigFile = getBootstrapConfigFile();

        try {
            // Configured before the context is registered and before any login, so a failure here
            // ends the command with a CommandException and no login is attempted.
            CredentialTransformFactory.configure(configProps, bootstrapConfigFile);
        } catch (CredentialTransformInitializationException e) {
            throw new CommandException("Error initializing the CredentialTransformFactory", e);
        }

        // This context holds no DataSourceManager, so asking it for the "dataSourceManager" bean
        // returns null.
        StandAloneApplicationContext.createInstance(configProps);
        run(configProps);
    }

    @SuppressWarnings("synthetic-access")
    private void run(ConfigurationProperties configProps) {
        try {
            s_log.debug("Reading the security.jaas configuration property");
            // Configuration.setConfiguration replaces the JVM-wide JAAS configuration. It must
            // come before the LoginContext is built, because the LoginContext constructor resolves
            // m_jaasConfig against the installed Configuration.
            JAASConfiguration jaasApplicationConfigurations = configProps.getValue("security.jaas", JAASConfiguration.class);
            Configuration.setConfiguration(jaasApplicationConfigurations);
        } catch (ConfigurationException e) {
            throw new CommandException("Error initializing the JAAS configurations : " + e.getMessage(), e);
        }

        // The password is requested only after the configuration has loaded, so a broken
        // security.jaas value fails before the user is asked for anything.
        if (StringUtil.isEmpty(m_password)) {
            m_password = PromptUtil.promptForPassword("User password: ", false, "--password");
        }

        LoginContext context = null;
        try {
            // The constructor throws LoginException when the configuration has no entry for the
            // name and no entry named "other". That case is reported with the same "Login failed"
            // message as wrong credentials.
            context = new LoginContext(m_jaasConfig, new AutoCallbackHandler(m_username, m_password));
        } catch (LoginException e) {
            throw new CommandException("Login failed: " + e.getMessage(), e);
        }

        // attempt authentication
        try {
            // A failed authentication throws LoginException here; on success the authenticated
            // Subject is available from the context.
            context.login();
        } catch (LoginException e) {
            throw new CommandException("Login failed: " + e.getMessage(), e);
        }

        Subject subject = context.getSubject();

        Set<Principal> principals = subject.getPrincipals();
        // A login module may authenticate without adding principals, so success is reported in
        // both branches. With several principals, only the first name the set's iterator returns
        // is printed.
        if (principals.isEmpty()) {
            System.out.println("Successfully logged in, but no principal was added to the subject");
        } else {
            System.out.println("Successfully logged in as " + principals.iterator().next().getName());
        }
    }

    // a limited implementation of an application context. Not to be trusted with any large scale task. Only a subset of methods are implemented.

    private static final class StandAloneApplicationContext extends ApplicationContext {
        /**
         * Set by the configuration-only and combined constructors; returned for the
         * "configurationProperties" bean.
         */
        private ConfigurationProperties m_configProps;
        /**
         * Set only by constructors that receive it; null when the file configuration route created
         * the context.
         */
        private DataSourceManager m_dataSourceManager;

        /**
         * Leaves m_configProps null, so the "configurationProperties" bean would come back null
         * from such a context.
         */
        private StandAloneApplicationContext(DataSourceManager dataSourceManager) {
            m_dataSourceManager = dataSourceManager;
        }

        private StandAloneApplicationContext(ConfigurationProperties configProps) {
            m_configProps = configProps;
        }

        private StandAloneApplicationContext(DataSourceManager dataSourceManager, ConfigurationProperties configProps) {
            m_dataSourceManager = dataSourceManager;
            m_configProps = configProps;
        }

        /**
         * Builds the context without a DataSourceManager and registers it through
         * ApplicationContext.initialize.
         */
        public static void createInstance(ConfigurationProperties configProps) {
            ApplicationContext appContext = new StandAloneApplicationContext(configProps);
            ApplicationContext.initialize(appContext);
        }

        public static void createInstance(DataSourceManager dataSourceManager, ConfigurationProperties configProps) {
            ApplicationContext appContext = new StandAloneApplicationContext(dataSourceManager, configProps);
            ApplicationContext.initialize(appContext);
        }

        /**
         * Holds nothing of its own to release; the DataSourceManager is destroyed by
         * runWithDatabaseConfig, not here.
         */
        @Override
        protected void destroyImpl() {
            // do nothing
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getSpringBean(String name) {
            // Answers only two bean names, by exact case-sensitive match, and any other name such
            // as "dataSource" throws UnsupportedOperationException. The cast is unchecked, so a
            // caller asking for the wrong T gets a ClassCastException at its own call site.
            if ("dataSourceManager".equals(name))
                return (T) m_dataSourceManager;
            if ("configurationProperties".equals(name))
                return (T) m_configProps;
            throw new UnsupportedOperationException();
        }

        /**
         * This and every later override throw UnsupportedOperationException, so any caller
         * reaching them while this context is installed fails.
         */
        @Override
        public void log(String msg) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void log(String msg, Exception e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getApplicationPath() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getRealPath(String path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getRealDirPath(String dir) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getRealFilePath(String file) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set getResourcePaths(String path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public URL getResource(String path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream getResourceAsStream(String path) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration getInitParameterNames() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getInitParameter(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration getAttributeNames() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getAttribute(String attributeName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setAttribute(String attributeName, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeAttribute(String attributeName) {
            throw new UnsupportedOperationException();
        }
    }
}
