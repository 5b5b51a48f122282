/*
 * Reads the security.jaas configuration and takes the TortenexLDAP application entries. From each
 * entry's options it collects the non-empty ldapConfig value, then prints the collected names or a
 * warning when there are none. The names are kept in m_activeLdapConfigs so that callers can read
 * them through getActiveLdapConfigs after run. run returns false on every path that completes.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.logging.log4j.Logger;

/**
 * Lists the ldapConfig option of each login module in the TortenexLDAP JAAS application entry.
 */
@Command(
  name = "show-basic-ldap-auth",
  group = "Authentication",
  properties =
  {"m_configFile", "m_bootstrapConfigFile"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ShowBasicLdapAuthCommand")
public class ShowBasicLdapAuthCommand extends AbstractConfiguratorCommand {

  private static Logger s_log = LogManager.getLogger(ShowBasicLdapAuthCommand.class.getName());

  // Null until run reaches the entry loop; then it holds the ldapConfig values in entry order.
  private List<String> m_activeLdapConfigs;

  public ShowBasicLdapAuthCommand() {

    super();
  }

  public ShowBasicLdapAuthCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile) {

    super(configuration, bootstrapConfigFile);
  }

  @Override
  protected boolean run(WritableConfigurationProperties configProps) throws CommandException {

    JAASConfiguration jaasConfiguration;

    try {
      // A section that cannot be converted to JAASConfiguration is reported as a corrupt
      // configuration file.
      jaasConfiguration = configProps.getValue("security.jaas", JAASConfiguration.class);
    } catch (ConfigurationException e) {
      throw new CommandException("The configuration file is corrupt. Could not read the JAAS configuration", e);
    }

    AppConfigurationEntry[] appConfigEntries = jaasConfiguration.getAppConfigurationEntry("TortenexLDAP");
    // A missing TortenexLDAP entry is an error. Entries that merely lack ldapConfig only lead to a
    // warning.
    if (appConfigEntries == null) {
      throw new CommandException("The TortenexLDAP JAAS application configuration could not be found");
    }
    // A fresh list on each run, so running the command twice does not accumulate names.
    m_activeLdapConfigs = new ArrayList<String>();
    for (AppConfigurationEntry entry : appConfigEntries) {
      // getOptions is typed with a wildcard value, so this cast assumes every option value is a
      // String.
      @SuppressWarnings("unchecked")
      Map<String, String> map = (Map<String, String>) entry.getOptions();

      String config = map.get("ldapConfig");
      // Entries whose ldapConfig option is missing or empty are skipped rather than reported.
      if (!StringUtil.isEmpty(config)) {
        m_activeLdapConfigs.add(config);
      }
    }
    if (m_activeLdapConfigs.size() == 0) {
      System.err.println("Warning: No active LDAP configurations found.");
      s_log.debug("No LDAP Authentication source found.");
    } else {

      System.out.println("Active LDAP configurations:");
      for (String activeLdapConfig : m_activeLdapConfigs) {
        s_log.debug(activeLdapConfig);
        System.out.println("  " + activeLdapConfig);
      }

      s_log.debug("The LDAP Authentication source(s) listed succesfully.");
    }

    return false;
  }
  // Returns the list built by the last run, or null if run has not yet passed the entry lookup.
  public List<String> getActiveLdapConfigs(){
    return m_activeLdapConfigs;
  }
}
