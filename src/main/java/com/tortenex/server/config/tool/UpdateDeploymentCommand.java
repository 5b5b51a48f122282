/*
 * Updates an existing deployment area from command-line arguments: it first checks every
 * deployment file path (extension .spk or .sdn, regular file) and parses every package ID to
 * remove as a Guid, so bad input fails before the deployment is touched. It then builds a user
 * directory once, only to surface database or directory setup errors early. Next it requires the
 * area to exist, opens a workspace on it, removes all or the listed packages, adds the files,
 * validates the result unless the area is only being cleared, and deploys it. Checked deployment
 * exceptions become CommandException, and the workspace is destroyed in every case.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.userdir.DatabaseProvider;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.ExceptionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.deployments.ClientDeploymentException;
import com.tortenex.ws.deployments.ClientDeploymentHandler;
import com.tortenex.ws.deployments.ClientDeploymentWorkspace;
import com.tortenex.ws.deployments.DeploymentWarning;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Command for updating an existing deployment area.
 * 
 */
@Command(name = "update-deployment", group = "Administration", properties = {
	// bootstrap file
	"m_bootstrapConfigFile",
	// tool password
	"m_toolPassword",
	// deployment area
	"m_area",
	// clear deployment
	"m_clear",
	// package ids
	"m_packagesToBeRemoved",
	// version
	"m_version",
	// description
	"m_description",
	// force update
	"m_forceUpdate",
	// spk/sdn files
	"m_files" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.UpdateDeploymentCommand")
public class UpdateDeploymentCommand extends AbstractDeploymentCommand
{
	private static Logger s_log = LogManager.getLogger(UpdateDeploymentCommand.class.getName());

	// Comma-separated paths; null means no files are added, but an empty string yields one empty
	// name, which fails the extension check.
	@CommandArgument(labels = "deployment files", required = false)
	@CommandArgumentHelp(sectionKey = "arg.files")
	private String m_files;

	@CommandArgument(labels = { "-c", "--clear" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.clear")
	private boolean m_clear;

	// Comma-separated Guid strings; when the clear flag is also set they are still parsed but not
	// used for removal.
	@CommandArgument(labels = { "-r", "--remove-packages" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.remove-packages", autoDocument = false)
	protected String m_packagesToBeRemoved;

	// Matched against the existing area names ignoring case; this command never creates an area.
	@CommandArgument(labels = { "-a", "--area" }, flag = true)
	@CommandArgumentHelp(sectionKey = "arg.area")
	private String m_area;

	@CommandArgument(labels = { "-v", "--version" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.version")
	private String m_version;

	@CommandArgument(labels = { "-d", "--description" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.description")
	private String m_description;

	@CommandArgument(labels = { "-f", "--force-update" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force-update")
	private boolean m_forceUpdate;

	/**
	 * Creates an Update-Deployment Command.
	 */
	public UpdateDeploymentCommand()
	{
		super(false);
	}

	/**
	 * Creates an Update-Deployment Command.
	 * 
	 * @param bootstrapFile
	 *           the bootstrap file
	 */
	public UpdateDeploymentCommand(String bootstrapFile, String toolPassword, String area, String files)
	{
		// Other options keep their defaults here: no clear, no removals, no forced update, and
		// version and description are later taken from the existing distribution.
		super(bootstrapFile, toolPassword, false);
		m_area = area;
		m_files = files;
	}

	@Override
	protected void run(ClientDeploymentHandler deploymentHandler)
	{
		ArrayList<File> files = new ArrayList<File>();

		if (m_files != null)
		{
			// Entries are not trimmed, so a space after a comma becomes part of the file name.
			for (String f : m_files.split("\\,"))
			{
				File file = new File(f);

				// Looks only at the file name, so dots in directory names are ignored; for
				// "pkg.v2.spk" the last dot gives the extension ".spk".
				int index = file.getName().lastIndexOf(".");

				if (index < 0)
				{
					throw new CommandException("Failed to determine the file extension.");
				}

				// The extension keeps its dot and is compared ignoring case, so "A.SPK" is
				// accepted.
				String fileExtension = file.getName().substring(index);

				if (!".spk".equalsIgnoreCase(fileExtension) && !".sdn".equalsIgnoreCase(fileExtension))
				{
					throw new CommandException("Invalid file extension: '" + fileExtension + "'. Expected '.spk' or '.sdn'.");
				}

				String filePath = file.getAbsolutePath();

				// isFile is false both for missing paths and for directories; exists tells the two
				// apart for the message.
				if (!file.isFile())
				{
					if (file.exists())
					{
						throw new CommandException("The specified file exists, but is not a normal file: '" + filePath + "'");
					}
					throw new CommandException("The specified file does not exist: '" + filePath + "'");
				}

				s_log.debug("Updating deployment with file '" + filePath + "'");

				files.add(file);
			}
		}

		// Check package IDs
		ArrayList<Guid> packagesToBeRemoved = new ArrayList<Guid>();
		if (! StringUtil.isEmpty(m_packagesToBeRemoved))
		{
			if (m_clear)
			{
				System.err.println("A list of packages to remove has been given although the '--clear' flag has been specified - all packages will be removed");
			}
			
			String[] packageIds = m_packagesToBeRemoved.split("\\,");
			for (String instanceId : packageIds)
			{
				try
				{
					// One malformed ID aborts the whole command before any deployment change is
					// made.
					packagesToBeRemoved.add(new Guid(instanceId));
				}
				catch (IllegalArgumentException e)
				{
					throw new CommandException("Invalid package ID: '" + instanceId + "'");
				}
			}
		}
		
		// Warn user if UserDirectoryImpl throws a SQLException
		try
		{
			// The user directory built below is discarded; building it only tests the
			// configuration and database access.
			ConfigurationProperties configProps = getConfiguration();
			PoolingDataSource dataSource = getPoolingDataSource();
			DataSourceManager dataSourceManager = new DataSourceManager(dataSource);
			LdapConfigFactory ldapConfigFactory = new LdapConfigFactory(configProps, 1000L, 4);
			ProviderFactory providerFactory = new ProviderFactory(configProps, dataSourceManager, ldapConfigFactory);
			DatabaseProvider databaseProvider = providerFactory.createDatabaseProvider();
			new UserDirectoryImpl(configProps, databaseProvider, null, providerFactory, null);
		}
		catch (ServerInitializationException e)
		{
			// The innermost cause is examined so an SQLException wrapped at any depth is reported
			// as a connection error.
			Throwable cause = ExceptionUtil.getInnerCause(e);
			if (cause instanceof SQLException)
			{
				throw new CommandException("Error creating a database connection: " + cause.getMessage(), e);
			}
			else
			{
				throw new CommandException("Error creating a user directory: " + e.getMessage(), e);
			}
		}
		
		// Check if area exists, if not - notify user and do not create a new area
		ClientDeploymentWorkspace workspace = null;
		try
		{
			List<String> deploymentAreas = deploymentHandler.listDeploymentAreas().stream().map(area -> area.getName()).collect(Collectors.toList());
			
			if(!CollectionUtil.containsIgnoreCase(deploymentAreas, m_area))
			{
				 throw new CommandException("The area '" + m_area + "' does not exist. Please make sure the area exists or "
				 			+ "create a new area with the manage-deployment-areas command.");
			}

			String message = "Updating the '" + m_area + "' deployment area";
			s_log.debug(message);
			System.out.println(message);

			// Assigned before any change is made so the finally block can destroy the workspace
			// even when a later step throws.
			workspace = deploymentHandler.createWorkspace(m_area);

			if (m_clear)
			{
				System.out.println("Removing all existing packages");

				// The list of packages to remove is ignored in this branch.
				deploymentHandler.removeAllPackages(workspace);
			}
			else if (packagesToBeRemoved.size() > 0)
			{
				System.out.println("Removing packages");
				for (Guid instanceId : packagesToBeRemoved)
				{
					s_log.debug("Removing package: " + instanceId);
					// A false result aborts at the first unknown ID, before deployWorkspace is
					// reached; the workspace is still destroyed.
					if (!deploymentHandler.removePackage(workspace, instanceId))
					{
						throw new CommandException("No package with ID '" + instanceId + "' found.");
					}
				}
			}

			for (File file : files)
			{
				System.out.println("Adding file: '" + file + "'");

				deploymentHandler.addFile(workspace, new FileDeploymentContent(file));
			}

			// Get the version from the old version of the deployment area so that we don't lose it if the version is not specified.
			if (StringUtil.isEmpty(m_version))
			{
				m_version = workspace.getDistribution().getVersion();
			}

			// Get the description from the old version of the deployment area so that we don't lose it if the description is not specified.
			if (StringUtil.isEmpty(m_description))
			{
				m_description = workspace.getDistribution().getDescription();
			}

			// Only a pure clear skips validation; a clear combined with new files is validated
			// like any update.
			if (m_clear && files.isEmpty())
			{
				s_log.debug("Clearing the area - no validation will be performed");

				deploymentHandler.deployWorkspace(workspace, m_version, m_description, m_forceUpdate);

				System.out.println("Successfully cleared the '" + m_area + "' deployment area");
			}
			else
			{
				System.out.println("Validating deployment");

				List<DeploymentWarning> warnings = deploymentHandler.validate(workspace);

				// Any warning blocks deployment; all warning messages are joined, one per line,
				// into the error.
				if (!warnings.isEmpty())
				{
					StringBuilder sb = new StringBuilder();

					sb.append("Unable to update the '" + m_area + "' deployment area - invalid deployment:\n");

					for (DeploymentWarning warning : warnings)
					{
						sb.append(warning.getMessage());
						sb.append("\n");
					}

					throw new CommandException(sb.toString());
				}

				deploymentHandler.deployWorkspace(workspace, m_version, m_description, m_forceUpdate);

				System.out.println("Successfully updated the '" + m_area + "' deployment area");
			}
		}
		catch (ClientDeploymentException | IOException | JAXBException | DeploymentException | DatatypeConfigurationException
				| SAXException e)
		{
			throw new CommandException("Error updating deployment: " + e.getMessage(), e);
		}
		finally
		{
			// Still null if the failure happened before createWorkspace returned, for example when
			// the area does not exist.
			if (workspace != null)
			{
				workspace.destroy();
			}
		}
	}

}
