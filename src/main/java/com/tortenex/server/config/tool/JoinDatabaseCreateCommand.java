/*
 * Writes the join-database settings into a writable server configuration from command-line
 * options. run first asks for the password if none was given. It then requires the chosen type to
 * match an enabled data source template. Only with --validate does it check the connection counts
 * and open a real pooled connection, using the driver class named in that template's XML
 * definition. Only after these checks pass does it clear and rewrite the properties under the
 * information-model.join-database prefix, storing the password through the credential transform.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceTemplate;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.PoolingDataSourceBuilder;
import com.tortenex.server.util.transform.CredentialTransform;
import com.tortenex.server.util.transform.CredentialTransformFactory;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Creates the Join database configuration.
 */
@Command(name = "create-join-db", group = "Information Services", properties = {
    "m_configFile", "m_bootstrapConfigFile", "m_dataSourceTypeName", "m_databaseURL", "m_username", "m_password",
    "m_minConnections", "m_maxConnections", "m_validate" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JoinDatabaseCreateCommand")
public class JoinDatabaseCreateCommand extends AbstractConfiguratorCommand {
    // Used only for debug logging of validation failures, so that details of a bad template or a
    // failed connection reach the log while the console gets a short message.
    private static Logger s_log = LogManager.getLogger(JoinDatabaseCreateCommand.class.getName());
    
    @CommandArgument(labels = { "-t", "--type" }, flag=true, required=true)
    @CommandArgumentHelp(sectionKey="arg.type")
    private String m_dataSourceTypeName;
    
    @CommandArgument(labels = { "-d", "--database-url"}, flag=true, required=true)
    @CommandArgumentHelp(sectionKey="arg.database-url")
    private String m_databaseURL;
    
    @CommandArgument(labels = { "-u", "--username"}, flag=true, required=true)
    @CommandArgumentHelp(sectionKey="arg.username")
    private String m_username;
    
    @CommandArgument(labels = { "-p", "--password"}, flag=true, required=false)
    @CommandArgumentHelp(sectionKey="arg.password")
    private String m_password;
    
    // Both counts default to 0. With validation on, min must be non-negative and no greater than
    // max, so 0/0 passes while min 5 with max 0 is rejected.
    @CommandArgument(labels = { "-i", "--min-connections"}, flag=true, required=false, defaultValue="0")
    @CommandArgumentHelp(sectionKey="arg.min-connections")
    private int m_minConnections;
    
    @CommandArgument(labels = { "-a", "--max-connections"}, flag=true, required=false, defaultValue="0")
    @CommandArgumentHelp(sectionKey="arg.max-connections")
    private int m_maxConnections;

    // A presence-only switch with no value after the label. It turns on the connection test in
    // validateDatabase before anything is written.
    @CommandArgument(labels = { "-v", "--validate" }, flag = true, hasExplicitValue=false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.validate")
    private boolean m_validate;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean run(final WritableConfigurationProperties configProps) throws CommandException {
        // The password is optional on the command line, so an empty or absent value is asked for
        // interactively. This must happen before validation because the test connection uses it.
        if(StringUtil.isEmpty(m_password)){
            m_password = PromptUtil.promptForPassword("Join database password: ", true, "--password");
        }
        
        // Throws rather than returning false, so an unknown or disabled type aborts the command
        // even when --validate is not given.
        validateType(configProps);
        
        if (m_validate) {
            // A null result means the template, the counts and the connection all checked out. Any
            // other value is the message printed, and the configuration is then left untouched.
            String error = validateDatabase(configProps);
            if (error != null) {
                System.out.println("Validation failed. " + error);
                return false;
            }
            System.out.println("Validation successful.");
        }

        final String prefix = "information-model.join-database";
        
        try {
            // Removing the prefix first drops child properties left from an earlier setup, so only
            // the values set below remain under it.
            configProps.removeProperty(prefix);
            
            configProps.setProperty(prefix + ".dataSourceTypeName", m_dataSourceTypeName);
            configProps.setProperty(prefix + ".connectionUrl", m_databaseURL);
            configProps.setProperty(prefix + ".userName", m_username);
            
            // The stored value is the transform's encrypt output, not the typed password.
            CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
            String password = ct.encrypt(m_password);
            configProps.setProperty(prefix + ".password", password);
            
            configProps.setProperty(prefix + ".maxConnections", Integer.valueOf(m_maxConnections));
            configProps.setProperty(prefix + ".minConnections", Integer.valueOf(m_minConnections));
        } catch (ConfigurationException e) {
            throw new CommandException("Unable to configure the default join database: " + e.getMessage(), e);
        }

        System.out.println("Successfully configured the default join database.");
        
        return true;
    }

    private void validateType(WritableConfigurationProperties configProps) throws CommandException {
        DataSourceTemplate template = getTemplateByTypeName(configProps, m_dataSourceTypeName);
        if (template == null) {
            throw new CommandException("Invalid data source type.");
        }
    }
    
    private String validateDatabase(WritableConfigurationProperties configProps) {
        DataSourceTemplate template = getTemplateByTypeName(configProps, m_dataSourceTypeName);
        if (template == null) {
            return "Invalid data source type.";
        }

        // For example, min 2 with max 10 passes, while min -1, or min 3 with max 2, fails.
        if (m_minConnections < 0 || m_minConnections > m_maxConnections) {
            return "Invalid configuration of number of connections.";
        }

        String driverClass = null;
        try {
            SAXBuilder builder = XMLUtil.createSAXBuilder();
            // The template definition is an XML string. The first direct child of the root named
            // driver supplies the JDBC driver class; later or deeper driver elements are ignored.
            Document doc = builder.build(new StringReader(template.getDefinition()));
            Element root = doc.getRootElement();
            for (Element e : (List<Element>) root.getChildren()) {
                if ("driver".equals(e.getName())) {
                    driverClass = e.getText();
                    break;
                }
            }
            // Covers both a definition with no driver element and one whose driver element has
            // empty text.
            if (StringUtil.isEmpty(driverClass)) {
                return "Data source template not correctly defined.";
            }
        } catch (IOException e) {
            s_log.debug("Data source template not correctly defined.", e);
            return "Data source template not correctly defined.";
        } catch (JDOMException e) {
            s_log.debug("Data source template not correctly defined.", e);
            return "Data source template not correctly defined.";
        }
        
        PoolingDataSource ds = null;
        Connection con = null;
        try {
            // A throwaway pool built just for this check. The finally block tears it down whether
            // or not the connection succeeded.
            PoolingDataSourceBuilder builder = PoolingDataSourceBuilder.createNew("validateJoinDB");
            builder.setDriverClass(driverClass);
            builder.setURL(m_databaseURL);
            builder.setUsername(m_username);
            builder.setPassword(m_password);
            
            ds = builder.build();
            ds.init();
            
            con = ds.getConnection();
        } catch (SQLInvalidAuthorizationSpecException e) {
            throw new CommandException("Invalid username/password", e);
        } catch (SQLException e) {
            s_log.debug("Failed to validate join database", e);
            return "Could not create connection: " + e.getLocalizedMessage();
        } finally {
            // Runs on every path. con is still null when build, init or getConnection failed
            // before it was assigned.
            ConnectionUtil.close(con, null, null);

            // The pool is destroyed only if init got far enough to mark it initialized.
            if (ds != null && ds.isInitialized()) {
                ds.destroy();
            }
        }
        
        return null;
    }

    // Returns the first enabled template whose type name equals typeName exactly (case-sensitive),
    // or null when none match. Disabled templates are skipped even if their names match. A failure
    // reading the template list becomes a CommandException.
    private static DataSourceTemplate getTemplateByTypeName(final WritableConfigurationProperties config, final String typeName) throws CommandException {
        try {
            List<DataSourceTemplate> templates = config.getValues("data-source-templates.data-source-template", DataSourceTemplate.class);
            for (DataSourceTemplate template : templates) {
                if (template.isEnabled()) {
                    if (typeName.equals(template.getTypeName())) {
                        return template;
                    }
                }
            }
        } catch (ConfigurationException e) {
            throw new CommandException("Unable to retrieve the data source templates: " + e.getMessage(), e);
        }

        return null;
    }
}
