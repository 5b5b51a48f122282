package com.tortenex.server.management;

import com.tortenex.server.monitoring.AbstractMBean;
import com.tortenex.server.monitoring.MBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

/**
 * An MBeans that gets passed a managed object and exposes it as an Open MBean attribute. This
 * enables an MBean objects to have complex types as attributes. This is useful if you have an
 * object that is dependent on a complex type that the {@code MBeanServer} does not support
 * natively.<br/>
 * <br/>
 * Note: It is up to the caller to ensure that the provided object itself is exposed as an MBean.
 * The provided object cannot be null
 */
@MBean(shouldAddNameKey = true, domain = "com.tortenex.server.internal")
public class InternalManagedObjectMBeanImpl extends AbstractMBean implements InternalManagedObjectMBean {
	/**
	 * Fixed at construction and handed out unchanged by getManagedObject. The constructor's null
	 * check means the getter never returns null.
	 */
	private final Object m_managedObject;

	public InternalManagedObjectMBeanImpl(Object managedObject) {
		super(InternalManagedObjectMBean.class, false);
		if (managedObject == null) throw new IllegalArgumentException("The managed object cannot be null");
		m_managedObject = managedObject;
	}

	@Override
	public Object getManagedObject() throws IOException {
		return m_managedObject;
	}

	@Override
	protected String getDescription(MBeanInfo info) {
		return "The management interface for an internal managed resource. Not to be used other than within the Tortenex Server.";
	}

	@Override
	protected Map<String, String> getAttributeDescriptions() {
		Map<String, String> descriptions = new HashMap<String, String>();
		// The key must match the attribute name JMX derives from getManagedObject
		// ("ManagedObject"). Under any other key the description would not attach to the
		// attribute.
		descriptions.put("ManagedObject", "The managed object, not to be used other than within the Tortenex Server.");
		return descriptions;
	}

	@Override
	protected Map<String, String> getOperationDescriptions() {
		// The interface declares no operations, so there is nothing to describe.
		Map<String, String> descriptions = new HashMap<String, String>();
		return descriptions;
	}

	@Override
	protected int getImpact(MBeanOperationInfo opInfo) {
		// Delegates unchanged to AbstractMBean.
		return super.getImpact(opInfo);
	}
}
