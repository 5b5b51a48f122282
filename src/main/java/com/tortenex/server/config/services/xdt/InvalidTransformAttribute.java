/*
 * Stands in for a Transform value that fails the name-argument pattern: applying it changes
 * nothing and adds one issue with the raw value and the transform element's name-only path.
 */
package com.tortenex.server.config.services.xdt;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public final class InvalidTransformAttribute extends Transform
{
	private String attributeValue;

	public InvalidTransformAttribute(final Document document, final Element transform, final String argument)
	{
		super(document, transform, "", null);
		this.attributeValue = argument;
	}

	@Override
	protected void applyCore(final List<String> issues)
	{
		issues.add("Transform attribute '" +
				attributeValue +
				"' for element '" +
				getXPath(transform) +
				"' is not valid." +
				" Check syntax and try again.");
	}
}
