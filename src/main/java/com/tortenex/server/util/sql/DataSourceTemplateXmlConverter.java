/*
 * Maps a data-source-template element to a DataSourceTemplate and back, as the XmlConverter for
 * that type. format writes enabled as "true" or "false" and puts the definition in a CDATA
 * section, and parse reads those values back.
 */
package com.tortenex.server.util.sql;

import com.tortenex.server.config.PropertyConversionException;
import com.tortenex.server.config.XmlConverter;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * Converts between a DataSourceTemplate and its data-source-template element, with the definition
 * kept as CDATA.
 */
public class DataSourceTemplateXmlConverter implements XmlConverter<DataSourceTemplate> {

	@Override
	public DataSourceTemplate parse(Element element) throws PropertyConversionException {
		Element name = element.getChild("name");
		if (name == null) {
			// Only name is checked; a missing enabled or definition child does not fail the parse.
			throw new PropertyConversionException("A 'data-source-template' must have a 'name' child element");
		}
		// Name text is kept untrimmed. Enabled is trimmed, and anything but "true" in any case, or
		// a missing element, gives false. A missing definition gives null.
		return new DataSourceTemplate(name.getText(), Boolean.parseBoolean(element.getChildTextTrim("enabled")),
				element.getChildText("definition"));
	}

	@Override
	public Element format(DataSourceTemplate value) throws PropertyConversionException {
		Element template = new Element("data-source-template");
		template.addContent(new Element("name").setText(value.getName()));
		template.addContent(new Element("enabled").setText(String.valueOf(value.isEnabled())));
		template.addContent(new Element("definition").setContent(new CDATA(value.getDefinition())));
		return template;
	}
}
