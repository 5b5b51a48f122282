/*
 * Removes the data source template element whose "name" child text equals m_name, using the
 * iterator of the list returned by getElements. If no element matches, it throws a
 * CommandException. The two-argument run lets another command supply the name.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Provides command line support for removing a data source template.
 */
@Command(
	name = "remove-ds-template", group = "Information Services",
	properties = {"m_configFile", "m_bootstrapConfigFile", "m_name"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DstRemoveCommand")
public class DstRemoveCommand extends AbstractDstCommand {

	private static Logger s_log = LogManager.getLogger(DstRemoveCommand.class.getName());


	@CommandArgument(labels = {"-n", "--name"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.name")
	private String m_name;
	
	
	/**  
	 * Runs this command as a sub-component of another command.
	 */
	public boolean run(WritableConfigurationProperties configProps, String dataSourceTemplateName) throws CommandException {
		// Overwrites the command-line field, so a later run on this instance uses the passed name.
		m_name = dataSourceTemplateName;
		return run(configProps);
	}
	
	
	/**  
	 * @inheritDoc
	 */
	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		
		s_log.debug("Removing a data source template: " + m_name);
		
		List<Element> templates = configProps.getElements("data-source-templates.data-source-template");
		Iterator<Element> it = templates.iterator();
		while (it.hasNext()) {
			Element template = it.next();
			// The match is exact and case-sensitive.
			if (template.getChild("name").getText().equals(m_name)) {
				it.remove();
				System.out.println("Successfully removed the data source template '" + m_name + "'");
				// Returning right after the first match means only one element is removed, even if
				// several share the name.
				return true;
			}
		}
		throw new CommandException("No data source template with name '" + m_name + "' found");
	}
}
