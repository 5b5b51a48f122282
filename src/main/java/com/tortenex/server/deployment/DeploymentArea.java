package com.tortenex.server.deployment;

import com.tortenex.server.util.Guid;

 /**
	* A class for handling data structure for the deployment area.<br>
	* <br>
 */
public class DeploymentArea {

	private final Guid id;
	private final String name;
	private final boolean defaultArea;
	/**
	 * The only mutable field. The constructor does not set it, so it reads 0 until setPackageCount
	 * is called.
	 */
	private int packageCount;

	public DeploymentArea(Guid id, String name, boolean defaultArea) {
		super();
		this.id = id;
		this.name = name;
		this.defaultArea = defaultArea;
	}

	/**
	 * Returns the area id.
	 * 
	 * @return the id
	 */
	public Guid getId() {
		return this.id;
	}

	/**
	 * Returns the area name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the defaultArea
	 */
	public boolean isDefaultArea() {
		return this.defaultArea;
	}

	/**
	 * @return the packageCount
	 */
	public final int getPackageCount() {
		return this.packageCount;
	}

	/**
	 * @param packageCount the packageCount to set
	 */
	public final void setPackageCount(int packageCount) {
		this.packageCount = packageCount;
	}
	
	@Override
	public String toString() {
		// For an area named "Main" that is the default, this gives "Main [id=" + the Guid's
		// toString() + ", default=true]".
		return getName() + " [id=" + getId() + ", default=" + isDefaultArea() + "]";
	}
}
