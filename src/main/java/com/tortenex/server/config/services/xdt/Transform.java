/*
 * Base of all transforms and their factory. create splits an element's xdt:Transform value into a
 * name and an argument, builds a Locator from xdt:Locator and picks a subclass by name. apply runs
 * the locator, then the subclass's applyCore against the target document. Subclasses share helpers
 * that split arguments, build name-only paths and strip xdt attributes from copies.
 */
package com.tortenex.server.config.services.xdt;

import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public abstract class Transform
{
	public static final Namespace XDT_NAMESPACE = Namespace.getNamespace("xdt", "http://schemas.microsoft.com/XML-Document-Transform");

	/**
	 * Optional spaces, a word name, then an optional parenthesised argument: Replace gives no
	 * group 3, and SetAttributes(a,b) gives a,b. The greedy .* keeps inner parentheses, so X(a)(b)
	 * yields a)(b.
	 */
	public static final Pattern NAME_ARGUMENT_PATTERN = Pattern.compile("\\s*(\\w*)\\s*(\\((.*)\\))?\\s*");

	public static Transform create(final Element transform, final Document document, final List<String> issues)
	{
		// The element must carry xdt:Transform, which Transformer's query ensures.
		final String transformAttribute = transform.getAttributeValue("Transform", XDT_NAMESPACE);
		final Matcher transformMatcher = NAME_ARGUMENT_PATTERN.matcher(transformAttribute);
		final boolean successful = transformMatcher.matches();
		if (!successful)
		{
			return new InvalidTransformAttribute(document, transform, transformAttribute);
		}

		final String locatorAttribute = transform.getAttributeValue("Locator", XDT_NAMESPACE);
		final Locator locator = Locator.create(locatorAttribute);
		final String name = transformMatcher.group(1);
		final String arguments = transformMatcher.group(3);

		if ("Replace".equalsIgnoreCase(name))
		{
			return new ReplaceTransform(document, transform, arguments, locator);
		}

		if ("SetAttributes".equalsIgnoreCase(name))
		{
			return new SetAttributesTransform(document, transform, arguments, locator);
		}

		if ("RemoveAttributes".equalsIgnoreCase(name))
		{
			return new RemoveAttributesTransform(document, transform, arguments, locator);
		}

		if ("Insert".equalsIgnoreCase(name))
		{
			return new InsertTransform(document, transform, arguments, locator);
		}

		return new NotImplementedTransform(name, document, transform, arguments, locator);
	}

	protected final Document document;
	protected final Element transform;
	private final String argument;
	private final Locator locator;

	protected Transform(final Document document, final Element transform, final String argument, final Locator locator)
	{
		this.document = document;
		this.transform = transform;
		this.argument = argument;
		this.locator = locator;
	}

	public void apply(final List<String> issues)
	{
		// The locator's returned element is not used here, so its effect is the issues it adds.
		if (locator != null)
		{
			locator.locate(null, issues);
		}
		applyCore(issues);
	}

	protected abstract void applyCore(List<String> issues);

	protected List<String> getArguments()
	{
		if (StringUtil.isEmpty(argument))
		{
			return new ArrayList<String>();
		}
		else
		{
			return StringUtil.parseList(argument, ",");
		}
	}

	protected String getXPath(final Element element)
	{
		if (element == null)
		{
			return "";
		}

		final ArrayList<String> names = new ArrayList<String>();
		// Names are collected up to the root and then reversed: c inside b inside a becomes
		// /a/b/c, with no indices or predicates.
		for (Element current = element; current != null; current = current.getParentElement())
		{
			names.add(current.getName());
		}

		final StringBuilder sb = new StringBuilder();
		for (int i = names.size() - 1; i >= 0; i--)
		{
			sb.append('/');
			sb.append(names.get(i));
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	protected Element getCleanedDetachedElement(final Element element)
	{
		// Cloning leaves the transform document intact. xdt attributes are gathered first and
		// removed afterwards so the live list isn't changed while it is iterated. Descendants keep
		// their own xdt attributes.
		final Element cleaned = (Element) ((Element) element.clone()).detach();

		final List<Attribute> attributes = new ArrayList<Attribute>();
		for (final Attribute attribute : (List<Attribute>) cleaned.getAttributes())
		{
			if (XDT_NAMESPACE.equals(attribute.getNamespace()))
			{
				attributes.add(attribute);
			}
		}

		for (final Attribute attribute : attributes)
		{
			cleaned.removeAttribute(attribute);
		}

		return cleaned;
	}

	public Locator getLocator()
	{
		return locator;
	}
}
