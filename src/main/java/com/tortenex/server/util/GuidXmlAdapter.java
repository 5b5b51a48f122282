package com.tortenex.server.util;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Binds a {@link Guid} to its string form in XML (JAXB documents and web service messages).
 */
public class GuidXmlAdapter extends XmlAdapter<String, Guid> {

	@Override
	public Guid unmarshal(String v) {
		return v == null ? null : new Guid(v.trim());
	}

	@Override
	public String marshal(Guid v) {
		return v == null ? null : v.toString();
	}
}
