/*
 * Checks that ConfigurationPropertiesModel.setElement, with the site and local server both set,
 * changes a matching override in place instead of adding an element.
 */
package com.tortenex.server.config;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class ConfigurationPropertiesModelTest {

	private static Element override(String text, String attribute, String value) {
		// Makes a "port" element with the given text, one matching attribute ("local" or "site")
		// and operation="override".
		return new Element("port").setText(text).setAttribute(attribute, value).setAttribute("operation", "override");
	}

	@Test
	public void siteAndLocalOverrideReplacesOneMatchingElement() throws Exception {
		Element root = new Element("configuration");
		root.addContent(new Element("port").setText("80"));
		root.addContent(override("81", "local", "server1"));
		root.addContent(override("82", "site", "site1"));
		ConfigurationPropertiesModel model = new ConfigurationPropertiesModel(new Document(root));
		model.setSite("site1");
		model.setLocalServer("server1");

		model.setElement("port", "83");

		// Children are in the order base, local, site; the count stays three, the local override
		// (index 1) takes the new value and the site override (index 2) keeps its own.
		List<?> ports = root.getChildren("port");
		assertEquals(3, ports.size());
		assertEquals("83", ((Element) ports.get(1)).getText());
		assertEquals("82", ((Element) ports.get(2)).getText());
	}
}
