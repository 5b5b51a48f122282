package com.tortenex.server.util.sql;

import com.tortenex.server.util.XMLUtil;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A data source template: a named jdbc-type-settings definition that can be enabled or disabled.
 * Stored under data-source-templates.data-source-template in the server configuration.
 */
@XmlRootElement(name = "data-source-template")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceTemplate {

	/** The name of the template. */
	@XmlElement(name = "name", required = true)
	private String m_name;

	/** True if the template is enabled. */
	@XmlElement(name = "enabled", required = true)
	private boolean m_enabled;

	/** The jdbc-type-settings XML document of the template. */
	@XmlElement(name = "definition", required = true)
	private String m_definition;

	/**
	 * Creates an empty template, used by JAXB.
	 */
	DataSourceTemplate() {
	}

	/**
	 * Creates a new template.
	 *
	 * @param name the name of the template
	 * @param enabled true if the template is enabled
	 * @param definition the jdbc-type-settings XML document of the template
	 */
	public DataSourceTemplate(String name, boolean enabled, String definition) {
		m_name = name;
		m_enabled = enabled;
		m_definition = definition;
	}

	public String getName() {
		return m_name;
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public String getDefinition() {
		return m_definition;
	}

	/**
	 * @return the text of the type-name element of the definition, or null if it has none.
	 */
	public String getTypeName() {
		try {
			Element root = XMLUtil.createSAXBuilder().build(new StringReader(m_definition)).getRootElement();
			return root.getChildText("type-name");
		} catch (JDOMException | IOException e) {
			throw new IllegalStateException("Invalid definition of the data source template '" + m_name + "'", e);
		}
	}
}
