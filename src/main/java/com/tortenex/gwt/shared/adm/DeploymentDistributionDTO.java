/*
 * Carries one deployment distribution and its packages between the server and the GWT client. The
 * constructor sets the fixed properties, add appends packages one at a time, and the getters read
 * everything back. Only the two package flags can change after construction.
 */
package com.tortenex.gwt.shared.adm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * The distribution of a deployment area as displayed by the deployments tab of the
 * administration console: its properties and its packages.
 * 
 */
public class DeploymentDistributionDTO implements Serializable {

	private static final long serialVersionUID = 0L;

	private String name;
	private String version;
	private String description;
	private Date lastModified;
	private String area;
	private String id;
	private boolean modifiedPackageFound;
	private boolean unchangedPackageFound;
	/**
	 * Starts empty rather than null, so add and getPackages also work on an instance built by the
	 * protected no-argument constructor.
	 */
	private ArrayList<DeploymentPackageDTO> packages = new ArrayList<DeploymentPackageDTO>();

	/***
	 * Protected visibility so it can be created by GWT
	 */
	protected DeploymentDistributionDTO() {
	}

	public DeploymentDistributionDTO(String name, String version, String description, Date lastModified, String area,
			String id, boolean modifiedPackageFound, boolean unchangedPackageFound) {
		this.name = name;
		this.version = version;
		this.description = description;
		this.lastModified = lastModified;
		this.area = area;
		this.id = id;
		this.modifiedPackageFound = modifiedPackageFound;
		this.unchangedPackageFound = unchangedPackageFound;
	}

	/**
	 * Appends in call order; ArrayList keeps duplicates and nulls as given.
	 */
	public void add(DeploymentPackageDTO packageDTO) {
		packages.add(packageDTO);
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller alter this distribution.
	 */
	public List<DeploymentPackageDTO> getPackages() {
		return packages;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public String getArea() {
		return area;
	}

	public String getId() {
		return id;
	}

	public boolean isModifiedPackageFound() {
		return modifiedPackageFound;
	}

	/**
	 * Nothing here derives this flag from the packages list; it holds whatever the constructor or
	 * this setter last stored.
	 */
	public void setModifiedPackageFound(boolean modifiedPackageFound) {
		this.modifiedPackageFound = modifiedPackageFound;
	}

	public boolean isUnchangedPackageFound() {
		return unchangedPackageFound;
	}

	public void setUnchangedPackageFound(boolean unchangedPackageFound) {
		this.unchangedPackageFound = unchangedPackageFound;
	}
}
