package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Database configuration helper methods
 */
public final class DataSourceConfigurationUtil {

    private static final Logger s_log = LogManager.getLogger(DataSourceConfigurationUtil.class.getName());

    private DataSourceConfigurationUtil() {
        // Non-instantiable
    }

    /**
     * Zeroes out an array.
     *
     * @param chars array of characters to zero out.
     */
    public static void clear(char[] chars) {
        // Writes into the caller's array, so its contents are overwritten in place. A null array
        // throws NullPointerException.
        for (int i = 0; i < chars.length ; i++) {
            chars[i] = 0;
        }
    }

    /**
     * Parses the XML document at the specified path into the DataSourceConfiguration.
     *
     * @param configFilePath path to the XML configuration document
     * @param section section in the XML to read
     * @return DataSourceConfiguration instance
     * @throws ServerInitializationException thrown if unable to parse the XML document
     */
    public static DataSourceConfiguration deserialize(File configFilePath, String section) throws ServerInitializationException {
        Document doc = parseDataSourceConfigFile(configFilePath);
        // getChild looks only at direct children of the root and returns null when none has that
        // name; that null is passed on.
        Element dataSourceConfigurationElement = doc.getRootElement().getChild(section);

        // The password is always decrypted on this path.
        return DataSourceConfigurationUtil.deserialize( dataSourceConfigurationElement, true);
    }

    public static Document parseDataSourceConfigFile(File configFilePath) throws ServerInitializationException {

        FileInputStream fis = null;
        try {
            SAXBuilder builder = XMLUtil.createSAXBuilder();

            fis = new FileInputStream(configFilePath);
            return builder.build(fis);
        } catch (JDOMException e) {
            throw new ServerInitializationException("Error parsing the database configuration: " + configFilePath, e);
        } catch (FileNotFoundException e) {
            throw new ServerInitializationException("Error parsing the database configuration: " + configFilePath, e);
        } catch (IOException e) {
            throw new ServerInitializationException("Error parsing the database configuration: " + configFilePath, e);
        } finally {
            // Runs on success and on failure, so the file is closed even when parsing throws.
            StreamUtil.close(fis);
        }
    }

    /**
     * Parses the DOM into the DataSourceConfiguration
     *
     * @param dataSourceConfigurationElement   The sub-element of the document to read from.
     * @param decryptPassword Whether the configured password should be decrypted
     * @return DataSourceConfiguration instance
     * @throws ServerInitializationException thrown if unable to parse the element or decrypt the password
     */
    public static DataSourceConfiguration deserialize(Element dataSourceConfigurationElement, boolean decryptPassword) throws ServerInitializationException {
        DataSourceConfiguration dataSourceConfiguration = null;
        try {
            dataSourceConfiguration = JAXBTool.deserialize(dataSourceConfigurationElement, DataSourceConfiguration.class, false);
        } catch (JAXBException e) {
            final String msg = "Error parsing the database configuration descriptor";
            s_log.error(msg, e);
            throw new ServerInitializationException(msg, e);
        }

        // Decryption is skipped for an absent or empty password, which is kept as it is.
        if (decryptPassword && !StringUtil.isEmpty(dataSourceConfiguration.getPassword())) {
            s_log.debug("Decrypting the password in the data source configuration");
            try {
                StoredCredential encryptedPassword = new StoredCredential(dataSourceConfiguration.getPassword());
                String decryptedPassword = BootstrapConfigUtil.decryptCredential(encryptedPassword);
                // From here the returned object carries the plain-text password.
                dataSourceConfiguration.setPassword(decryptedPassword);
            } catch (StoredCredentialException e) {
                final String msg = "Error decrypting the database password";
                s_log.error(msg, e);
                throw new ServerInitializationException(msg, e);
            }
        }

        // toString masks the password, so the decrypted value does not reach the log.
        s_log.debug("Returning data source: " + dataSourceConfiguration.toString());
        return dataSourceConfiguration;
    }

}
