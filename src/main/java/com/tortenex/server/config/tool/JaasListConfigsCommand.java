/*
 * Prints the JAAS application configurations held in the "security.jaas" configuration value,
 * either all of them or a comma-separated list of names. Output is plain text or, with --xml, an
 * XML document. The stored JAASConfiguration is only read, and run returns false. For XML, the
 * name-to-entries map is converted by AppConfigurationsXmlAdapter, serialized to a JDOM element by
 * JAXBTool and printed with XMLUtil.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.AppConfigurationsXmlAdapter;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.jdom.Element;

@Command(name = "list-jaas-config", group = "JAAS", properties = {
		"m_configFile", "m_bootstrapConfigFile",
		"m_xml", "m_name"
})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JaasListConfigsCommand")
public class JaasListConfigsCommand extends AbstractConfiguratorCommand {

	// Bare flag defaulting to false; it selects XML output in both branches of run.
	@CommandArgument(labels = "--xml", flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.xml")
	protected Boolean m_xml;

	// One or more application names separated by commas; when empty, every stored application is
	// listed.
	@CommandArgument(labels = "JAAS application configuration name", flag = false, required = false)
	@CommandArgumentHelp(sectionKey = "arg.name")
	protected String m_name;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		JAASConfiguration jaasConfiguration;
		try {
			jaasConfiguration = configProps.getValue("security.jaas", JAASConfiguration.class);
		} catch (ConfigurationException e) {
			throw new CommandException("The configuration file is corrupt. Could not read the JAAS configuration", e);
		}

		if (StringUtil.isEmpty(m_name)) {

			// Gather all JAAS application configurations
			HashMap<String, ArrayList<AppConfigurationEntry>> appConfigs = jaasConfiguration
					.getApplicationConfigurations();

			// Display any entry attributes in XML format
			if (m_xml) {
				try {
					AppConfigurationsXmlAdapter adapter = new AppConfigurationsXmlAdapter();
					// The serialized root element is renamed to "jaas-configs", so the XML root is
					// the same whether all or only some applications are listed.
					Element appConfigElement = JAXBTool.serialize(adapter.marshal(appConfigs));
					appConfigElement.setName("jaas-configs");
					System.out.println(XMLUtil.toString(appConfigElement));
				} catch (Exception e) {
					throw new CommandException("Internal error serializing JAAS application configuration to XML", e);
				}
				// Display plain entry attributes
			} else {
				// Separates applications with one blank line: each block ends with a newline and
				// every block after the first is preceded by another. Three applications therefore
				// get a blank line between each pair and none before the first.
				boolean first = true;
				for (Map.Entry<String, ArrayList<AppConfigurationEntry>> entry : appConfigs.entrySet()) {
					if (first) {
						first = false;
					} else {
						System.out.print("\n");
					}
					System.out.print(JAASConfiguration.toString(entry.getKey(), entry.getValue()));
					System.out.print("\n");
				}
			}

		} else {

			// Find the JAAS application configurations requested
			ArrayList<String> names = new ArrayList<>();
			// Empty pieces are skipped and the rest trimmed, so "a,, b" asks for a and b.
			for (String name : m_name.split(",")) {
				if (!StringUtil.isEmpty(name)) {
					names.add(name.trim());
				}
			}

			if (m_xml) {

				// Build a data structure containing the JAAS application configurations to serialize
				HashMap<String, ArrayList<AppConfigurationEntry>> appConfigs = new HashMap<>();
				for (String name : names) {
					AppConfigurationEntry[] appConfigEntries = jaasConfiguration.getAppConfigurationEntry(name);
					// Any unknown name aborts the whole XML listing; because the map is filled
					// before anything is serialized, nothing is printed in that case.
					if (appConfigEntries == null) {
						throw new CommandException("The specified JAAS application configuration could not be found");
					}
					// The entries go into a HashMap, so the XML need not list the applications in
					// the order they were requested.
					appConfigs.put(name, new ArrayList<>(Arrays.asList(appConfigEntries)));
				}

				// Serialize the data structure
				try {
					AppConfigurationsXmlAdapter adapter = new AppConfigurationsXmlAdapter();
					Element appConfigElement = JAXBTool.serialize(adapter.marshal(appConfigs));
					appConfigElement.setName("jaas-configs");
					System.out.println(XMLUtil.toString(appConfigElement));
				} catch (Exception e) {
					throw new CommandException("Internal error serializing JAAS application configuration to XML", e);
				}

			} else {

				// Display plain entry attributes for each requested name
				boolean first = true;
				for (String name : names) {
					AppConfigurationEntry[] appConfigEntries = jaasConfiguration.getAppConfigurationEntry(name);
					if (appConfigEntries == null) {
						// Unlike the XML path, the names before an unknown one have already been
						// printed when this exception is thrown.
						throw new CommandException("The specified JAAS application configuration could not be found");
					}
					if (first) {
						first = false;
					} else {
						System.out.print("\n");
					}
					displayAppConfig(name, appConfigEntries, jaasConfiguration);
					System.out.print("\n");
				}

			}
		}

		// Return without saving the configuration
		return false;
	}

	private void displayAppConfig(String name, AppConfigurationEntry[] appConfigEntries, JAASConfiguration jaasConfiguration) {
		if (m_xml) {
			try {
				HashMap<String, ArrayList<AppConfigurationEntry>> appConfigs = new HashMap<>();
				appConfigs.put(name, new ArrayList<>(Arrays.asList(appConfigEntries)));
				AppConfigurationsXmlAdapter adapter = new AppConfigurationsXmlAdapter();
				Element appConfigElement = JAXBTool.serialize(adapter.marshal(appConfigs));
				// Only the "jaas-config" child is printed, without the surrounding root element
				// produced by serialize.
				System.out.println(XMLUtil.toString(appConfigElement.getChild("jaas-config")));
			} catch (Exception e) {
				throw new CommandException("Internal error serializing JAAS application configuration to XML", e);
			}
		} else {
			// Plain output is built by JAASConfiguration from the name alone; appConfigEntries is
			// used only for the XML form.
			System.out.print(jaasConfiguration.toString(name));
		}
	}

}
