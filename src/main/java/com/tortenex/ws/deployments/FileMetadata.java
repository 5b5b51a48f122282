package com.tortenex.ws.deployments;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * The <code>FileMetadata</code> class encapsulates metadata about a file in a package or distribution.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileMetadata")
@XmlSeeAlso({
	// Listing the subclass here lets a JAXB context built from FileMetadata also bind
	// AssemblyMetadata elements.
	AssemblyMetadata.class
})
public class FileMetadata {
	// JAXB does not enforce required on unmarshalling, so this and the other required attributes
	// can still be null after reading.
	@XmlAttribute(name = "TargetRelativePath", required = true)
	private String m_targetRelativePath;

	@XmlAttribute(name = "LastModifiedDate", required = true)
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar m_lastModifiedDate;

	@XmlAttribute(name = "Hash", required = true)
	private String m_hash;

	// Unknown elements are kept instead of failing the read. With lax, known types become objects
	// and the rest stay DOM.
	@XmlAnyElement(lax = true)
	protected Object[] otherElements;

	// Unknown attributes are kept here by qualified name.
	@XmlAnyAttribute
	protected Map<QName, Object> otherAttributes;

	/**
	 * Gets the hash of the file.
	 * 
	 * @return the hash
	 */
	public String getHash() {
		return m_hash;
	}

	/**
	 * Gets the last modified date for the file.
	 * 
	 * @return the last modified date
	 */
	public XMLGregorianCalendar getLastModifiedDate() {
		return m_lastModifiedDate;
	}

	/**
	 * Gets the relative target path of the file.
	 * 
	 * @return the relative target path
	 */
	public String getTargetRelativePath() {
		return m_targetRelativePath;
	}
}
