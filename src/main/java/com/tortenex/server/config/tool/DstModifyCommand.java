/*
 * Edits an existing data source template element in place: it can rename it, set its enabled flag,
 * or replace its definition from a file. findTemplate must locate the element under m_name first,
 * otherwise the command fails even when no change was requested. A rename is refused if another
 * template already holds the new name. A new definition is validated and refused if another
 * template already uses its type name. The changes are applied directly to the JDOM children
 * "name", "enabled" and "definition".
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.DataSourceTemplate;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Provides command line support for modifying a data source template.
 */
@Command(
	name = "modify-ds-template", group = "Information Services",
	properties = {"m_configFile", "m_bootstrapConfigFile", "m_name", "m_enable", "m_renameTo",
		"m_templateDefinitionFile"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DstModifyCommand")
public class DstModifyCommand extends AbstractDstCommand {

	private static Logger s_log = LogManager.getLogger(DstModifyCommand.class.getName());
	
	
	@CommandArgument(labels = {"-n", "--name"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.name")
	private String m_name;
	
	@CommandArgument(labels = {"-e", "--enable"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.enable")
	private Boolean m_enable;
	
	@CommandArgument(labels = {"-r", "--rename"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.rename")
	private String m_renameTo;
	
	@CommandArgument(labels = {"-d", "--definition"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.definition-file")
	private String m_templateDefinitionFile;
	
	
	/**  
	 * @inheritDoc
	 */
	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		Element template = findTemplate(configProps, m_name);
		if (template == null) {
			throw new CommandException("No data source template with the name '" + m_name + "' exists");
		}
		
		// m_enable is a Boolean rather than a boolean, so null can mean "not given" and this
		// no-change case can be detected.
		if (StringUtil.isEmpty(m_renameTo) && m_enable == null && StringUtil.isEmpty(m_templateDefinitionFile)) {
			s_log.debug("No changes to be made");
			return false;
		}

		if (!StringUtil.isEmpty(m_renameTo)) {
			// Renaming a template to its own name skips the collision check, because findTemplate
			// would otherwise find the template itself.
			if (!m_renameTo.equals(m_name) && findTemplate(configProps, m_renameTo) != null) {
				throw new CommandException(String.format(
						"A data source template with the given name '%s' already exists.",
						m_renameTo));
			}
			
			s_log.debug("Renaming data source template '" + m_name + "' to '" + m_renameTo + "'");
			template.getChild("name").setText(m_renameTo);
		}
		
		if (m_enable != null) {
			// String.valueOf on a Boolean yields "true" or "false".
			template.getChild("enabled").setText(String.valueOf(m_enable));
		}
		
		if (!StringUtil.isEmpty(m_templateDefinitionFile)) {
			String definition = loadDefinition(m_templateDefinitionFile);
			validateTemplateDefinition(definition);
			List<DataSourceTemplate> templates = configProps.getValues("data-source-templates.data-source-template", DataSourceTemplate.class);
			String typeName = getTypeName(definition);
			// The template being modified is left out of the type-name check so that it may keep
			// its own type. With a rename, it is matched by the new name: renaming "a" to "b"
			// excludes entries named "b".
			String currentName = StringUtil.isEmpty(m_renameTo) ? m_name : m_renameTo;
			for (DataSourceTemplate t : templates) {
				if (!t.getName().equals(currentName) && getTypeName(t.getDefinition()).equals(typeName)) {
					throw new CommandException(String.format(
							"A data source template with the given type name '%s' already exists.",
							typeName));
				}
			}
			
			s_log.debug("Updating data source template '" + m_name + "'");
			// setContent replaces every existing child of the definition element with a single
			// CDATA section holding the raw definition text.
			template.getChild("definition").setContent(new CDATA(definition));
		}
		
		// The message names the template by m_name, its name before any rename.
		System.out.println("Successfully modified the data source template '" + m_name + "'");
		// Returns true because at least one option was applied.
		return true;
	}
}
