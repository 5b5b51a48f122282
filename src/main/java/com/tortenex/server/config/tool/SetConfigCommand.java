/*
 * Makes a stored server configuration current in the database, identified by a hash and recorded
 * with a comment. The tool fills the fields from arguments, while the programmatic constructor
 * checks that hash and comment are non-empty itself. run checks the comment length against
 * DatabaseConfigurationProvider.MAX_COMMENT_LENGTH before any database access. It then passes the
 * inherited pooling data source to a DatabaseConfigurationProvider whose setConfiguration returns
 * the full hash that is printed. A ConfigurationException is rethrown wrapped in a
 * CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import org.apache.logging.log4j.Logger;

/**
 * Implements a configuration setting command.
 */
@Command(name = "set-config",
         group = "serverconf",
         properties = {
                         "m_bootstrapConfigFile",
                         "m_toolPassword",
                         "m_hash",
                         "m_comment"
         })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.SetConfigCommand")
public class SetConfigCommand extends AbstractDatabaseCommand
{
	private static Logger s_log = LogManager.getLogger(SetConfigCommand.class.getName());

	@CommandArgument(labels = { "-h", "--hash" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.hash")
	private String m_hash;

	@CommandArgument(labels = { "-c", "--comment" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.comment")
	private String m_comment;

	// Public

	/**
	 * Constructor used by the tool program.
	 */
	public SetConfigCommand()
	{
	}

	/**
	 * Constructor used programmatically.
	 */
	public SetConfigCommand(String bootstrapConfigFile, String toolPassword, String hash, String comment) throws CommandException
	{
		// The superclass receives bootstrap file and tool password first; hash and comment are
		// checked only after that call returns.
		super(bootstrapConfigFile, toolPassword);

		if (StringUtil.isEmpty(hash))
		{
			throw new CommandException("The hash cannot be null or empty");
		}
		if (StringUtil.isEmpty(comment))
		{
			throw new CommandException("The comment cannot be null or empty");
		}

		m_hash = hash;
		m_comment = comment;
	}

	@Override
	public void run() throws CommandException
	{
		// Checked here rather than in a constructor because the tool path sets m_comment without
		// going through the checking constructor.
		if (m_comment.length() > DatabaseConfigurationProvider.MAX_COMMENT_LENGTH)
		{
			throw new CommandException("The length of the comment cannot be more than 1000 characters");
		}

		PoolingDataSource dataSource = getPoolingDataSource();

		try
		{
			s_log.debug("Setting a new configuration: " + m_hash);
			DatabaseConfigurationProvider dbProvider = new DatabaseConfigurationProvider(dataSource);
			// What is printed is the hash returned by setConfiguration, not m_hash as the user
			// typed it.
			String fullHash = dbProvider.setConfiguration(m_hash, m_comment);
			System.out.println("Successfully set the server configuration to: " + fullHash);
		}
		catch (ConfigurationException e)
		{
			throw new CommandException("Error setting the server configuration: " +
					e.getMessage(), e);
		}
	}

	@Override
	public String toString()
	{
		// Lists name, bootstrap file, hash and comment; the tool password passed to the
		// constructor is not included.
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName());
		sb.append("[name=");
		sb.append(this.getName());
		sb.append(", bootstrapConfigFile='");
		sb.append(this.getBootstrapConfigFile());
		sb.append("', hash='");
		sb.append(m_hash);
		sb.append("', comment='");
		sb.append(m_comment);
		sb.append("']");

		return sb.toString();
	}
}
