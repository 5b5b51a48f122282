/*
 * Sits in front of a JMX MBeanServer as a forwarder. Each forwarded call first passes an access
 * check against the principals of the caller's Subject, then goes to the wrapped server, which is
 * set once through setMBeanServer. There are three levels of check: read for queries, lookups,
 * listeners and deserialization; write for invoke and attribute setting; and full for creating,
 * instantiating, registering and unregistering MBeans. Most forwarded calls also tag the thread's
 * log info as "*JMX*" while the target works and restore the earlier value afterwards. With
 * authorization disabled, every check passes.
 */
package com.tortenex.server.monitoring;

import com.tortenex.logging.LogManager;
import com.tortenex.util.Robustness;

import java.io.ObjectInputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;
import javax.management.remote.MBeanServerForwarder;
import javax.security.auth.Subject;

import org.apache.logging.log4j.Logger;

/**
 * The MBeanServerForwarder that authorizes calls based on what JMX access rights are contained by
 * the authenticated Subject.
 */
public class AuthorizingMBeanServerForwarder implements MBeanServerForwarder {
	private static final Logger s_log = LogManager.getLogger(AuthorizingMBeanServerForwarder.class.getName());

	/**
	 * Fixed at construction. When false, all three verify methods return at once and every caller
	 * gets through.
	 */
	private final boolean m_authorizationEnabled;
	/**
	 * The wrapped server. It is null until setMBeanServer runs, and a forwarded call made before
	 * that fails with a NullPointerException after its access check.
	 */
	private MBeanServer m_mbs;

	/**
	 * Creates a new AuthorizingMBeanServerForwarder.
	 * 
	 * @param authorizationEnabled
	 *            true to enable authorization
	 */
	public AuthorizingMBeanServerForwarder(final boolean authorizationEnabled) {
		m_authorizationEnabled = authorizationEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addNotificationListener(final ObjectName name, final NotificationListener listener,
			final NotificationFilter filter, final Object handback) throws InstanceNotFoundException {
		// Registering a listener needs only read access.
		verifyReadAccess();
		// Saves the caller's thread-specific log info so it can be put back; log lines written
		// while the target server works carry "*JMX*" instead.
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			m_mbs.addNotificationListener(name, listener, filter, handback);
		}
		finally {
			// Restored in finally, so an exception from the target server still leaves the
			// thread's original tag in place.
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addNotificationListener(final ObjectName name, final ObjectName listener,
			final NotificationFilter filter, final Object handback) throws InstanceNotFoundException {
		// The same read-level rule applies to a listener given by ObjectName.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			m_mbs.addNotificationListener(name, listener, filter, handback);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ObjectInstance createMBean(final String className, final ObjectName name) throws ReflectionException,
			InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException {
		// Creating an MBean needs full access. A Subject holding only READ_AND_WRITE_ACCESS is
		// refused here with a SecurityException before the target server is reached.
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.createMBean(className, name);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ObjectInstance createMBean(final String className, final ObjectName name, final Object[] params,
			final String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanException,
			NotCompliantMBeanException {
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.createMBean(className, name, params, signature);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ObjectInstance createMBean(final String className, final ObjectName name, final ObjectName loaderName)
			throws ReflectionException, InstanceAlreadyExistsException, MBeanException, NotCompliantMBeanException,
			InstanceNotFoundException {
		// Full access also covers creation with a named class loader; whether that loader exists
		// is checked only by the target server, after authorization.
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.createMBean(className, name, loaderName);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ObjectInstance createMBean(final String className, final ObjectName name, final ObjectName loaderName,
			final Object[] params, final String[] signature) throws ReflectionException, InstanceAlreadyExistsException,
			MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.createMBean(className, name, loaderName, params, signature);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public ObjectInputStream deserialize(final ObjectName name, final byte[] data) throws OperationsException {
		// Deserializing against an MBean's class loader is treated as read access, not full
		// access.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.deserialize(name, data);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public ObjectInputStream deserialize(final String className, final byte[] data) throws OperationsException,
			ReflectionException {
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.deserialize(className, data);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Deprecated
	public ObjectInputStream deserialize(final String className, final ObjectName loaderName, final byte[] data)
			throws OperationsException, ReflectionException {
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.deserialize(className, loaderName, data);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getAttribute(final ObjectName name, final String attribute) throws MBeanException,
			AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
		// Example: with authorization on and a Subject holding only READ_ACCESS, this call is
		// allowed, while setAttribute on the same MBean throws SecurityException.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getAttribute(name, attribute);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public AttributeList getAttributes(final ObjectName name, final String[] attributes)
			throws InstanceNotFoundException, ReflectionException {
		// The whole request is authorized at once; the check never sees which attributes are asked
		// for.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getAttributes(name, attributes);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ClassLoader getClassLoader(final ObjectName loaderName) throws InstanceNotFoundException {
		// Class loader lookups count as read access.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getClassLoader(loaderName);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ClassLoader getClassLoaderFor(final ObjectName mbeanName) throws InstanceNotFoundException {
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getClassLoaderFor(mbeanName);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ClassLoaderRepository getClassLoaderRepository() {
		// The repository is returned only after a read check.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getClassLoaderRepository();
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDefaultDomain() {
		// Even this plain server property needs read access.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getDefaultDomain();
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getDomains() {
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getDomains();
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer getMBeanCount() {
		// The count covers every registered MBean, regardless of the caller's rights.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getMBeanCount();
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public MBeanInfo getMBeanInfo(final ObjectName name) throws InstanceNotFoundException, IntrospectionException,
			ReflectionException {
		// Metadata, including operation signatures, is visible at read level.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getMBeanInfo(name);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized MBeanServer getMBeanServer() {
		// Returns the target without any access check. It is synchronized like setMBeanServer, so
		// it sees the value set there.
		return m_mbs;
	}

	/**
	 * {@inheritDoc}
	 */
	public ObjectInstance getObjectInstance(final ObjectName name) throws InstanceNotFoundException {
		// Lookups by name are read access.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.getObjectInstance(name);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object instantiate(final String className) throws ReflectionException, MBeanException {
		// Instantiating a class without registering it still needs full access, the same as
		// createMBean.
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.instantiate(className);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object instantiate(final String className, final Object[] params, final String[] signature)
			throws ReflectionException, MBeanException {
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.instantiate(className, params, signature);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object instantiate(final String className, final ObjectName loaderName) throws ReflectionException,
			MBeanException, InstanceNotFoundException {
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.instantiate(className, loaderName);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object instantiate(final String className, final ObjectName loaderName, final Object[] params,
			final String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
		// Every instantiate overload uses the same full-access rule.
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.instantiate(className, loaderName, params, signature);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object invoke(final ObjectName name, final String operationName, final Object[] params,
			final String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException {
		// Invoking an operation is classed as write access, whatever the operation does.
		verifyWriteAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.invoke(name, operationName, params, signature);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInstanceOf(final ObjectName name, final String className) throws InstanceNotFoundException {
		// Unlike most calls, this one forwards directly after the read check and leaves the
		// thread-specific log info untouched.
		verifyReadAccess();
		return m_mbs.isInstanceOf(name, className);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRegistered(final ObjectName name) {
		// Forwards directly in the same way as isInstanceOf, with no change to the log tag.
		verifyReadAccess();
		return m_mbs.isRegistered(name);
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<ObjectInstance> queryMBeans(final ObjectName name, final QueryExp query) {
		// Queries are read access. The returned set comes straight from the target server and is
		// not filtered by the caller's rights.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.queryMBeans(name, query);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Set<ObjectName> queryNames(final ObjectName name, final QueryExp query) {
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.queryNames(name, query);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public ObjectInstance registerMBean(final Object object, final ObjectName name)
			throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		// Registering an existing object needs full access.
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.registerMBean(object, name);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNotificationListener(final ObjectName name, final NotificationListener listener)
			throws InstanceNotFoundException, ListenerNotFoundException {
		// Removing a listener needs the same read access as adding one.
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			m_mbs.removeNotificationListener(name, listener);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNotificationListener(final ObjectName name, final NotificationListener listener,
			final NotificationFilter filter, final Object handback) throws InstanceNotFoundException,
			ListenerNotFoundException {
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			m_mbs.removeNotificationListener(name, listener, filter, handback);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNotificationListener(final ObjectName name, final ObjectName listener)
			throws InstanceNotFoundException, ListenerNotFoundException {
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			m_mbs.removeNotificationListener(name, listener);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeNotificationListener(final ObjectName name, final ObjectName listener,
			final NotificationFilter filter, final Object handback) throws InstanceNotFoundException,
			ListenerNotFoundException {
		verifyReadAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			m_mbs.removeNotificationListener(name, listener, filter, handback);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAttribute(final ObjectName name, final Attribute attribute) throws InstanceNotFoundException,
			AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// Changing an attribute needs write access, which means READ_AND_WRITE_ACCESS or
		// FULL_ACCESS.
		verifyWriteAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			m_mbs.setAttribute(name, attribute);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public AttributeList setAttributes(final ObjectName name, final AttributeList attributes)
			throws InstanceNotFoundException, ReflectionException {
		// A bulk set is authorized once for the whole list.
		verifyWriteAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			return m_mbs.setAttributes(name, attributes);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void setMBeanServer(final MBeanServer mbs) {
		// The argument check comes first, so a null argument does not use up the one-time slot.
		Robustness.validateArgumentNotNull("mbs", mbs);
		// Only the first server is accepted. A second call throws IllegalArgumentException and
		// keeps the earlier target.
		if (m_mbs != null) {
			throw new IllegalArgumentException("The MBeanServer has already been set");
		}

		m_mbs = mbs;
	}

	/**
	 * {@inheritDoc}
	 */
	public void unregisterMBean(final ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
		// Unregistering needs full access.
		verifyFullAccess();
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*JMX*");

		try {
			m_mbs.unregisterMBean(name);
		}
		finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	/**
	 * Reads the Subject bound to the current access control context, as established by
	 * Subject.doAs; returns null when no Subject is attached.
	 */
	private static Subject getSubject() {
		AccessControlContext acc = AccessController.getContext();
		return Subject.getSubject(acc);
	}

	/**
	 * Read access is granted to a Subject holding any one of the three JMX principals.
	 */
	private void verifyReadAccess() throws SecurityException {
		if (!m_authorizationEnabled) {
			return;
		}

		// Starts false so that any path that does not explicitly grant access ends in denial.
		boolean allowed = false;
		try {
			Subject subject = getSubject();
			// A call with no Subject in the context is let through, and this holds at all three
			// levels.
			if (subject == null) {
				allowed = true;
			}
			else {
				// Each principal is compared with equals against the constants. The first match
				// ends the scan, and principals of other kinds are ignored.
				Iterator<?> iterator = subject.getPrincipals().iterator();
				while (iterator.hasNext()) {
					Principal principal = (Principal) iterator.next();
					if (JmxLoginModule.READ_ACCESS.equals(principal)) {
						allowed = true;
						break;
					}
					else if (JmxLoginModule.READ_AND_WRITE_ACCESS.equals(principal)) {
						allowed = true;
						break;
					}
					else if (JmxLoginModule.FULL_ACCESS.equals(principal)) {
						allowed = true;
						break;
					}
				}
			}
		}
		catch (RuntimeException e) {
			// A runtime failure while reading the Subject or its principals is logged, and the
			// call is then denied because allowed is still false.
			s_log.error("Error while verifying read access", e);
		}

		if (allowed) {
			return;
		}

		// Denials are logged only at trace level before the SecurityException goes back to the JMX
		// client.
		s_log.trace("Denying read access");
		throw new SecurityException("Access denied");
	}

	/**
	 * Write access drops READ_ACCESS from the accepted set, so a Subject holding only READ_ACCESS
	 * fails here.
	 */
	private void verifyWriteAccess() throws SecurityException {
		if (!m_authorizationEnabled) {
			return;
		}

		boolean allowed = false;
		try {
			Subject subject = getSubject();
			if (subject == null) {
				allowed = true;
			}
			else {
				Iterator<?> iterator = subject.getPrincipals().iterator();
				while (iterator.hasNext()) {
					Principal principal = (Principal) iterator.next();
					// Either of the two stronger principals grants write access.
					if (JmxLoginModule.READ_AND_WRITE_ACCESS.equals(principal)) {
						allowed = true;
						break;
					}
					else if (JmxLoginModule.FULL_ACCESS.equals(principal)) {
						allowed = true;
						break;
					}
				}
			}
		}
		catch (RuntimeException e) {
			// As with read access, an error during the check leads to denial.
			s_log.error("Error while verifying write access", e);
		}

		if (allowed) {
			return;
		}

		s_log.trace("Denying write access");
		throw new SecurityException("Access denied");
	}

	/**
	 * Full access accepts FULL_ACCESS alone, which makes it the strictest of the three checks.
	 */
	private void verifyFullAccess() throws SecurityException {
		if (!m_authorizationEnabled) {
			return;
		}

		boolean allowed = false;
		try {
			Subject subject = getSubject();
			if (subject == null) {
				allowed = true;
			}
			else {
				Iterator<?> iterator = subject.getPrincipals().iterator();
				while (iterator.hasNext()) {
					Principal principal = (Principal) iterator.next();
					if (JmxLoginModule.FULL_ACCESS.equals(principal)) {
						allowed = true;
						break;
					}
				}
			}
		}
		catch (RuntimeException e) {
			// An error here also leaves allowed false, so the call is refused.
			s_log.error("Error while verifying full access", e);
		}

		if (allowed) {
			return;
		}

		// Reached when the Subject lacks FULL_ACCESS or the check failed.
		s_log.trace("Denying full access");
		throw new SecurityException("Access denied");
	}
}
