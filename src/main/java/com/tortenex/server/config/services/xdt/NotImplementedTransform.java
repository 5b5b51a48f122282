/*
 * Used for any Transform name the factory doesn't recognise: applying it changes nothing in the
 * document and adds one issue with that name, after any locator runs.
 */
package com.tortenex.server.config.services.xdt;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class NotImplementedTransform extends Transform
{
	private String name;

	public NotImplementedTransform(final String name,
			final Document document,
			final Element transform,
			final String argument,
			final Locator locator)
	{
		super(document, transform, argument, locator);
		this.name = name;
	}

	@Override
	protected void applyCore(final List<String> issues)
	{
		issues.add("Transform: " + name + " not implemented");
	}
}
