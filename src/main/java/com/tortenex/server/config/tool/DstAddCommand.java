/*
 * Adds a new data source template to the writable configuration, either from a definition file
 * named on the command line or from a DataSourceTemplate handed over by another command. Both
 * entry points end in addTemplate. It validates the definition, rejects a name that findTemplate
 * already finds, rejects a type name already used by any stored template, and then appends the
 * template under "data-source-templates.data-source-template" with the XML converter. The
 * two-argument run overwrites m_name and m_enabled, so those fields hold whatever the latest call
 * set.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.sql.DataSourceTemplate;
import com.tortenex.server.util.sql.DataSourceTemplateXmlConverter;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Provides command line support for registering a data source template.
 */
@Command(
	name = "add-ds-template", group = "Information Services",
	properties = {"m_configFile", "m_bootstrapConfigFile", "m_name", "m_enabled", "m_templateDefinitionFile"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DstAddCommand")
public class DstAddCommand extends AbstractDstCommand {

	private static Logger s_log = LogManager.getLogger(DstAddCommand.class.getName());
	
	
	@CommandArgument(labels = {"-n", "--name"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.name")
	private String m_name;
	
	@CommandArgument(labels = {"-e", "--enabled"}, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private boolean m_enabled;
	
	@CommandArgument(labels = "template definition file", required = true)
	@CommandArgumentHelp(sectionKey = "arg.definition-file")
	private String m_templateDefinitionFile;

	
	/**  
	 * Runs this command as a sub-component of another command. The other command
	 * must receive the configuration file and bootstrap configuration file to work
	 * on, while this method takes the data source template to add.
	 */
	public boolean run(WritableConfigurationProperties configProps, DataSourceTemplate dataTemplate) throws CommandException {
		// These fields must be set before addTemplate runs, because addTemplate reads the name and
		// enabled flag from the fields, not from the template object.
		m_name = dataTemplate.getName();
		m_enabled = dataTemplate.isEnabled();
		String definition = dataTemplate.getDefinition();
		return addTemplate(definition, configProps);
	}

	
	/**  
	 * @inheritDoc
	 */
	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		String definition = loadDefinition(m_templateDefinitionFile);
		return addTemplate(definition, configProps);
	}
	
	
	private boolean addTemplate(String definition, WritableConfigurationProperties configProps)
			throws CommandException {
		
		// Validation runs before both duplicate checks, so an invalid definition fails even when
		// its name also collides.
		validateTemplateDefinition(definition);
		if (findTemplate(configProps, m_name) != null) {
			throw new CommandException(String.format(
					"A data source template with the given name '%s' already exists.",
					m_name));
		}
		
		List<DataSourceTemplate> templates = configProps.getValues(
				"data-source-templates.data-source-template",
				DataSourceTemplate.class);
		// Every stored template's definition is reduced with getTypeName and compared with equals,
		// which is case-sensitive: a new type name "x" does not clash with a stored "X".
		String typeName = getTypeName(definition);
		for (DataSourceTemplate template : templates) {
			if (getTypeName(template.getDefinition()).equals(typeName)) {
				throw new CommandException(String.format(
						"A data source template with the given type name '%s' already exists.",
						typeName));
			}
		}
		
		// The configuration is only changed here, after every check has passed, so any earlier
		// CommandException leaves it untouched.
		DataSourceTemplate template = new DataSourceTemplate(m_name, m_enabled, definition);
		s_log.debug("Adding a new data source template: " + m_name);
		configProps.addProperty(
				"data-source-templates.data-source-template",
				template,
				new DataSourceTemplateXmlConverter());
		System.out.println("Successfully added the data source template '" + m_name + "'");
		
		// Returns true because the configuration was changed.
		return true;
	}
}
