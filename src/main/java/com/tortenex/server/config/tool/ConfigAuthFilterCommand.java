/*
 * Builds an AuthenticationFilterConfiguration from the filter class name, the -I init parameters
 * and the skip-analyst flag, and stores it as the single security.authentication-filter property.
 * Problems with the input, such as a class that cannot be loaded or parameters given without a
 * class, only produce warnings, and the configuration is written regardless. After writing, it
 * reminds the user to enable external authentication when a filter class is set and that method is
 * not enabled.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.Option;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.security.config.AuthenticationFilterConfiguration;
import com.tortenex.server.security.config.ExternalAuthConfiguration;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

@Command(name = "config-auth-filter", group = "Authentication",
	properties = {"m_configFile", "m_bootstrapConfigFile", "m_filterClass", "m_initParameters", "m_skipAnalyst"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigAuthFilterCommand")
public class ConfigAuthFilterCommand extends AbstractConfiguratorCommand {

	private static final Logger s_log = LogManager.getLogger(ConfigAuthFilterCommand.class.getName());

	@CommandArgument(labels = {"-f", "--filter-class"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.filter-class")
	private String m_filterClass;

	// Each -I entry becomes one name/value pair. Because map keys are unique, only one value is
	// kept per name.
	@CommandArgument(labels = {"-I"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.init-parameters", autoDocument = false)
	private final HashMap<String, String> m_initParameters = new HashMap<>();

	@CommandArgument(labels = {"-s", "--skip-analyst"}, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.skip-analyst")
	private Boolean m_skipAnalyst;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {

		// Class.forName loads and initializes the class in this tool's own class loader. A
		// ClassNotFoundException is logged and printed but does not stop the command.
		if (!StringUtil.isEmpty(m_filterClass)) {
			try {
				Class.forName(m_filterClass);
			} catch (ClassNotFoundException ce) {
				String message = "Warning: The specified class '" + m_filterClass + "' does not exist.";
				s_log.warn(message, ce);
				System.err.println(message);
			}
			s_log.debug("Setting Authentication Filter class: " + m_filterClass);
		} else {
			// An empty or null class name still reaches setFilterClass below, which is how the
			// filter class gets cleared.
			s_log.debug("Clearing the Authentication Filter class");

			if (!m_initParameters.isEmpty()) {
				String message = "Warning: Initialization parameters but no filter class specified.";
				s_log.warn(message);
				System.err.println(message);
			}
		}

		System.err.println(
			"Warning: The Authentication Filter API is deprecated and will be removed in a future release. "
			+ "Please use a CustomAuthenticator, a CustomWebAuthenticator or a custom login page (depending on "
				+ "the use case) instead.");

		AuthenticationFilterConfiguration authFilterConfig = new AuthenticationFilterConfiguration();
		authFilterConfig.setFilterClass(m_filterClass);

		// Parameters follow HashMap iteration order, so the stored order need not match the order
		// given on the command line.
		ArrayList<Option> initParameters = new ArrayList<>();
		for (Map.Entry<String, String> initParameter : m_initParameters.entrySet()) {
			String name = initParameter.getKey();
			String value = initParameter.getValue();
			s_log.debug("Adding init parameter " + name + "=" + value);
			initParameters.add(new Option(name, value));
		}
		authFilterConfig.setInitParameters(initParameters);

		s_log.debug("Setting skip-analyst to " + m_skipAnalyst);
		// Holds false when -s is absent, per the annotation default.
		authFilterConfig.setSkipAnalyst(m_skipAnalyst);

		// A fresh configuration object is built on each run, so it holds only the parameters
		// passed in this run.
		configProps.setProperty("security.authentication-filter", authFilterConfig);
		System.out.println("Successfully updated the Authentication Filter configuration.");

		// The reminder is only a hint; every path that reaches here returns true.
		if (!StringUtil.isEmpty(m_filterClass)) {
			ExternalAuthConfiguration externalAuthConfig = configProps.getValue("security.external-auth",
				ExternalAuthConfiguration.class);
			if ((externalAuthConfig == null) || !externalAuthConfig.getEnabled()) {
				System.out.println(
					"Don't forget to enable and configure the External Authentication method using the '--config-external-auth' command.");
			}
		}
		return true;
	}
}
