package com.tortenex.ws.deployments;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * The <code>Metadata</code> class is the base class for {@link Distribution} and {@link Package} metadata. The schema version of the metadata information is specified in {@code SCHEMA_VERSION}.
 * 
 */
@XmlSeeAlso({
	// Registers both subclasses with any JAXB context built for Metadata, so either root can be
	// unmarshalled.
	Distribution.class, Package.class
})
public abstract class Metadata {

	// The schema version this code writes. Nothing here checks it against m_schemaVersion on read.
	static final String SCHEMA_VERSION = "2.0";

	@XmlAttribute(name = "SchemaVersion", required = true)
	private String m_schemaVersion;

	@XmlAttribute(name = "Name", required = true)
	private String m_name;

	@XmlAttribute(name = "Version", required = true)
	private String m_version;

	@XmlAttribute(name = "Description", required = true)
	private String m_description;

	@XmlAttribute(name = "LastModified", required = true)
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar m_lastModified;

	// Unknown elements are kept instead of rejected. Lax binding turns known types into objects
	// and leaves the rest as DOM.
	@XmlAnyElement(lax = true)
	protected Object[] otherElements;

	// Unknown attributes are kept here by qualified name.
	@XmlAnyAttribute
	protected Map<QName, Object> otherAttributes;

	/**
	 * Gets the description of the object.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * Gets the date on which this deployment object was last modified.
	 * 
	 * @return the last modified date, or {@code null} if not set
	 */
	public Date getLastModified() {
		// Returns null when unset. Otherwise the instant is kept, but the offset in the XML value
		// is dropped in the Date.
		return m_lastModified == null ? null : m_lastModified.toGregorianCalendar().getTime();
	}

	/**
	 * Gets the name of the object.
	 * 
	 * @return the name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Gets the version of the schema that the meta data is compliant with.
	 * 
	 * @return the schema version
	 */
	public String getSchemaVersion() {
		return m_schemaVersion;
	}

	/**
	 * Gets the version of the object.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return m_version;
	}

	/**
	 * Adds the metadata object to the given workspace.
	 * 
	 * @param workspace the deployment workspace the metadata is part of
	 * @param content the content the metadata is part of
	 * @throws ClientDeploymentException if the meta data is invalid
	 * @throws IOException when the content can't be read
	 * @throws JAXBException when the data can't be read
	 * @throws DatatypeConfigurationException when creating date values fails
	 * @throws SAXException when parsing xml fails
	 */
	abstract void addToWorkspace(ClientDeploymentWorkspace workspace, DeploymentContent content)
			throws ClientDeploymentException, IOException, JAXBException, DatatypeConfigurationException, SAXException;

	void setDescription(final String description) {
		m_description = description;
	}

	// null clears the date. Otherwise it is stored in the default time zone, and a DatatypeFactory
	// is created on each call, which can throw DatatypeConfigurationException.
	void setLastModified(final Date date) throws DatatypeConfigurationException {
		if (date == null) {
			m_lastModified = null;
		} else {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(date);
			m_lastModified = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
		}
	}

	// The calendar is stored as given, without conversion.
	void setLastModified(final XMLGregorianCalendar lastModified) {
		m_lastModified = lastModified;
	}

	void setName(final String name) {
		m_name = name;
	}

	void setSchemaVersion(final String schemaVersion) {
		m_schemaVersion = schemaVersion;
	}

	void setVersion(final String version) {
		m_version = version;
	}
}
