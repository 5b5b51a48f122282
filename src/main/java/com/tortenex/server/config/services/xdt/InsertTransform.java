/*
 * Appends a copy of the transform element, minus its xdt attributes, as the last child of the
 * matching parent in the target document. The parent is found by an absolute name-only path built
 * from the transform element's own parent, so only the first target element on that path receives
 * the copy. A missing parent or a bad path each add one issue.
 */
package com.tortenex.server.config.services.xdt;

import com.tortenex.logging.LogManager;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public final class InsertTransform extends Transform
{
	private static final Logger s_log = LogManager.getLogger(InsertTransform.class);

	public InsertTransform(final Document document, final Element transform, final String argument, final Locator locator)
	{
		super(document, transform, argument, locator);
	}

	@Override
	protected void applyCore(final List<String> issues)
	{
		final String path = getXPath(transform.getParentElement());
		try
		{
			final XPath xpath = XPath.newInstance(path);
			Element parent = (Element) xpath.selectSingleNode(document);
			if (parent == null)
			{
				issues.add("Failed to apply transform on " + path);
				return;
			}
			final Element element = getCleanedDetachedElement(transform);
			parent.addContent(element);
		}
		catch (final JDOMException e)
		{
			s_log.warn("Failed to apply transform on " + path, e);
			issues.add("Failed to apply transform on " + path);
		}
	}
}
