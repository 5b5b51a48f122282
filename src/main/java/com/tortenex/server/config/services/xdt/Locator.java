/*
 * Base for locators, which take an element and may return a different one while adding issues.
 * create turns a Locator attribute value into a subclass, and locate defers to locateCore, whose
 * default returns its input.
 */
package com.tortenex.server.config.services.xdt;

import com.tortenex.server.util.StringUtil;

import java.util.List;
import java.util.regex.Matcher;

import org.jdom.Element;

public abstract class Locator
{
	public static Locator create(final String locatorAttribute)
	{
		if (StringUtil.isEmpty(locatorAttribute))
		{
			return new DefaultLocator();
		}

		// The pattern is shared with transforms: group 1 is the name, and group 3 is the text
		// inside the parentheses, null when there are none.
		final Matcher locatorMatcher = Transform.NAME_ARGUMENT_PATTERN.matcher(locatorAttribute);
		final boolean successful = locatorMatcher.matches();
		if (!successful)
		{
			return new InvalidLocatorAttribute(locatorAttribute);
		}

		final String name = locatorMatcher.group(1);
		final String arguments = locatorMatcher.group(3);

		// Names compare case-insensitively; unknown names fall back to NotImplementedLocator.
		if ("XPath".equalsIgnoreCase(name))
		{
			return new XPathLocator(arguments);
		}

		if ("Match".equalsIgnoreCase(name))
		{
			return new MatchLocator(arguments);
		}

		if ("Condition".equalsIgnoreCase(name))
		{
			return new ConditionLocator(arguments);
		}

		return new NotImplementedLocator(name, arguments);
	}

	protected Locator(final String arguments)
	{
	}

	public Element locate(final Element element, final List<String> issues)
	{
		return locateCore(element, issues);
	}

	protected Element locateCore(final Element element, final List<String> issues)
	{
		return element;
	}
}
