/*
 * Writes one named configuration property, optionally encrypted and optionally aimed at a single
 * server alias. run sets the local server on configProps when an alias is given, then setProperty
 * does the write. With -e, the value is encrypted by the CredentialTransform from
 * CredentialTransformFactory, and only "****" appears in the debug log and console output. A
 * ConfigurationException becomes a CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.transform.CredentialTransform;
import com.tortenex.server.util.transform.CredentialTransformFactory;

import org.apache.logging.log4j.Logger;

/**
 * Implements the "set-config-prop" command.
 */
@Command(
         name = "set-config-prop",
         group = "various",
         properties = { "m_configFile",
                       "m_bootstrapConfigFile",
                       "m_name",
                       "m_value",
                       "m_serverAlias",
                       "m_encrypt" })
@CommandHelp(
             resourceBundle = "com.tortenex.server.config.tool.SetConfigPropCommand",
             sectionKeys = "examples")
public class SetConfigPropCommand extends AbstractConfiguratorCommand
{
	private static final Logger s_log = LogManager.getLogger(SetConfigPropCommand.class.getName());

	@CommandArgument(labels = { "-n", "--name" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.name")
	private String m_name;

	@CommandArgument(labels = { "-v", "--value" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.value")
	private String m_value;

	// Also accepted as --server-name, and left out of the help output.
	@CommandArgument(labels = { "-s", "--server-alias" }, labelAliases = { "--server-name" }, flag = true, required = false)
	@CommandArgumentHelp(hidden = true, sectionKey = "")
	private String m_serverAlias;

	@CommandArgument(labels = { "-e", "--encrypt" }, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.encrypt")
	private boolean m_encrypt;

	// Protected

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		// A null or empty alias leaves configProps' local server as it was.
		if (StringUtil.isEmpty(m_serverAlias))
		{
			return setProperty(configProps);
		}

		// Target the given server when setting the property
		configProps.setLocalSever(m_serverAlias);

		// The local server must be set before this call for the write to be aimed at that server.
		return setProperty(configProps);
	}

	private boolean setProperty(WritableConfigurationProperties configProps) throws CommandException
	{
		try
		{
			String logValue;
			String value;

			// When encrypting, the plain value is stored nowhere, and the log and console see only
			// the mask.
			if (m_encrypt)
			{
				CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
				value = ct.encrypt(m_value);
				logValue = "****";
			}
			else
			{
				value = m_value;
				logValue = m_value;
			}

			// The write comes before the log and console messages, so those appear only when it
			// succeeds.
			configProps.setProperty(m_name, value);
			s_log.debug("Configuration property '" + m_name + "' set to '" + logValue + "'" +
					(StringUtil.isEmpty(m_serverAlias) ? "" : " for server '" + m_serverAlias + "'"));
			System.out.println("Successfully set the '" + m_name + "' configuration property to '" + logValue + "'" +
					(StringUtil.isEmpty(m_serverAlias) ? "" : " for server '" + m_serverAlias + "'"));
			return true;
		}
		catch (ConfigurationException e)
		{
			throw new CommandException("Error setting the configuration property: " +
					e.getMessage(), e);
		}
	}
}
