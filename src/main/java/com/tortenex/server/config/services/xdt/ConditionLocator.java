/*
 * Locator for the Condition name, reported as not implemented when used.
 */
package com.tortenex.server.config.services.xdt;

public class ConditionLocator extends NotImplementedLocator
{
	public ConditionLocator(String arguments)
	{
		super("Condition", arguments);
	}
}
