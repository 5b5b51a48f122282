package com.tortenex.server.util.transform;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * Factory method for instantiation of {@link CredentialTransform} instances.
 */
public class CredentialTransformFactory {
  private static final String CLASS = CredentialTransformFactory.class.getName();
  private static final Logger s_log = LogManager.getLogger(CLASS);

  private CredentialTransform m_transform = new IdentityTransform();

  private CredentialTransformFactory() {
  }

  private static final CredentialTransformFactory INSTANCE = new CredentialTransformFactory();

  /**
   * Get the instance of the CredentialTransformFactory for the system
   *
   * @return CredentialTransformFactory
   */
  public static CredentialTransformFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Configure the CredentialTransformFactory instance from properties instance and the encryption password
   * read from the bootstrap configuration file.
   *
   * @param configProps
   * @param bootstrapConfigFile
   * @return CredentialTransformFactory instance
   * @throws CredentialTransformInitializationException
   */
  public static CredentialTransformFactory configure(ConfigurationProperties configProps, File bootstrapConfigFile)
      throws CredentialTransformInitializationException {
    String encryptionPassword = null;
    if (bootstrapConfigFile != null) {
      try {
        encryptionPassword = BootstrapConfigUtil.getEncryptionPassword(bootstrapConfigFile);
      } catch (IOException | ServerInitializationException e) {
        throw new CredentialTransformInitializationException("Unable to retrieve the configured encryption password", e);
      }
    }
    return configure(configProps, encryptionPassword);
  }

  /**
   * Configure the CredentialTransformFactory instance from properties instance and bootstrapping password.
   *
   * @param configProps
   * @param encryptionPassword
   * @return CredentialTransformFactory instance
   * @throws CredentialTransformInitializationException
   */
  public static CredentialTransformFactory configure(ConfigurationProperties configProps, String encryptionPassword) throws CredentialTransformInitializationException {
    CredentialTransformConfiguration ctc = configProps.getValue("security.credential-transform", CredentialTransformConfiguration.class);
    String transformClass = IdentityTransform.class.getName();
    Properties properties = new Properties();

    if (ctc != null) {
      if (!StringUtil.isEmpty(ctc.getClassName())) {
        transformClass = ctc.getClassName();
      }
      properties = ctc.getProperties();
      if (!StringUtil.isEmpty(encryptionPassword)) {
        properties.put("password", encryptionPassword);
      }
    }
    return configure(transformClass, properties);
  }

  /**
   * Uses the given class name and properties to instantiate and initialze a {@link CredentialTransform}.
   *
   * @param transformClass
   * @param properties
   * @return CredentialTransformFactory instance
   * @throws CredentialTransformInitializationException
   */
  public static CredentialTransformFactory configure(String transformClass, Properties properties) throws CredentialTransformInitializationException {
    CredentialTransformFactory ctf = getInstance();
    ctf.setCredentialTransform(createCredentialTransform(transformClass, properties));
    return ctf;
  }

  /**
   * Sets the credentialTransform that will be used by the security subsystem.
   *
   * @param transform
   */
  public synchronized void setCredentialTransform(CredentialTransform transform) {
    m_transform = transform;
  }

  /**
   * Uses the specified class to get a {@link CredentialTransform}.
   *
   * @param transformClass
   * @param properties
   * @return CredentialTransform
   * @throws CredentialTransformInitializationException
   */
  public static CredentialTransform createCredentialTransform(final String transformClass, Properties properties) throws CredentialTransformInitializationException {
    s_log.debug("Creating CredentialTransform of class " + transformClass);
    try {
      Class<?> c = Class.forName(transformClass);
      Object o = c.newInstance();
      if (!(o instanceof CredentialTransform)) {
        String msg = String.format("Cannot create CredentialTransform from type %s. Class does not implement the %s interface", transformClass, CredentialTransform.class.getName());
        s_log.error(msg);
        throw new CredentialTransformInitializationException(msg);
      }
      s_log.trace("Setting CredentialTransform configuration");
      CredentialTransform t = (CredentialTransform)o;
      t.initialize(properties);
      return t;
    } catch (ClassNotFoundException e) {
      String msg = "Cannot create CredentialTransform of class " + transformClass;
      s_log.error(msg, e);
      throw new CredentialTransformInitializationException(msg, e);
    } catch (InstantiationException e) {
      String msg = "Cannot create CredentialTransform of class " + transformClass;
      s_log.error(msg, e);
      throw new CredentialTransformInitializationException(msg, e);
    } catch (IllegalAccessException e) {
      String msg = "Cannot create CredentialTransform of class " + transformClass;
      s_log.error(msg, e);
      throw new CredentialTransformInitializationException(msg, e);
    }
  }

  /**
   * Get a credentialTransform that will be used by the security subsystem.
   *
   * @return CredentialTransform
   * @throws IllegalStateException if no credential transform is set.
   */
  public synchronized CredentialTransform getCredentialTransform() {
    if (m_transform == null) {
      throw new IllegalStateException(CLASS + " not initialized");
    }
    return m_transform;
  }

  /**
   * Get a CredentialTransform that will be used by the security subsystem.
   *
   * @param encryptionPassword
   * @return CredentialTransform
   * @throws CredentialTransformInitializationException
   */
  public static CredentialTransform createDefaultCredentialTransform(String encryptionPassword) throws CredentialTransformInitializationException {
    s_log.trace("Creating a new instance of the default CredentialTransform");
    CredentialTransform ct = new DefaultCredentialTransform();
    s_log.trace("Initializing the instance of the default CredentialTransform");
    Properties properties = new Properties();
    if (encryptionPassword != null) {
      properties.put("password", encryptionPassword);
    }
    ct.initialize(properties);
    return ct;
  }
}
