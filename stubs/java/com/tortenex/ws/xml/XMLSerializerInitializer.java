package com.tortenex.ws.xml;

import com.tortenex.server.config.ConfigurationProperties;

/**
 * STAND-IN for the information model's XML serializer set-up, a part of the product that is not in
 * this tree. The library's import/export looks it up by name and calls init() of its superclass;
 * here that does nothing.
 */
public class XMLSerializerInitializer extends AbstractXMLSerializerInitializer {
	public XMLSerializerInitializer(ConfigurationProperties configProps) {
	}
}
