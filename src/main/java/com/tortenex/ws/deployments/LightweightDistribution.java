package com.tortenex.ws.deployments;

import com.tortenex.server.util.Guid;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The <code>LightweightDistribution</code> class encapsulates a lightweight view of distribution meta data.
 * 
 */
@XmlType(name = "ClientDistribution")
@XmlAccessorType(XmlAccessType.FIELD)
public class LightweightDistribution {
	@XmlElement(name = "name", required = true)
	private String m_name;

	@XmlElement(name = "version", required = true)
	private String m_version;

	@XmlElement(name = "description", required = true)
	private String m_description;

	@XmlElement(name = "lastModified", required = true)
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar m_lastModified;

	@XmlElement(name = "id", required = true)
	private Guid m_id;

	@XmlElement(name = "area", required = true)
	private String m_area;

	/**
	 * nillable means a null list is written as a nil packages element rather than left out.
	 */
	@XmlElementWrapper(name = "packages", required = true, nillable = true)
	@XmlElement(name = "package")
	private List<LightweightPackage> m_packages;

	// Needed to be able to deserialize the class
	public LightweightDistribution() {}

	/**
	 * With a null distribution, every field except area stays null, including the package list. A
	 * Date becomes XML through a GregorianCalendar in the default time zone, so the dateTime
	 * carries the local offset. A new DatatypeFactory is created on each call.
	 */
	LightweightDistribution(final Distribution distribution, final String area) throws DatatypeConfigurationException {
		if (distribution != null) {
			m_name = distribution.getName();
			m_version = distribution.getVersion();
			m_description = distribution.getDescription();
			final Date lastModified = distribution.getLastModified();
			if (lastModified != null) {
				GregorianCalendar c = new GregorianCalendar();
				c.setTime(lastModified);
				m_lastModified = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			}
			m_id = distribution.getId();

			// For a non-null distribution the list is never null; it is empty when there are no
			// packages. A failure converting any one package aborts the whole construction.
			m_packages = new ArrayList<LightweightPackage>();
			for (final Package p : distribution.getPackages()) {
				m_packages.add(new LightweightPackage(p));
			}
		}
		// area is set even when distribution is null.
		m_area = area;
	}
	
	public String getArea() {
		return m_area;
	}

	public String getDescription() {
		return m_description;
	}

	/**
	 * Gets the instance id of the distribution. This data is used to uniquely identify an instance of a
	 * distribution.
	 * 
	 * @return the instance id
	 * @see Package#getInstanceId()
	 */
	public Guid getId() {
		return m_id;
	}

	/**
	 * Gets the date on which this distribution was last modified.
	 * 
	 * @return the last modified date
	 */
	public XMLGregorianCalendar getLastModified() {
		return m_lastModified;
	}

	/**
	 * Gets the name of the distribution.
	 * 
	 * @return the name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Gets list of {@link LightweightPackage}s associated with this distribution.
	 * 
	 * @return the list of packages
	 */
	public List<LightweightPackage> getPackages() {
		// Returns the internal list, not a copy. It is null for instances built from a null
		// distribution.
		return m_packages;
	}

	/**
	 * Gets the version of the distribution.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return m_version;
	}
}
