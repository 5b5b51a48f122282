/*
 * Configuration properties for tests, built from an empty configuration root, from the bundled
 * default configuration resource, from a given element or from a file. The default resource is
 * parsed with the shared SAX builder, and only its root element is used.
 */
package com.tortenex.server.config;

import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class MockConfigurationProperties extends ConfigurationPropertiesImpl {

	public MockConfigurationProperties() throws ConfigurationException {
		this(false);
	}

	public MockConfigurationProperties(boolean useDefault) throws ConfigurationException {
		// By default the properties start from an empty configuration root rather than from the
		// bundled file.
		this(useDefault ? getDefaultConfig() : new Element("configuration"));
	}

	public MockConfigurationProperties(Element element) throws ConfigurationException {
		super(element);
	}

	public MockConfigurationProperties(String filePath) throws ConfigurationException {
		super(new FileConfigurationProvider(filePath));
	}

	/**
	 * A parse or read failure is turned into a ConfigurationException, and the stream is closed in
	 * every case.
	 */
	private static Element getDefaultConfig() {
		InputStream is = null;
		try {
			is = MockConfigurationProperties.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml");
			SAXBuilder builder = XMLUtil.createSAXBuilder();
			Document configuration = builder.build(is);
			return configuration.getRootElement();
		}
		catch (IOException | JDOMException e) {
			throw new ConfigurationException("Unable to retrieve the default configuration", e);
		}
		finally {
			StreamUtil.close(is);
		}
	}
	
}
