/*
 * Locator for the Match name, reported as not implemented when used.
 */
package com.tortenex.server.config.services.xdt;

public class MatchLocator extends NotImplementedLocator
{
	public MatchLocator(final String arguments)
	{
		super("Match", arguments);
	}
}
