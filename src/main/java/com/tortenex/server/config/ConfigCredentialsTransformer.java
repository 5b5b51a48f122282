/*
 * Re-encrypts the credentials held in a configuration by decrypting each one with a source
 * CredentialTransform and encrypting it with a target one, editing the XML element text in place.
 * The public transform finds credential elements through fixed property paths and hands each one
 * to the private element-level transform. createConfigProvider wraps a source provider so that
 * loading it yields a document whose credentials are already converted.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.transform.CredentialTransform;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Isolated transformation of the credentials in ConfigurationProperties objects. This
 * class is obviously coupled to the element names in the actual ConfigurationProperties.
 */
public final class ConfigCredentialsTransformer {

  private static Logger s_log =
      LogManager.getLogger(ConfigCredentialsTransformer.class.getName());

  private ConfigCredentialsTransformer() {}

  /**
   * Walks five groups of paths in a fixed order: the single-entry paths, then LDAP configs, OIDC
   * providers and the two custom authenticator parameter lists. Each matching element's text is
   * replaced, so the passed properties object is changed in place.
   */
  public static void transform(
      WritableConfigurationProperties configurationProperties,
      CredentialTransform sourceCT,
      CredentialTransform targetCT) {
    List<Element> elements;
    String path;

    // Every instance found is converted even though only one is expected, and the debug count
    // makes extra instances visible in the log.
    for (final String prop : SINGLE_ENTRY_PROPERTIES) {
      elements = configurationProperties.getElements(prop);

      // Shouldn't be more instances than "1", logging number of values to check.
      s_log.debug(
          "Transforming the value of "
              + elements.size()
              + " instances of the '"
              + prop
              + "' configuration property");

      for (Element element : elements) {
        transform(element, sourceCT, targetCT);
      }
    }

    // All instances of the 'ldap-config' sub-elements
    elements = configurationProperties.getElements(LDAP_CONFIG_PROPERTY);
    // Only a direct child named password of each ldap-config element is converted, and configs
    // without one are left alone.
    for (Element ldapConfigElem : elements) {
      path = "password";
      Element passwordElement = ldapConfigElem.getChild(path);
      if (passwordElement != null) {
        transform(passwordElement, sourceCT, targetCT);
      }
    }

    // All instances of the 'provider' elements in the OIDC configuration
    elements = configurationProperties.getElements(OIDC_CONFIG_PROVIDER_PROPERTY);
    for (Element providerElement : elements) {
      path = "client-secret";
      Element clientSecretElement = providerElement.getChild(path);
      if (clientSecretElement != null) {
        transform(clientSecretElement, sourceCT, targetCT);
      }
    }

    // All instances of the 'parameter' elements in the custom authenticator init data
    elements = configurationProperties.getElements(CUSTOM_AUTHENTICATOR_INIT_DATA_PROPERTY);
    for (Element paramElement : elements) {
      // Only parameters whose key ends in [SENSITIVE] have their value converted, so a key of
      // token[SENSITIVE] is converted and a key of token is skipped.
      if (!paramElement.getChildText("key").endsWith("[SENSITIVE]")) {
        continue;
      }
      Element valueElement = paramElement.getChild("value");
      if (valueElement != null) {
        transform(valueElement, sourceCT, targetCT);
      }
    }

    // All instances of the 'parameter' elements in the custom web authenticator init data
    elements = configurationProperties.getElements(CUSTOM_WEB_AUTHENTICATOR_INIT_DATA_PROPERTY);
    for (Element paramElement : elements) {
      if (!paramElement.getChildText("key").endsWith("[SENSITIVE]")) {
        continue;
      }
      Element valueElement = paramElement.getChild("value");
      if (valueElement != null) {
        transform(valueElement, sourceCT, targetCT);
      }
    }
  }

  /**
   * Returns a wrapper without reading anything, because the conversion happens on each
   * loadConfiguration call rather than here.
   */
  public static ConfigurationProvider createConfigProvider(
      ConfigurationProvider sourceConfigurationProvider,
      CredentialTransform sourceCT,
      CredentialTransform targetCT) {
    return new TransformingConfigurationProvider(sourceConfigurationProvider, sourceCT, targetCT);
  }

  /**
   * Decrypts with the source transform, then encrypts the plain text with the target and writes
   * the result back as the element's whole text, so the existing text must be in the form sourceCT
   * decrypts.
   */
  private static void transform(
      Element element, CredentialTransform sourceCT, CredentialTransform targetCT) {

    String credential = element.getText();
    String decryptedPwd = sourceCT.decrypt(credential);
    String encryptedPwd = targetCT.encrypt(decryptedPwd);
    element.setText(encryptedPwd);
  }

  // ConfigurationProvider transforming the credentials of the source configuration
  private static class TransformingConfigurationProvider implements ConfigurationProvider {

    TransformingConfigurationProvider(
        ConfigurationProvider sourceConfigurationProvider,
        CredentialTransform sourceCT,
        CredentialTransform targetCT) {
      m_sourceConfigurationProvider = sourceConfigurationProvider;
      m_sourceCT = sourceCT;
      m_targetCT = targetCT;
    }

    @Override
    public Document loadConfiguration() throws ConfigurationException {
      // A plain ConfigurationPropertiesImpl is built instead of the cloning subclass, whose
      // getElements returns copies that transform would edit without changing the returned
      // document. Each call builds a new configuration from the source provider.
      ConfigurationPropertiesImpl config =
          new ConfigurationPropertiesImpl(m_sourceConfigurationProvider);
      transform(config, m_sourceCT, m_targetCT);
      return config.getDocument();
    }

    private final ConfigurationProvider m_sourceConfigurationProvider;
    private final CredentialTransform m_sourceCT;
    private final CredentialTransform m_targetCT;
  }

  /**
   * Dotted paths to credentials stored as the whole text of a single element.
   */
  private static final String[] SINGLE_ENTRY_PROPERTIES = {
    "information-model.join-database.password",
    "security.ntlm.service-account-password",
    "library.external-storage.s3-config.access-key",
    "library.external-storage.s3-config.secret-key",
    "security.ca.keystore-password",
    "scheduled-updates.external-updates.password"
  };

  private static final String LDAP_CONFIG_PROPERTY = "security.ldap.ldap-config";
  private static final String CUSTOM_AUTHENTICATOR_INIT_DATA_PROPERTY =
      "security.external-auth.custom-authenticator-init-parameters.parameter";
  private static final String CUSTOM_WEB_AUTHENTICATOR_INIT_DATA_PROPERTY =
      "security.custom-web-authentication.init-parameters.parameter";
  private static final String OIDC_CONFIG_PROVIDER_PROPERTY =
      "security.oidc.providers.provider"; // oidc provider
}
