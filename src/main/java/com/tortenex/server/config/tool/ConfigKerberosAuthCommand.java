/*
 * Configures Kerberos login for the server, either globally or for one named server. run expands
 * the keytab path only to warn if the file is missing. It then optionally parses and stores a
 * worker delegation policy, and picks a branch based on whether a server name (-S) was given.
 * Without one, configureGlobal replaces the "TortenexKerberos" JAAS entry list with one
 * Krb5LoginModule entry built from the arguments. With one, configureServer finds the existing
 * TortenexKerberos XML element and, for its first entry, adds or replaces per-server "override"
 * values of the debug, principal and keyTab options through setServerSpecificOption. Both branches
 * return true on success, so run returns true whenever it finishes without an exception.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.security.KerberosDelegationPolicy;
import com.tortenex.server.util.PropertiesUtil;
import com.tortenex.server.util.StringUtil;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.logging.log4j.Logger;
import org.jdom.Content;
import org.jdom.Element;

/**
 * Configures Kerberos
 * 
 * 
 */
@Command(name = "config-kerberos-auth", group = "Authentication", properties = {
	"m_configFile", "m_bootstrapConfigFile", "m_server", "m_servicePrincipalName",
	"m_keytabFile", "m_enableDebug", "m_workerDelegationPolicy" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigKerberosAuthCommand")
public class ConfigKerberosAuthCommand extends AbstractConfiguratorCommand {

	private static Logger s_log = LogManager.getLogger(ConfigKerberosAuthCommand.class
			.getName());

	@CommandArgument(labels = { "-S", "--server" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.server")
	private String m_server;

	@CommandArgument(labels = { "-p", "--service-principal-name" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.spn")
	private String m_servicePrincipalName;

	// The ${java.home} placeholder is expanded in run only for the existence check; the stored
	// keyTab option receives this string unexpanded.
	@CommandArgument(labels = { "-k", "--keytab-file" }, flag = true, required = false, defaultValue = "${java.home}/lib/security/tortenex.keytab")
	@CommandArgumentHelp(sectionKey = "arg.keytab-file")
	private String m_keytabFile;

	// A Boolean so it can be null, as after the four-argument constructor: configureServer then
	// leaves the debug option alone, while configureGlobal writes "false".
	@CommandArgument(labels = { "-d", "--enable-debug" }, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.enable-debug")
	private Boolean m_enableDebug;

	@CommandArgument(labels = { "-w", "--worker-delegation-policy"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.delegation-policy")
	private String m_workerDelegationPolicy;

	public ConfigKerberosAuthCommand() {
		super();
	}

	// Leaves m_enableDebug, m_server and m_workerDelegationPolicy null, so run takes the global
	// branch and sets no delegation policy.
	public ConfigKerberosAuthCommand(final WritableConfigurationProperties configuration,
			final String bootstrapConfigFile, final String keytabFile,
			final String servicePrincipalName) {
		super(configuration, bootstrapConfigFile);
		m_keytabFile = keytabFile;
		m_servicePrincipalName = servicePrincipalName;
	}

	public ConfigKerberosAuthCommand(final WritableConfigurationProperties configuration,
			final String bootstrapConfigFile, final String keytabFile,
			final String servicePrincipalName, final boolean enableDebug) {
		super(configuration, bootstrapConfigFile);
		m_keytabFile = keytabFile;
		m_servicePrincipalName = servicePrincipalName;
		m_enableDebug = enableDebug;
	}

	@Override
	protected boolean run(final WritableConfigurationProperties configProps) throws CommandException {
		boolean updated = false;
		final String expandedPath = PropertiesUtil.expandSystemProperties(m_keytabFile);
		final File keytabFile = new File(expandedPath);

		// The normalized path is used only in the warning message; if canonicalisation fails with
		// an IOException, the absolute path is shown instead.
		String normalizedPath;
		try {
			normalizedPath = keytabFile.getCanonicalPath();
		} catch (final IOException e) {
			normalizedPath = keytabFile.getAbsolutePath();
		}
		// A missing keytab is only a warning; the configuration is still written with that path.
		if (!keytabFile.exists()) {
			System.err.println("Warning: the specified keytab file does not exist: " + normalizedPath);
		}

		// The policy is set on configProps before the JAAS step runs. A value that parse rejects
		// prints every legal name with its display name and aborts, so nothing is set for the
		// policy.
		if (!StringUtil.isEmpty(m_workerDelegationPolicy)) {
			try {
				final KerberosDelegationPolicy delegationPolicy = KerberosDelegationPolicy
						.parse(m_workerDelegationPolicy);
				configProps.setProperty("security.kerberos.delegation-policy", delegationPolicy);
				updated = true;
			} catch (final IllegalArgumentException e) {
				final String msg = "Illegal delegation policy: " + m_workerDelegationPolicy;
				System.out.println(msg);
				System.out.println("Legal values are: ");
				for (final KerberosDelegationPolicy policy : KerberosDelegationPolicy.values()) {
					System.out.println("\t" + policy.name() + "(" + policy.getDisplayName() + ")");
				}
				throw new CommandException(msg);
			}
		}

		// Without -S the shared TortenexKerberos entry is rebuilt. With -S, per-server overrides
		// are added to the existing entry.
		if (StringUtil.isEmpty(m_server)) {
			updated |= configureGlobal(configProps);
		} else {
			updated |= configureServer(configProps);
		}

		return updated;
	}

	// Replaces the whole TortenexKerberos entry list with a single REQUIRED Krb5LoginModule entry.
	// Any other login modules previously listed under that name are dropped.
	private boolean configureGlobal(final WritableConfigurationProperties configProps) throws CommandException {
		// The JAAS configuration is read from the configuration returned for a null server name,
		// edited, and written into configProps.
		final ConfigurationProperties globalConfigProps = getServerConfiguration(null);

		final JAASConfiguration jaasConfiguration;
		try {
			jaasConfiguration = globalConfigProps.getValue("security.jaas", JAASConfiguration.class);
		} catch (final ConfigurationException e) {
			throw new CommandException(
					"The configuration file is corrupt. Could not read the JAAS configuration", e);
		}

		final ArrayList<AppConfigurationEntry> entries = new ArrayList<AppConfigurationEntry>();
		// useKeyTab and storeKey are always "true"; debug is "true" only when m_enableDebug is
		// Boolean.TRUE, so both null and false give "false".
		final HashMap<String, String> options = new HashMap<String, String>();
		options.put("principal", m_servicePrincipalName);
		options.put("keyTab", m_keytabFile);
		options.put("useKeyTab", "true");
		options.put("storeKey", "true");
		options.put("debug", String.valueOf(Boolean.TRUE.equals(m_enableDebug)));

		final AppConfigurationEntry entry = new AppConfigurationEntry(
				Krb5LoginModule.class.getName(),
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
		entries.add(entry);

		// This replaces the whole list for that name, so other login modules previously configured
		// under TortenexKerberos are lost.
		jaasConfiguration.setAppConfigurationEntry("TortenexKerberos", entries);

		try {
			configProps.setProperty("security.jaas", jaasConfiguration);
		} catch (final ConfigurationException e) {
			throw new CommandException("Error updating the JAAS configuration", e);
		}

		System.out.println("Successfully updated the Kerberos authentication method configuration");
		// The guard avoids formatting the entry list when debug logging is off.
		if (s_log.isDebugEnabled()) {
			s_log.debug("Successfully updated the Kerberos authentication method configuration: "
					+ JAASConfiguration.toString("TortenexKerberos", entries));
		}
		return true;
	}

	// Edits the stored XML in place. A TortenexKerberos JAAS configuration must already exist, or
	// the command fails.
	private boolean configureServer(final WritableConfigurationProperties config) throws CommandException {
		// Matches by the text of the "name" child; only the first matching jaas-config element is
		// used, even if several share the name.
		final Optional<Element> kerberosConfigElement = config.getElements( "security.jaas.jaas-configs.jaas-config") //
				.stream() //
				.filter(jaasConfigElement -> "TortenexKerberos".equals(jaasConfigElement.getChildText("name"))) //
				.findFirst();
		if (!kerberosConfigElement.isPresent()) {
			final String msg = "Could not locate any TortenexKerberos JAAS configuration.";
			s_log.error(msg);
			throw new CommandException(msg);
		}

		// If the element has no "entries" child, the list is empty, no option changes, and the
		// method still prints success.
		final List<Element> entries = Arrays.asList(kerberosConfigElement.get()) //
				.stream() //
				.map(element -> element.getChild("entries")) //
				.filter(Objects::nonNull) //
				.map(element -> (List<Element>) element.getChildren("entry")) //
				.flatMap(element -> element.stream()) //
				.collect(Collectors.toList());

		// Only the first entry is updated
		final Iterator<Element> iterator = entries.iterator();
		if (iterator.hasNext()) {
			final Element entry = iterator.next();
			final Element optionsElement = entry.getChild("options");

			// Each option is touched only when a value was supplied, so a run with -S changes just
			// the given settings for that server.
			if (m_enableDebug != null) {
				setServerSpecificOption(optionsElement, "debug", m_enableDebug.toString(), m_server);
			}

			if (!StringUtil.isEmpty(m_servicePrincipalName)) {
				setServerSpecificOption(optionsElement, "principal", m_servicePrincipalName, m_server);
			}

			if (!StringUtil.isEmpty(m_keytabFile)) {
				setServerSpecificOption(optionsElement, "keyTab", m_keytabFile, m_server);
			}
		}

		System.out.println("Successfully updated the Kerberos authentication method configuration");
		if (s_log.isDebugEnabled()) {
			s_log.debug("Successfully updated the Kerberos authentication method configuration: ");
		}
		return true;
	}

	// For each option whose key matches, removes any value element already marked local=serverName
	// and appends a new override value. For example, key "debug", server "s1", value "true": an
	// existing <value local="s1">false</value> is detached and <value local="s1"
	// operation="override">true</value> is added, while values for other servers and the plain
	// default stay. Matching values are collected into a list before detaching so the live child
	// list is not changed while it is being streamed. If no option has the key, nothing is added.
	private void setServerSpecificOption(final Element optionsElement, final String key, final String value,
			final String serverName) {
		((List<Element>) optionsElement.getChildren("option")) //
				.stream() //
				.filter(optionElement -> key.equals(optionElement.getChildText("key"))) //
				.forEach(optionElement -> {
					((List<Element>) optionElement.getChildren("value")) //
							.stream() //
							.filter(valueElement -> serverName.equals(valueElement.getAttributeValue("local"))) //
							.collect(Collectors.toList()) //
							.iterator() //
							.forEachRemaining(Content::detach);

					// Appended after the removal, so each matching option ends up with exactly one
					// value for this server.
					optionElement.addContent(
							new Element("value") //
									.setAttribute("local", serverName) //
									.setAttribute("operation", "override") //
									.setText(value)
					);
				});
	}

}
