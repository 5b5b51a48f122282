/*
 * Copies the attributes named in the transform's arguments from the transform element onto the
 * first target element matching its name-only path, overwriting existing values. For
 * SetAttributes(a) on an element x with a="1", the target x gets a="1". Names missing on the
 * transform element are logged but add no issue.
 */
package com.tortenex.server.config.services.xdt;

import com.tortenex.logging.LogManager;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class SetAttributesTransform extends Transform
{
	private static final Logger s_log = LogManager.getLogger(SetAttributesTransform.class);

	SetAttributesTransform(final Document document,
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
				for (final String attributeName : getArguments())
				{
					// The lookup uses no namespace, so an xdt attribute with the same local name
					// is not picked.
					final Attribute attribute = transform.getAttribute(attributeName);
					if (attribute == null)
					{
						s_log.info("Unable to find attribute: '" + attributeName + "' for element" + path);
					}
					else
					{
						s_log.debug("Setting attribute : '" +
								attributeName
								+ "' to '"
								+ attribute.getValue()
								+ "' for element "
								+ path);
						element.setAttribute(attributeName, attribute.getValue());
					}
				}
			}
			else
			{
				// A missing target is an issue, unlike a missing source attribute.
				s_log.info("Unable to find element : " + path);
				issues.add("Unable to find element : " + path);
			}
		}
		catch (final JDOMException e)
		{
			s_log.warn("Failed to apply transform on " + path, e);
			issues.add("Failed to apply transform on " + path);
		}
	}
}
