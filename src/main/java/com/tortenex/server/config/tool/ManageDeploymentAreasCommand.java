/*
 * Runs at most one deployment-area action chosen by flags: reset every group's area, reset or set
 * one group's area, or create, delete, or make default an area. verifyParameters first rejects
 * flag combinations and missing or extra group and area names. run then dispatches to the
 * ClientDeploymentHandler, confirming the area exists before the set and default actions, and
 * reports each outcome on standard output and the debug log. Giving no flag passes verification
 * and ends in a CommandUsageException. Deployment and directory failures are rewrapped as
 * CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.deployment.DeploymentArea;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.ws.deployments.ClientDeploymentHandler;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * The command that controls actions to be taken against deployment areas and their mapping against user group names.
 * The actions include removal/reset an existing association between a group name and a deployment area,
 * create or remove a deployment area, assign an existing area to a group, assign an already created area as default.
 */
@Command(name = "manage-deployment-areas", group = "Administration", properties = { "m_bootstrapConfigFile", "m_toolPassword", "m_resetAllGroupAreas", "m_resetGroupArea",
		"m_setGroupArea", "m_createArea", "m_deleteArea", "m_defaultArea", "m_groupName", "m_areaName" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ManageDeploymentAreasCommand")
public class ManageDeploymentAreasCommand extends AbstractDeploymentCommand {
	
	private static Logger s_log = LogManager.getLogger(ManageDeploymentAreasCommand.class.getName());

	@CommandArgument(labels = { "-R", "--reset-all-group-areas" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.reset-all-group-areas")
	private boolean m_resetAllGroupAreas;

	@CommandArgument(labels = { "-r", "--reset-group-area" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.reset-group-area")
	private boolean m_resetGroupArea;

	@CommandArgument(labels = { "-s", "--set-group-area" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.set-group-area")
	private boolean m_setGroupArea;

	@CommandArgument(labels = { "-c", "--create-area" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.create-area")
	private boolean m_createArea;
	
	@CommandArgument(labels = { "-D", "--delete-area" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.delete-area")
	private boolean m_deleteArea;


	@CommandArgument(labels = { "-d", "--default-area" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.default-area")
	private boolean m_defaultArea;

	@CommandArgument(labels = { "-g", "--group-name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.group-name")
	private String m_groupName;

	@CommandArgument(labels = { "-a", "--area-name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.area-name")
	private String m_areaName;


	public ManageDeploymentAreasCommand() {
		super(true);
	}


	@Override
	protected void run(ClientDeploymentHandler deploymentHandler) throws CommandException {
		// Verification runs before any handler call, so a rejected combination changes nothing.
		verifyParameters();

		try {
			// verifyParameters has already ensured that at most one of these flags is set, so
			// exactly one branch, or the final else, runs.
			if (m_resetAllGroupAreas) {
				
				// The returned count is printed as the number of affected groups.
				int affectedRows = deploymentHandler.removeAreasForAllGroups();
				printAndLogMessage("All specified areas removed from all the groups. " + "Affected groups: " + affectedRows);

			}
			else if (m_resetGroupArea) {
				// A false result means the group had no area, which is reported as a message
				// rather than an error.
				boolean areaReset = deploymentHandler.removeAreaForGroup(m_groupName);
				if (areaReset) {
					printAndLogMessage("Area for group '" + m_groupName + "' was reset successfully.");
				}
				else {
					printAndLogMessage("Nothing to reset. No area specified for group '" + m_groupName + "'.");
				}
			}
			else if (m_setGroupArea) {
				// The existence check comes before the write. An unknown area name ends the
				// command with a CommandException listing the existing areas, and no mapping is
				// set.
				doesAreaExist(deploymentHandler);

				deploymentHandler.setAreaForGroup(m_groupName, m_areaName);
				printAndLogMessage("Area '" + m_areaName + "' successfully set for group '" + m_groupName + "'.");

			}
			else if (m_createArea) {

				// Unlike set and default, no existence lookup is made before this call.
				deploymentHandler.createDeploymentArea(m_areaName);
				
				printAndLogMessage("Deployment area '" + m_areaName + "' created successfully.");
				
			}
			else if (m_deleteArea) {

				int affectedRows = deploymentHandler.deleteDeploymentArea(m_areaName);
				
				// The two bounds together accept only a count of exactly one. For example, a count
				// of 0 prints "does not exist", and so does any count above one.
				if (affectedRows <= 1 && affectedRows >= 1) {
					printAndLogMessage("Deployment area '" + m_areaName + "' deleted successfully.");
				}
				else {
					printAndLogMessage("Deployment area '" + m_areaName + "' does not exist.");
				}
				
				
			}
			
			else if (m_defaultArea) {
				// This is the same existence check as for set-group-area, made before the default
				// is changed.
				doesAreaExist(deploymentHandler);

				deploymentHandler.setDefaultDeploymentArea(m_areaName);
				printAndLogMessage("Deployment area '" + m_areaName + "' set to default area successfully.");

			}
			else {
				// Reached only when no flag was given, since verifyParameters allows zero flags.
				throw new CommandUsageException();
			}
		}
		catch (DeploymentException | DirectoryException e) {
			throw new CommandException("Operation failed: " + e.getMessage(), e);
		}
	}


	// Compares names ignoring case, so an argument of "Prod" matches an area named "prod". It
	// returns normally on the first match. Otherwise it throws, and the message includes the
	// string form of the full area list. Both callers run after verifyParameters has required a
	// non-null m_areaName.
	private void doesAreaExist(ClientDeploymentHandler deploymentHandler) throws DeploymentException {
		List<DeploymentArea> deploymentAreas = deploymentHandler.listDeploymentAreas();
		for (DeploymentArea area : deploymentAreas) {
			if (area.getName().equalsIgnoreCase(m_areaName)) {
				return;
			}
		}

		throw new CommandException("Area '" + m_areaName + "' does not exist. " + "Areas that exist: " + deploymentAreas);
	}


	// The debug check skips the logger call when debug is off. The message is printed to standard
	// output either way.
	private void printAndLogMessage(String message) {
		if (s_log.isDebugEnabled()) {
			s_log.debug(message);
		}
		System.out.println(message);
	}


	// Counts the set flags and rejects more than one, then applies the name rules for the single
	// flag that is set. Example: "-s -g admins" without -a fails, and "-r -g admins -a prod" fails
	// because reset takes no area. With no flag set, neither name is checked.
	private void verifyParameters() {
		int numberOfActiveFlags = 0;
		if (m_resetAllGroupAreas) {
			++numberOfActiveFlags;
		}
		if (m_setGroupArea) {
			++numberOfActiveFlags;
		}
		if (m_resetGroupArea) {
			++numberOfActiveFlags;
		}
		if (m_createArea) {
			++numberOfActiveFlags;
		}
		if (m_deleteArea) {
			++numberOfActiveFlags;
		}		
		if (m_defaultArea) {
			++numberOfActiveFlags;
		}
		if (numberOfActiveFlags > 1) {
			throw new CommandException("Only one of the flags can be true.");
		}

		if (m_resetAllGroupAreas) {

			// Make sure no other parameters were specified
			if (m_groupName != null || m_areaName != null) {
				throw new CommandException("No group or area name should be specified when using the reset-all-group-areas-flag.");

			}
		}
		else if (m_resetGroupArea) {
			if (m_groupName == null) {
				throw new CommandException("A group must be specified when using the reset-group-area-flag.");
			}
			else if (m_areaName != null) {
				throw new CommandException("No area should be specified when using the reset-group-area-flag.");
			}
		}
		else if (m_setGroupArea) {
			if (m_groupName == null || m_areaName == null) {
				throw new CommandException("A group and an area must be specified when using the " + "set-group-area-flag.");
			}
		}
		else if (m_createArea || m_deleteArea || m_defaultArea) {
			if (m_groupName != null || m_areaName == null) {
				throw new CommandException("An area must be specified and no group should be specified when using the any of the " + "create-area-, delete-area, or default-area-flag.");
			}
		}

		s_log.debug("Parameters verified.");
	}
}
