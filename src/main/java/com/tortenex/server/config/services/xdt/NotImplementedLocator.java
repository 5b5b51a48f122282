/*
 * Locator that leaves the element unchanged and adds an issue naming the unsupported locator;
 * subclasses supply the name of each recognised but unsupported kind.
 */
package com.tortenex.server.config.services.xdt;

import java.util.List;

import org.jdom.Element;

public class NotImplementedLocator extends Locator
{
	private final String name;

	public NotImplementedLocator(final String name, final String arguments)
	{
		super(arguments);
		this.name = name;
	}

	@Override
	protected Element locateCore(final Element element, final List<String> issues)
	{
		issues.add("Locator '" + name + "' is not yet implemented");
		return element;
	}
}
