package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.deployment.DeploymentArea;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.ws.deployments.ClientDeploymentHandler;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Lists the deployment areas in the server database. Knows the default deployment
 * area, which might be useful sometimes.
 */
@Command(name = "list-deployment-areas", group = "Administration",
         properties = { "m_bootstrapConfigFile", "m_toolPassword" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListDeploymentAreasCommand")
public class ListDeploymentAreasCommand extends AbstractDeploymentCommand
{

	/**
	 * Creates a new {@link ListDeploymentAreasCommand}object.
	 */
	public ListDeploymentAreasCommand()
	{

		// The false passed to the superclass applies to every instance, whichever constructor is
		// used.
		super(false);

	}

	/**
	 * Creates a new {@link ListDeploymentAreasCommand}object.
	 *
	 * @param bootstrapConfiguration The name of the bootstrap configuration
	 * @param password The password that protects the bootstrap configuration if necessary.
	 */
	public ListDeploymentAreasCommand(String bootstrapConfiguration, String password)
	{

		super(bootstrapConfiguration, password, false);

	}

	/*
	 *
	 * @see com.tortenex.server.config.tool.AbstractDeploymentCommand#run(com.tortenex.ws.deployments.ClientDeploymentHandler)
	 */
	@Override
	protected void run(ClientDeploymentHandler deploymentHandler) throws CommandException
	{

		try
		{
			m_deploymentAreas = deploymentHandler.listDeploymentAreas();

			if (s_log.isDebugEnabled())
			{

				s_log.debug("Deployment areas: " + m_deploymentAreas);
				s_log.debug("Default deployment area: " + m_defaultArea);

			}

			System.out.println("Deployment Areas:");

			for (DeploymentArea area : m_deploymentAreas)
			{

				// If several areas are flagged default, the last one wins. If none is,
				// m_defaultArea keeps its earlier value, which is null on a first run.
				if (area.isDefaultArea())
				{

					System.out.println(area + " (default)");
					m_defaultArea = area;

				}

				else
				{

					System.out.println(area);

				}
			}

		}

		catch (DeploymentException e)
		{

			// The DeploymentException is kept as the cause, and its message is added to the text
			// the user sees.
			throw new CommandException("Could not list deployment areas: " + e.getMessage(), e);

		}

	}

	/**
	 * Gets the default deployment area.
	 *
	 * @return The default deployment area.
	 */
	public DeploymentArea getDefaultArea()
	{

		// Null before run has completed, or when no listed area is flagged default.
		return m_defaultArea;

	}

	/**
	 * Gets the deployment areas.
	 *
	 * @return The deployment areas.
	 */
	public List<DeploymentArea> getDeploymentAreas()
	{

		// Returns the stored list itself, not a copy. Null before run has completed.
		return m_deploymentAreas;

	}

	/** A logger, of course. */
	private static Logger s_log = LogManager.getLogger(ListDeploymentAreasCommand.class.getName());

	/** Holds the default deployment area. */
	private DeploymentArea m_defaultArea;

	/** Holds the deployment areas. */
	private List<DeploymentArea> m_deploymentAreas;

}
