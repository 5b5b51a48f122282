/*
 * Placeholder locator for a Locator value that fails the name-argument pattern; locating adds one
 * issue quoting the raw value and returns the element unchanged.
 */
package com.tortenex.server.config.services.xdt;

import java.util.List;

import org.jdom.Element;

public class InvalidLocatorAttribute extends Locator
{
	public InvalidLocatorAttribute(final String attributeValue)
	{
		super(null);
		this.attributeValue = attributeValue;
	}

	private String attributeValue;

	@Override
	protected Element locateCore(final Element element, final List<String> issues)
	{
		issues.add("Locator attribute'" +
				attributeValue +
				"' is not valid" +
				" Check syntax and try again.");
		return element;
	}
}
