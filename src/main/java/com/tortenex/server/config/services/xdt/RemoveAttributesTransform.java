/*
 * Removes the attributes listed in the transform's arguments from the target element found by the
 * transform element's own name-only path. Only the first element matching that path is changed.
 * Names that aren't present are logged at debug and are not issues, while a missing element or a
 * bad path each add one issue.
 */
package com.tortenex.server.config.services.xdt;

import com.tortenex.logging.LogManager;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public final class RemoveAttributesTransform extends Transform
{
	private static final Logger s_log = LogManager.getLogger(RemoveAttributesTransform.class);

	public RemoveAttributesTransform(final Document document,
			final Element transform,
			final String argument,
			final Locator locator)
	{
		super(document, transform, argument, locator);
	}

	@Override
	protected void applyCore(final List<String> issues)
	{
		final String path = getXPath(transform);
		try
		{
			final XPath xpath = XPath.newInstance(path);
			final Element element = (Element) xpath.selectSingleNode(document);
			if (element != null)
			{
				// An argument such as a,b is split on commas by StringUtil; with no argument the
				// list is empty and nothing is removed.
				for (final String attributeName : getArguments())
				{
					final boolean removed = element.removeAttribute(attributeName);
					if (removed)
					{
						s_log.debug("Removing attribute : '" + attributeName + "' for element " + path);
					}
					else
					{
						s_log.debug("Attribute : '" + attributeName + "' not found for element " + path);
					}
				}
			}
			else
			{
				s_log.info("Unable to find element with xpath : " + path);
				issues.add("Unable to find element with xpath : " + path);
			}
		}
		catch (final JDOMException e)
		{
			s_log.warn("Failed to apply transform on " + path, e);
			issues.add("Failed to apply transform on " + path);
		}
	}
}
