package com.tortenex.server.monitoring;

import com.tortenex.logging.LogManager;
import com.tortenex.util.Robustness;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.logging.log4j.Logger;
import org.springframework.jmx.export.naming.ObjectNamingStrategy;

/**
 * Tortenex ObjectNamingStrategy supports annotated MBeans.
 */
public class TortenexObjectNamingStrategy implements ObjectNamingStrategy {

	private static final String DEFAULT_DOMAIN = "com.tortenex.server";
	private static Logger s_log = LogManager.getLogger(TortenexObjectNamingStrategy.class.getName());

	private final String m_domain;
	/**
	 * Null until set. It must be set before naming a bean that is neither a StandardMBean nor
	 * annotated with a typeKey.
	 */
	private ObjectNamingStrategy fallbackNamingStrategy;

	/**
	 * @see #TortenexObjectNamingStrategy(String)
	 */
	public TortenexObjectNamingStrategy() {
		this(DEFAULT_DOMAIN);
	}

	/**
	 * Creates a new TortenexObjectNamingStrategy using a domain.
	 * 
	 * @param domain the domain to use; must not be null or empty.
	 * @throws IllegalArgumentException if the supplied domain contains a ":"
	 */
	public TortenexObjectNamingStrategy(String domain) {
		Robustness.validateArgumentNotNullOrEmptyString("domain", domain);

		// A colon separates the domain from the key properties in an ObjectName, so it cannot
		// appear in the domain.
		if (domain.indexOf(':') >= 0) {
			throw new IllegalArgumentException("Domain cannot contain ':'");
		}

		m_domain = domain;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.jmx.export.naming.ObjectNamingStrategy#getObjectName(java.lang.Object, java.lang.String)
	 */
	@Override
	public ObjectName getObjectName(Object managedBean, String beanKey) throws MalformedObjectNameException {

		StringBuilder sb = new StringBuilder();

		MBean annotation = managedBean.getClass().getAnnotation(MBean.class);

		// A blank annotation domain falls back to this strategy's domain.
		if (annotation != null && annotation.domain().trim().length() > 0) {
			sb.append(annotation.domain());
		}
		else {
			sb.append(m_domain);
		}

		sb.append(':');
		sb.append("type=");

		if (annotation != null && annotation.typeKey().trim().length() > 0) {
			sb.append(annotation.typeKey());
		}
		else {
			if (!(managedBean instanceof StandardMBean)) {
				ObjectName objectName = fallbackNamingStrategy.getObjectName(managedBean, beanKey);

				if (objectName != null) {
					return objectName;
				}

				throw new MalformedObjectNameException("Unable to determine the type of the MBean");
			}

			// Remove any MBean/MXBean postfix if it exists.
			String managementInterface = ((StandardMBean)managedBean).getMBeanInterface().getSimpleName();

			// "MXBean" is checked first because it contains "MBean". ServerMXBean gives "Server"
			// and FooMBean gives "Foo". The first match anywhere is used, and a match at index 0
			// leaves the name unchanged.
			int postFixIndex = managementInterface.indexOf("MXBean");
			if (postFixIndex < 0) {
				postFixIndex = managementInterface.indexOf("MBean");
			}

			if (postFixIndex > 0) {
				managementInterface = managementInterface.substring(0, postFixIndex);
			}

			sb.append(managementInterface);
		}

		// Annotated beans get a name key only if shouldAddNameKey is set. Unannotated beans always
		// get the quoted bean key. An annotation nameKey is appended unquoted, so it must already
		// be a valid value.
		if (annotation != null) {
			if (annotation.shouldAddNameKey()) {
				sb.append(",name=");
				if (!annotation.nameKey().isEmpty()) {
					sb.append(annotation.nameKey());
				}
				else {
					sb.append(ObjectName.quote(beanKey));
				}
			}
		}
		else {
			sb.append(",name=");
			sb.append(ObjectName.quote(beanKey));
		}

		String s = sb.toString();

		s_log.trace("Returning object name: " + s);
		// Throws MalformedObjectNameException if the assembled string is invalid.
		return new ObjectName(s);
	}

	public final ObjectNamingStrategy getFallbackNamingStrategy() {
		return fallbackNamingStrategy;
	}

	/**
	 * Sets naming strategy to be used if the MBean type can be determined neither from its {@link MBean} annotation nor from its management interface.
	 * 
	 * @param fallbackNamingStrategy
	 */
	public final void setFallbackNamingStrategy(ObjectNamingStrategy fallbackNamingStrategy) {
		this.fallbackNamingStrategy = fallbackNamingStrategy;
	}

}
