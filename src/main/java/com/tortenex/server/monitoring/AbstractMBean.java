package com.tortenex.server.monitoring;

import java.util.Collections;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.NotificationEmitter;
import javax.management.StandardMBean;

/**
 * The base class for all server MBeans. It adds the notification info of MBeans that emit
 * notifications to the MBeanInfo and hides the constructors.
 */
@MBean
public abstract class AbstractMBean extends StandardMBean {
	private static final Map<String, String> ATTRIBUTE_DESCRIPTIONS = Collections.emptyMap();
	private static final Map<String, String> OPERATION_DESCRIPTIONS = Collections.emptyMap();

	/**
	 * Constructs a standard MBean.
	 * 
	 * @param mbeanInterface
	 *            the MBean interface class
	 */
	protected AbstractMBean(final Class<?> mbeanInterface) {
		this(mbeanInterface, true);
	}

	/**
	 * Constructs a standard MBean.
	 * 
	 * @param mbeanInterface
	 *            the MBean interface class
	 * @param isMXBean
	 *            if true the MBean is a MXBean
	 */
	protected AbstractMBean(final Class<?> mbeanInterface, final boolean isMXBean) {
		super(mbeanInterface, isMXBean);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MBeanInfo getMBeanInfo() {
		MBeanInfo info = super.getMBeanInfo();
		if (this instanceof NotificationEmitter) {
			MBeanNotificationInfo[] notifications = ((NotificationEmitter) this).getNotificationInfo();
			info = new MBeanInfo(info.getClassName(), info.getDescription(), info.getAttributes(),
					info.getConstructors(), info.getOperations(), notifications, info.getDescriptor());
		}

		return info;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MBeanConstructorInfo[] getConstructors(final MBeanConstructorInfo[] ctors, final Object impl) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDescription(final MBeanAttributeInfo info) {
		Map<String, String> descriptions = getAttributeDescriptions();
		if (descriptions.containsKey(info.getName())) {
			return descriptions.get(info.getName());
		}
		else {
			return super.getDescription(info);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDescription(final MBeanOperationInfo info) {
		Map<String, String> descriptions = getOperationDescriptions();
		if (descriptions.containsKey(info.getName())) {
			return descriptions.get(info.getName());
		}
		else {
			return super.getDescription(info);
		}
	}

	/**
	 * Gets a Map of descriptions keyed by MBean attribute name.
	 * 
	 * @return a Map of MBean attribute descriptions
	 */
	protected Map<String, String> getAttributeDescriptions() {
		return ATTRIBUTE_DESCRIPTIONS;
	}

	/**
	 * Gets a Map of descriptions keyed by MBean operation name.
	 * 
	 * @return a Map of MBean operation descriptions
	 */
	protected Map<String, String> getOperationDescriptions() {
		return OPERATION_DESCRIPTIONS;
	}
}
