/*
 * Applies every element carrying xdt:Transform in a transform document, in document order, to a
 * deep copy of the input. The input stays unchanged, later transforms see earlier changes, and
 * problems collect in issues.
 */
package com.tortenex.server.config.services.xdt;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public final class Transformer
{
	private Transformer()
	{
	}

	public static Document transform(final Document document, final Document transform, final List<String> issues) throws JDOMException
	{
		final Document copy = (Document) document.clone();
		final XPath xpath = XPath.newInstance("//*[@xdt:Transform]");
		xpath.addNamespace(Transform.XDT_NAMESPACE);
		final List<Element> transforms = xpath.selectNodes(transform);
		for (final Element transformElement : transforms)
		{
			final Transform t = Transform.create(transformElement, copy, issues);
			t.apply(issues);
		}
		return copy;
	}
}
