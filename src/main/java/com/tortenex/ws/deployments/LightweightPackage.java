package com.tortenex.ws.deployments;

import com.tortenex.server.common.domain.Platform;
import com.tortenex.server.util.Guid;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The <code>LightweightPackage</code> class encapsulates a lightweight view of package metadata.
 */
@XmlType(name = "ClientPackage")
@XmlAccessorType(XmlAccessType.FIELD)
public class LightweightPackage {
	@XmlElement(name = "name", required = true)
	private String m_name;

	@XmlElement(name = "version", required = true)
	private String m_version;

	@XmlElement(name = "description", required = true)
	private String m_description;

	@XmlElement(name = "lastModified", required = true)
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar m_lastModified;

	/**
	 * The XML element "id" holds the instance id, which getId returns.
	 */
	@XmlElement(name = "id", required = true)
	private Guid m_instanceId;

	@XmlElement(name = "seriesId", required = true)
	private Guid m_seriesId;

	@XmlElement(name = "intendedClient", required = true)
	private IntendedClient m_intendedClient;
	
	/**
	 * defaultValue only affects unmarshalling and the schema. The constructor still leaves this
	 * null when the package has no client module metadata.
	 */
	@XmlElement(name = "intendedPlatform", required = true, defaultValue = "WINDOWS")
	private Platform m_intendedPlatform;

	@XmlElement(name = "deploymentState", required = true)
	private DeploymentState m_deploymentState;

	// Needed to be able to deserialize the class
	public LightweightPackage() {}

	/**
	 * p must not be null. lastModified is converted in the default time zone, as in
	 * LightweightDistribution, and stays null when the package has none.
	 */
	public LightweightPackage(final Package p) throws DatatypeConfigurationException {
		m_name = p.getName();
		m_version = p.getVersion();
		m_description = p.getDescription();
		final Date lastModified = p.getLastModified();
		if (lastModified != null) {
			GregorianCalendar c = new GregorianCalendar();
			c.setTime(lastModified);
			m_lastModified = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
		}
		m_instanceId = p.getInstanceId();
		m_seriesId = p.getSeriesId();
		m_deploymentState = p.getDeploymentState();

		// Client and platform are taken only from client module metadata. Without it, both stay
		// null even though the elements are marked required.
		final ClientModuleMetadata cmm = p.getClientModuleMetadata();
		if (cmm != null) {
			m_intendedClient = cmm.getIntendedClient();
			m_intendedPlatform = cmm.getIntendedPlatform();
		}
	}

	/**
	 * Gets the deployment state of the package
	 * 
	 * @return the deployment state
	 */
	public DeploymentState getDeploymentState() {
		return m_deploymentState;
	}

	public String getDescription() {
		return m_description;
	}

	/**
	 * Gets the instance id of the package. This data is used to uniquely identify an instance of a package.
	 * 
	 * @return the instance id
	 * @see Distribution#getId()
	 */
	public Guid getId() {
		return m_instanceId;
	}

	/**
	 * Gets the series id of the package. This data is used to uniquely identify a series of packages.
	 * 
	 * @return the series id
	 */
	public Guid getSeriesId() {
		return m_seriesId;
	}

	/**
	 * Gets the intended client of the package.
	 * 
	 * @return the intended client, {@code null} if {@code this} isnt associated with any client module
	 */
	public IntendedClient getIntendedClient() {
		return m_intendedClient;
	}

	/**
	 * Gets the intended platform of the package modules
	 * 
	 * @return the intended platform, {@code null} if {@code this} isn't associated with any client module
	 */
	public Platform getIntendedPlatform() {
		return m_intendedPlatform;
	}
	
	/**
	 * Gets the date on which this package was last modified.
	 * 
	 * @return the last modified date
	 */
	public XMLGregorianCalendar getLastModified() {
		return m_lastModified;
	}

	/**
	 * Gets the name of the package.
	 * 
	 * @return the name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Gets the version of the package.
	 * 
	 * @return the version
	 */
	public String getVersion() {
		return m_version;
	}

	/**
	 * Gives name(state), e.g. "null(null)" for an instance made with the no-arg constructor.
	 */
	@Override
	public String toString() {
		return m_name + "(" + m_deploymentState + ")";
	}
}
