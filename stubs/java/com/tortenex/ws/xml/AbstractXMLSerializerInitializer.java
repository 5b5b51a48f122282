package com.tortenex.ws.xml;

/**
 * STAND-IN: superclass of the XMLSerializerInitializer stand-in; declares the init() that the
 * library's import/export calls. Does nothing.
 */
public abstract class AbstractXMLSerializerInitializer {
	public void init() {
	}
}
