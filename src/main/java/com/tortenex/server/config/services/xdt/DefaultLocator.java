/*
 * Locator used when none is given; returns the element unchanged, silently.
 */
package com.tortenex.server.config.services.xdt;

public class DefaultLocator extends Locator
{
	public DefaultLocator()
	{
		super(null);
	}
}
