package com.tortenex.server.management;

import java.io.IOException;

/**
 * An MBean that provides access to any managed object.
 */
public interface InternalManagedObjectMBean {
	/**
	 * Get the managed object
	 * 
	 * @return An managed object (Not proxied)
	 */
	public Object getManagedObject() throws IOException;
}
