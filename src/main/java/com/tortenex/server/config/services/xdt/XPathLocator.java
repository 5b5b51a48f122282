/*
 * Locator for the XPath name, reported as not implemented when used.
 */
package com.tortenex.server.config.services.xdt;

public class XPathLocator extends NotImplementedLocator
{
	public XPathLocator(final String arguments)
	{
		super("XPath", arguments);
	}
}
