package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.Logger;

/**
 * Base class for LDAP-related commands.
 */
public abstract class AbstractLdapConfiguratorCommand extends AbstractConfiguratorCommand {
  private static Logger s_log = LogManager.getLogger(AbstractLdapConfiguratorCommand.class.getName());

  protected AbstractLdapConfiguratorCommand() {

  }

  public AbstractLdapConfiguratorCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile) {
    super(configuration, bootstrapConfigFile);
  }

  /**
   * Prompts for an LDAP password.
   * 
   * @return The password.
   * @throws CommandException If no password were entered.
   */
  protected String promptForPassword() throws CommandException {
    return PromptUtil.promptForPassword("LDAP password: ", true, "--password");
  }

  /**
   * Emits a warning to the standard error for all unsupported TLS protocols in a list.
   * 
   * @param enabledTLSProtocols the list of TLS protocols to check.
   */
  protected static void validateProtocols(List<String> enabledTLSProtocols) {
    for (String enabledProtocol : enabledTLSProtocols) {
      try {
        // Used only as a lookup: the returned context is discarded. NoSuchAlgorithmException means
        // no installed provider supports the protocol name.
        SSLContext.getInstance(enabledProtocol);
      } catch (NoSuchAlgorithmException nsae) {
        // This only warns. An unsupported protocol never stops the command.
        System.err.println("Warning: unsupported TLS protocol: " + enabledProtocol);
      }
    }
  }

  /**
   * Emits a warning to the standard error for all unsupported TLS cipher suites in a list.
   * 
   * @param enabledTLSCipherSuites the list of TLS cipher suites to check.
   */
  protected static void validateCipherSuites(List<String> enabledTLSCipherSuites) {
    try {
      SSLSocketFactory sf = SSLContext.getDefault().getSocketFactory();
      // Supported suites come from the default SSL context. They go into a set for lookups, and
      // names are compared exactly.
      HashSet<String> supportedCipherSuites = new HashSet<String>(Arrays.asList(sf.getSupportedCipherSuites()));

      for (String enabledCipherSuite : enabledTLSCipherSuites) {
        if (!supportedCipherSuites.contains(enabledCipherSuite)) {
          System.err.println("Warning: unsupported cipher suite: " + enabledCipherSuite);
        }
      }
    } catch (NoSuchAlgorithmException e) {
      // If the default context is unavailable, the whole check is skipped and no warning reaches
      // the user; the failure is logged only at debug level.
      s_log.debug("Failed to validate enabled cipher suites", e);
    }
  }
}
