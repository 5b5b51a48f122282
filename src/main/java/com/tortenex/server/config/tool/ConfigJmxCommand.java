/*
 * Configures the JMX RMI connector stored under "jmx.rmi". run loads the existing
 * JmxRmiConfiguration or starts a new one if none is stored. It then overwrites each of its
 * settings from the command fields and validates the result. The object is written back only if
 * validation passes. The fields are filled either from command-line arguments through the no-arg
 * constructor, or directly through the full constructor by other code. validate rejects
 * inconsistent security combinations and out-of-range ports, and only warns when the registry runs
 * without TLS while the connector uses it.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.monitoring.JmxRmiConfiguration;

/**
 * Configure JMX Command
 * 
 * 
 */
@Command(name = "config-jmx", group = "jmx", properties = {
	"m_configFile", "m_bootstrapConfigFile", "m_enabled", "m_authenticationEnabled",
	"m_authorizationEnabled", "m_tlsEnabled", "m_registryTlsEnabled", "m_needClientAuth",
	"m_registryPort", "m_connectorPort", "m_jaasConfig" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigJmxCommand")
public class ConfigJmxCommand extends AbstractConfiguratorCommand {

	@CommandArgument(labels = { "-e", "--enabled" }, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private boolean m_enabled;

	@CommandArgument(labels = { "-a", "--authentication-enabled" }, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "authentication-enabled")
	private boolean m_authenticationEnabled;

	@CommandArgument(labels = { "-A", "--authorization-enabled" }, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.authorization-enabled")
	private boolean m_authorizationEnabled;

	@CommandArgument(labels = { "-s", "--tls-enabled"}, labelAliases = {"--ssl-enabled"}, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.tls-enabled")
	private boolean m_tlsEnabled;

	@CommandArgument(labels = { "-r", "--registry-tls-enabled"}, labelAliases = {"--registry-ssl-enabled"}, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.registry-tls-enabled", hidden = true)
	private boolean m_registryTlsEnabled;

	@CommandArgument(labels = { "-n", "--need-client-auth" }, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.need-client-auth")
	private boolean m_needClientAuth;

	// Both ports default to 1099, so by default the registry and connector share one port.
	@CommandArgument(labels = { "-R", "--registry-port" }, flag = true, required = false, defaultValue = "1099")
	@CommandArgumentHelp(sectionKey = "arg.registry-port")
	private int m_registryPort;

	@CommandArgument(labels = { "-p", "--connector-port" }, flag = true, required = false, defaultValue = "1099")
	@CommandArgumentHelp(sectionKey = "arg.connector-port")
	private int m_connectorPort;

	@CommandArgument(labels = { "-j", "--jaas-config" }, flag = true, required = false, defaultValue = "TortenexJmx")
	@CommandArgumentHelp(sectionKey = "arg.jaas-config")
	private String m_jaasConfig;

	public ConfigJmxCommand() {
		super();
	}

	// Lets other code run this command with explicit values instead of parsed arguments; each
	// parameter maps to the field of the same meaning.
	public ConfigJmxCommand(final WritableConfigurationProperties configuration,
			final String bootstrapConfigFile, final boolean enabled,
			final boolean authenticationEnabled, final boolean authorizationEnabled,
			final boolean tlsEnabled, final boolean registryTlsEnabled, final boolean needClientAuth,
			final int registryPort, final int connectorPort, final String jaasConfig) {
		super(configuration, bootstrapConfigFile);
		m_enabled = enabled;
		m_authenticationEnabled = authenticationEnabled;
		m_authorizationEnabled = authorizationEnabled;
		m_tlsEnabled = tlsEnabled;
		m_registryTlsEnabled = registryTlsEnabled;
		m_needClientAuth = needClientAuth;
		m_registryPort = registryPort;
		m_connectorPort = connectorPort;
		m_jaasConfig = jaasConfig;
	}

	@Override
	protected boolean run(final WritableConfigurationProperties configProps) throws CommandException {
		// Starting from the stored object keeps any settings that this command does not set; every
		// field listed below is overwritten.
		JmxRmiConfiguration rmiConfig = configProps
				.getValue("jmx.rmi", JmxRmiConfiguration.class);
		if (rmiConfig == null) {
			rmiConfig = new JmxRmiConfiguration();
		}

		rmiConfig.setEnabled(m_enabled);
		rmiConfig.setAuthenticationEnabled(m_authenticationEnabled);
		rmiConfig.setAuthorizationEnabled(m_authorizationEnabled);
		rmiConfig.setTlsEnabled(m_tlsEnabled);
		rmiConfig.setRegistryTlsEnabled(m_registryTlsEnabled);
		rmiConfig.setNeedClientAuth(m_needClientAuth);
		rmiConfig.setRegistryPort(m_registryPort);
		rmiConfig.setConnectorPort(m_connectorPort);
		rmiConfig.setJaasConfig(m_jaasConfig);

		// Validation runs before setProperty, so a rejected combination leaves "jmx.rmi"
		// unchanged.
		validate(rmiConfig);

		configProps.setProperty("jmx.rmi", rmiConfig);

		System.out.println("The JMX RMI connector configured successfully.");

		return true;
	}

	// Checks are ordered: the two security dependencies are checked first, then a non-fatal TLS
	// warning, then ports. For example, authorization on with authentication off throws before
	// ports are examined, and client auth with TLS off also throws.
	private static void validate(final JmxRmiConfiguration rmiConfig) throws CommandException {
		if (rmiConfig.getAuthorizationEnabled() && !rmiConfig.getAuthenticationEnabled()) {
			throw new CommandException(
					"Authorization cannot be disabled without disabling authentication.");
		}

		if (rmiConfig.getNeedClientAuth() && !rmiConfig.getTlsEnabled()) {
			throw new CommandException(
					"TLS client authentication cannot be enabled without also enabling TLS.");
		}

		// Only a warning: TLS on the connector with a plain registry is allowed but printed to
		// stdout.
		if (rmiConfig.getTlsEnabled() && !rmiConfig.getRegistryTlsEnabled()) {
			System.out
					.println("Warning! It is highly recommended to enable TLS for both the registry and the connector.");
		}

		// Ports must lie in 1..65535; 0 or 70000 are rejected, while the 1099 default passes.
		if (rmiConfig.getRegistryPort() < 1 || rmiConfig.getRegistryPort() > 65535) {
			throw new CommandException(
					"Illegal value for registry port. Valid values are 1-65535.");
		}

		if (rmiConfig.getConnectorPort() < 1 || rmiConfig.getConnectorPort() > 65535) {
			throw new CommandException(
					"Illegal value for connector port. Valid values are 1-65535.");
		}
	}
}
