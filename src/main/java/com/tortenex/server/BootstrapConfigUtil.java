package com.tortenex.server;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.sql.StoredCredential;
import com.tortenex.server.util.sql.StoredCredentialException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Various utility methods for the bootstrap.xml file
 *
 */
public final class BootstrapConfigUtil {

    private static Logger s_log = LogManager.getLogger(BootstrapConfigUtil.class.getName());

    /**
     * The encryption password with each character shifted up by one
     */
    private static final char[] ENCRYPTION_PASSWORD_BASE = "ENCRYPTION_PASSWORD_PLACEHOLDER".toCharArray();

    /**
     * Private constructor
     */
    private BootstrapConfigUtil() {
    }

    /**
     * Gets the server alias configured in the given bootstrap configuration. If no alias is configured,
     * the current full hostname is instead used as alias.
     *
     * @param bootstrapConfigFile The bootstrap configuration to read
     * @return the server alias, i.e the hostname or equivalent
     * @throws IOException file does not exist or isn't readable/parseable
     */
    public static String getServerAlias(String bootstrapConfigFile) throws IOException {
        return getServerAlias(new File(bootstrapConfigFile));
    }

    /**
     * Gets the server alias configured in the given bootstrap configuration. If no alias is configured,
     * the current full hostname is instead used as alias.
     *
     * @param bootstrapConfigFile The bootstrap configuration to read
     * @return the server alias, i.e the hostname or equivalent
     * @throws IOException file does not exist or isn't readable/parseable
     */
    public static String getServerAlias(File bootstrapConfigFile) throws IOException {
        Document doc = loadFile(bootstrapConfigFile);
        String serverAlias = null;
        serverAlias = doc.getRootElement().getChildText("server-alias");

        if (StringUtil.isEmpty(serverAlias)) {
            s_log.info("No server alias configured, using the current fully qualified host name instead");
            try {
                serverAlias = InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                throw new IOException("Unable to determine the current host name: " + e.getMessage(), e);
            }
        }
        return serverAlias.toLowerCase();
    }

    /**
     * A helper to fetch the encrypted encryption password from bootstrap.xml and decrypt it.
     *
     * @param bootstrapConfigFile
     * @return the decrypted password or null if none exists.
     * @throws IOException
     * @throws ServerInitializationException
     */
    public static String getEncryptionPassword(File bootstrapConfigFile) throws IOException, ServerInitializationException {
        Document doc = loadFile(bootstrapConfigFile);
        return getEncryptionPassword(doc.getRootElement());
    }

    /**
     * A helper to fetch the encrypted encryption password from bootstrap.xml and decrypt it.
     *
     * @param bootstrapConfig the root element of the bootstrap.xml
     * @return the decrypted password or null if none exists.
     * @throws ServerInitializationException
     */
    public static String getEncryptionPassword(Element bootstrapConfig) throws ServerInitializationException {
        String encryptedEncryptionPassword = bootstrapConfig.getChildText("encryption-password");
        if (StringUtil.isEmpty(encryptedEncryptionPassword)) {
            return null;
        }
        try {
            StoredCredential encryptedCredential = new StoredCredential(encryptedEncryptionPassword);
            return decryptCredential(encryptedCredential);
        } catch (StoredCredentialException e) {
            throw new ServerInitializationException("Unable to decrypt password", e);
        }
    }

    public static String encryptCredential(String credential) throws ServerInitializationException {
        char[] encryptionPassword = null;
        try {
            encryptionPassword = getEncryptionPassword();
            return new StoredCredential(credential.toCharArray(), encryptionPassword).toString();
        } catch (StoredCredentialException e) {
            throw new ServerInitializationException("Unable to encrypt credential", e);
        } finally {
            if (encryptionPassword != null) {
                Arrays.fill(encryptionPassword, '\0');
            }
        }
    }

    public static String encryptCredential(String credential, String encryptionPassword) throws ServerInitializationException {
        char[] encryptionPasswordArray = null;
        try {
            encryptionPasswordArray = encryptionPassword.toCharArray();
            return new StoredCredential(credential.toCharArray(), encryptionPasswordArray).toString();
        } catch (StoredCredentialException e) {
            throw new ServerInitializationException("Unable to encrypt credential", e);
        } finally {
            if (encryptionPasswordArray != null) {
                Arrays.fill(encryptionPasswordArray, '\0');
            }
        }
    }

    public static String decryptCredential(StoredCredential encryptedCredential) throws ServerInitializationException {
        try {
            return new String(encryptedCredential.decrypt(getEncryptionPassword()));
        } catch (StoredCredentialException e) {
            throw new ServerInitializationException("Unable to decrypt credential", e);
        }
    }

    private static char[] getEncryptionPassword() {
        char[] encryptionPassword = new char[ENCRYPTION_PASSWORD_BASE.length];
        for (int i = 0; i < encryptionPassword.length; i++) {
            encryptionPassword[i] = (char) (ENCRYPTION_PASSWORD_BASE[i] - 1);
        }
        return encryptionPassword;
    }

    public static Document loadFile(File bootstrapConfigFile) throws IOException {
        FileInputStream fis = null;
        try {
            SAXBuilder builder = XMLUtil.createSAXBuilder();
            fis = new FileInputStream(bootstrapConfigFile);
            return builder.build(fis);
        } catch (JDOMException e) {
            throw new IOException("Error parsing the bootstrap configuration: " + bootstrapConfigFile, e);
        } catch (FileNotFoundException e) {
            throw new IOException("Error parsing the bootstrap configuration: " + bootstrapConfigFile, e);
        } catch (IOException e) {
            throw new IOException("Error parsing the bootstrap configuration: " + bootstrapConfigFile, e);
        } finally {
            StreamUtil.close(fis);
        }
    }

    public static File getBootstrapConfigFile(String bootstrapConfigFilePath) throws CommandException {
        // Use <tomcat-home>/webapps/tortenex/WEB-INF as the default directory
        File bootstrapConfigFile = null;
        if (StringUtil.isEmpty(bootstrapConfigFilePath)) {
            bootstrapConfigFile = new File(getTortenexWebInfDirectory(), "bootstrap.xml");
        } else {
            bootstrapConfigFile = new File(bootstrapConfigFilePath);
        }
 
        if (bootstrapConfigFile.isFile()) {
            s_log.debug("Using bootstrap configuration file: " + bootstrapConfigFile);
            return bootstrapConfigFile;
        }
 
        String absolutePath = bootstrapConfigFile.getAbsolutePath();
        if (bootstrapConfigFile.exists())
        {
            throw new CommandException("The specified bootstrap configuration file " + absolutePath + " is not a valid file");
        }
        else
        {
            throw new CommandException("The specified bootstrap configuration file " + absolutePath + " does not exist");
        }
    }

    public static File getTortenexWebInfDirectory() throws CommandException {
        String classPath = System.getProperty("java.class.path");
        if (s_log.isTraceEnabled()) {
            s_log.trace("Classpath: " + classPath);
        }
        //  Use hints from classpath
        PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:**/tortenex/WEB-INF/{**/server.jar,classes}");
        for (String pathEntry : classPath.split("[" + File.pathSeparatorChar + "]")) {
            Path path = Paths.get(pathEntry);
            if (pathMatcher.matches(path)) {
                File webInfDir = null;
                while (null != (path = path.getParent())) {
                    if (path.endsWith("WEB-INF")) {
                        webInfDir = path.toFile();
                        break;
                    }
                }
                if (null != webInfDir) {
                    try {
                        webInfDir = webInfDir.getCanonicalFile();
                    } catch (IOException e) {
                        s_log.trace("Error converting path '" + pathEntry + "' to canonical form", e);
                    }
                    s_log.debug("Located the tomcat/webapps/tortenex/WEB-INF directory to: " + webInfDir.getAbsolutePath());
                    return webInfDir;
                }
            }
        }

        throw new CommandException("Unable to determine the location of the <server installation directory>/tomcat/webapps/tortenex/WEB-INF directory");
    }

    /**
     * Gets the server ID configured in the given bootstrap configuration.
     * @param bootstrapConfigFile The bootstrap configuration to read
     * @return the server ID
     * @throws CommandException if no server ID is configured or if it is badly formed
     * @throws IOException
     */
    public static Guid getServerID(String bootstrapConfigFile) throws CommandException, IOException {
        return getServerID(new File(bootstrapConfigFile), true);
    }

    /**
     * Gets the server ID configured in the given bootstrap configuration.
     * @param bootstrapConfigFile The bootstrap configuration to read
     * @return the server ID
     * @throws CommandException if no server ID is configured or if it is badly formed
     * @throws IOException
     */
    public static Guid getServerID(File bootstrapConfigFile) throws CommandException, IOException {
        return getServerID(bootstrapConfigFile, true);
    }

    /**
     * Gets the server ID configured in the given bootstrap configuration or null if no server ID is configured.
     * @param bootstrapConfigFile The bootstrap configuration to read
     * @param required True if the property has to exist
     * @return the server ID
     * @throws CommandException if the required property is missing or if its badly formed
     * @throws IOException
     */
    public static Guid getServerID(File bootstrapConfigFile, boolean required) throws CommandException, IOException {
        File absoluteFile = bootstrapConfigFile;
        if (!absoluteFile.exists()) {
            absoluteFile = new File(getTortenexWebInfDirectory(), "bootstrap.xml");

            if (!absoluteFile.exists()) {
                absoluteFile = BootstrapConfigUtil.getBootstrapConfigFile(bootstrapConfigFile.getName());
            }
        }

        Document doc = loadFile(absoluteFile);
        Element root = doc.getRootElement();

        // Fetch the server ID
        String serverIdString = null;
        serverIdString = root.getChildText("server-id");
        if(!StringUtil.isEmpty(serverIdString)) {
            try {
                return new Guid(serverIdString);
            } catch (IllegalArgumentException e) {
                throw new CommandException("Invalid server ID found in " + absoluteFile.getName());
            }
        } else if(required) {
            throw new CommandException("No server ID found in " + absoluteFile.getName());
        }

        s_log.debug("No server ID found in {}", absoluteFile.getName());

        return null;
    }

    public static void verifyServerNames(String propertyName, String hostnames) throws IllegalArgumentException {
        for (String s : hostnames.split(",")) {
            String serverName = s.trim();
            if ("127.0.0.1".equals(serverName) || "::1".equals(serverName) || "localhost".equals(serverName)) {
                throw new IllegalArgumentException("Illegal localhost address detected in " + propertyName + ": " + serverName);
            }
            try {
                InetAddress address = InetAddress.getByName(serverName);
                if (address.isLoopbackAddress()) {
                    throw new IllegalArgumentException("Illegal hostname mapped to loopback address detected in " + propertyName + ": " + serverName);
                }
                s_log.debug("Verified server name " + serverName);
            } catch (UnknownHostException e) {
                s_log.warn("Unable to resolve configured server name " + serverName);
            }
        }
    }
}
