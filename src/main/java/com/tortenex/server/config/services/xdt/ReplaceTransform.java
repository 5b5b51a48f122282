/*
 * Replaces a child of the matching target parent with a copy of the transform element minus its
 * xdt attributes, or just appends the copy when no such child exists.
 */
package com.tortenex.server.config.services.xdt;

import com.tortenex.logging.LogManager;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ReplaceTransform extends Transform
{
	private static final Logger s_log = LogManager.getLogger(ReplaceTransform.class);

	ReplaceTransform(final Document document, final Element transform, final String argument, final Locator locator)
	{
		super(document, transform, argument, locator);
	}

	@Override
	protected void applyCore(final List<String> issues)
	{
		final String parentPath = getXPath(transform.getParentElement());
		final String path = getXPath(transform);
		try
		{
			final XPath xpathParent = XPath.newInstance(parentPath);
			// Only the first element matching the parent's name-only path is used.
			final Element parent = (Element) xpathParent.selectSingleNode(document);
			if (parent == null)
			{
				s_log.warn("Parent element not found for " + path);
				issues.add("Failed to apply transform on " + path);
				return;
			}
			final Element replacement = getCleanedDetachedElement(transform);
			// This removes only the first child with the same local name and no namespace, then
			// appends the copy at the end, so order can change: with children b, c, replacing b
			// gives c, b.
			final boolean replaced = parent.removeChild(transform.getName());
			parent.addContent(replacement);
			if (replaced)
			{
				s_log.info("Replaced " + path);
			}
			else
			{
				s_log.info("Inserted " + path);
			}
		}
		catch (final JDOMException e)
		{
			s_log.warn("Failed to apply transform on " + path, e);
			issues.add("Failed to apply transform on " + path);
		}
	}
}
