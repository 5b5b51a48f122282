/*
 * Prints the product version and the technical version from ServerVersion on one line of standard
 * output. It declares no argument fields and reads no configuration.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.ServerVersion;

@Command(name = "version")
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListVersionCommand")
public class ListVersionCommand extends AbstractCommand {

	@Override
	public void run() throws CommandException {
		System.out.println(String.format("TIBCO Tortenex Server %s (%s)", ServerVersion.getProductVersion(), ServerVersion.getTechnicalVersion()));
	}
}
