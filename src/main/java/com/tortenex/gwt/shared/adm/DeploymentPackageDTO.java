package com.tortenex.gwt.shared.adm;

import com.tortenex.ws.deployments.DeploymentState;
import com.tortenex.ws.deployments.IntendedClient;

import java.io.Serializable;
import java.util.Date;

/***
 * This class contains the information displayed by the deployments tab of the
 * administration console.
 * 
 */
public class DeploymentPackageDTO implements Serializable {

	private static final long serialVersionUID = 0L;
	private String name;

	private String instanceId;
	private String seriesId;
	private String version;
	private String description;
	private Date lastModified;

	private IntendedClient intendedClient;
	private IntendedPlatform intendedPlatform;
	private DeploymentState deploymentState;
	private String intendedClientDisplayName;
	
	
	/***
	 * Protected visibility so it can be created by GWT
	 */
	protected DeploymentPackageDTO() {
	}

	public DeploymentPackageDTO(String name, String version, String description, String seriesId, Date lastModified,
			IntendedClient intendedClient, IntendedPlatform intendedPlatform, DeploymentState state, String id) {
		// Null strings become empty and most are trimmed, so the getters documented as non-null
		// hold.
		this.instanceId = (id != null) ? id.trim() : "";
		this.seriesId = (seriesId != null) ? seriesId : "";
		this.name = (name != null) ? name.trim() : "";
		this.version = (version != null) ? version.trim() : "";
		this.description = (description != null) ? description.trim() : "";
		// lastModified must not be null. The Date is cloned so later changes to the caller's
		// instance do not reach this object.
		this.lastModified = (Date) lastModified.clone();
		this.intendedClient = (intendedClient != null) ? intendedClient : IntendedClient.FORMS;
		this.intendedPlatform = (intendedPlatform != null) ? intendedPlatform : IntendedPlatform.WINDOWS;
		deploymentState = state;
		// Derived from the defaulted client. setIntendedClient does not recompute it; it changes
		// only through its own setter.
		this.intendedClientDisplayName = getDisplayNameFor(this.intendedClient);
	}

	
	/***
	 * The package instance identifier
	 * @return a non-null value
	 */
	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String id) {
		instanceId = (id != null)? id.trim() : "";
	}


	/***
	 * The package matching series identifier.
	 * @return a non-null value.
	 */
	public String getSeriesId() {
		return seriesId;
	}

	public void setSeriesId(String id) {
		seriesId = (id != null) ? id.trim() : "";
	}


	/***
	 * The package name.
	 * @return a non-null value.
	 */
	public String getName() {
		return name;
	}

	public void setName(String n) {
		name = (n != null) ? n.trim() : "";
	}


	/***
	 * The package version.
	 * @return a non-null value.
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = (version != null) ? version.trim() : "";
	}


	/***
	 * The package description.
	 * @return a non-null value.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = (description != null) ? description.trim() : "";
	}


	/***
	 * The latest modification date among the package instances.
	 * @return a non-null value.
	 */
	public Date getLatestModificationDate() {
		// Returns a copy; mutating it leaves this object unchanged.
		return (Date) lastModified.clone();
	}

	public void setLatestModificationDate(Date date) {
		// A null date fails here, which keeps lastModified non-null.
		lastModified = (Date) date.clone();
	}


	/***
	 * The package intended client
	 * @return a non-null value.
	 */
	public IntendedClient getIntendedClient() {
		return intendedClient;
	}

	
	public void setIntendedClient(IntendedClient intendedClient) {
		this.intendedClient = (intendedClient != null) ? intendedClient : IntendedClient.FORMS;
	}


	/***
	 * The package intended platform
	 */
	public IntendedPlatform getIntendedPlatform() {
		return intendedPlatform;
	}

	public void setIntendedPlatform(IntendedPlatform intendedPlatform) {
		// Stored as given, null included, unlike the constructor's WINDOWS default.
		this.intendedPlatform = intendedPlatform;
	}

	
	/***
	 * The package deployment state.
	 */
	public DeploymentState getDeploymentState() {
		return deploymentState;
	}

	public void setDeploymentState(DeploymentState state) {
		deploymentState = state;
	}

	
	/***
	 * The package intended client display name
	 */
	public String getIntendedClientDisplayName() {
		return intendedClientDisplayName;
	}

	public void setIntendedClientDisplayName(String intendedClientDisplayName) {
		this.intendedClientDisplayName = intendedClientDisplayName;
	}
	

	/**
	 * The package intended platforms.
	 */
	public enum IntendedPlatform {
		WINDOWS, LINUX, SUNOS, OSX
	}
	
	
	/**
	 * A null client gives an empty string. Constants without a case fall back to the enum's
	 * toString.
	 */
	public String getDisplayNameFor(IntendedClient client) {
		if (client == null) {
			return "";
		}
		String clientName = null;
		switch(client) {
		case CORE:
			clientName = "TIBCO Tortenex Any Client";
			break;
		case WEB:
			clientName = "TIBCO Tortenex Business Author";
			break;
		case FORMS:
			clientName = "TIBCO Tortenex Analyst";
			break;
		case WORKER:
			clientName = "TIBCO Tortenex Worker";
			break;
		case NODEMANAGER:
			clientName = "TIBCO Tortenex Node Manager"; 
			break;
		case SMARTERR:
			clientName = "TIBCO Tortenex SmarTERR";
			break;
		case TORTENEX_SERVER:
			clientName = "TIBCO Tortenex Server"; 
			break;
		default:
			clientName = client.toString();
			break;
		}
		return clientName;
	}
}
