/*
 * Relays log events to JMX notification listeners through a two-stage asynchronous pipeline. log
 * hands each event to a small pool of logger threads, which put it into a bounded event queue. A
 * single notifier thread takes events in order and broadcasts each one as a Notification whose
 * type is the level, with a CompositeData holding date, message and level. startEmitting must be
 * called before log. The listener methods delegate to the inner emitter, logging any runtime
 * exception and rethrowing it.
 */
package com.tortenex.server.monitoring;

import com.tortenex.logging.LogManager;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.logging.log4j.Logger;

@MBean(shouldAddNameKey = true)
public class LoggerMXBeanImpl extends AbstractMBean implements LoggerMXBean, NotificationEmitter {

	private static Logger s_log = LogManager.getLogger(LoggerMXBeanImpl.class.getName());

	private final LogNotificationEmitter m_notificationEmitter;
	private final String m_logAppenderName;

	private final String m_beanDescription;

	private final String m_logDescription;

	/**
	 * A null logDescription falls back to a generic notification description and leaves the bean
	 * description without its log description suffix.
	 */
	public LoggerMXBeanImpl(final String logAppenderName, final String logDescription) {
		super(LoggerMXBean.class);

		m_notificationEmitter = new LogNotificationEmitter(this);
		m_logAppenderName = logAppenderName;

		final String beanDescription = "Emits log events as notifications.";
		if (logDescription == null) {
			m_beanDescription = beanDescription;
			m_logDescription = "Log events";
		} else {
			m_beanDescription = beanDescription + " Log description: " + logDescription;
			m_logDescription = logDescription;
		}
	}

	@Override
	public String getLogAppenderName() {
		return m_logAppenderName;
	}

	/**
	 * Each listener method logs a runtime exception before rethrowing it unchanged to the JMX
	 * caller.
	 */
	@Override
	public void addNotificationListener(final NotificationListener listeners, final NotificationFilter filter, final Object handback) {
		try {
			m_notificationEmitter.addNotificationListener(listeners, filter, handback);
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw e;
		}
	}

	@Override
	public void removeNotificationListener(final NotificationListener listener) throws ListenerNotFoundException {
		try {
			m_notificationEmitter.removeNotificationListener(listener);
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw e;
		}
	}

	@Override
	public void removeNotificationListener(final NotificationListener listener, final NotificationFilter filter, final Object handback)
			throws ListenerNotFoundException {
		try {
			m_notificationEmitter.removeNotificationListener(listener, filter, handback);
		} catch (RuntimeException e) {
			s_log.error("A runtime exception occurred.", e);
			throw e;
		}
	}

	@Override
	protected String getDescription(final MBeanInfo info) {
		return m_beanDescription;
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Lists six level names as the notification types; the notifier uses whatever level string
		// log received as each notification's type.
		return new MBeanNotificationInfo[] { new MBeanNotificationInfo(new String[] { "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", }, Notification.class.getName(),
				m_logDescription) };
	}

	protected void startEmittingNotifications() {
		m_notificationEmitter.startEmitting();
	}

	protected void stopEmittingNotifications() {
		m_notificationEmitter.stopEmitting();
	}

	protected void log(final String message, long timestamp, final String level) {
		m_notificationEmitter.log(message, timestamp, level);
	}

	private static final class LogNotificationEmitter extends NotificationBroadcasterSupport {

		/**
		 * Capacity of the event queue; when it is full, put blocks the logger threads instead of
		 * the thread that called log.
		 */
		private static final int MAX_QUEUE_SIZE = 1000;

		private final LinkedBlockingQueue<LoggingEvent> m_queue;
		private final AtomicLong m_sequenceNumber;
		private final Object m_source;

		/**
		 * Guarded by the emitter's monitor; startEmitting and stopEmitting each refuse to run
		 * twice in a row.
		 */
		private boolean m_running;

		private ExecutorService m_loggers;
		private ExecutorService m_notifier;

		LogNotificationEmitter(final Object source) {
			m_queue = new LinkedBlockingQueue<LoggingEvent>(MAX_QUEUE_SIZE);
			m_sequenceNumber = new AtomicLong();
			m_source = source;

			m_running = false;
		}

		// Starting/Stopping the notifier

		public synchronized void startEmitting() {
			if (isRunning()) {
				throw new IllegalStateException("The notifier is already running.");
			}

			// With no core threads, the pool starts one thread for queued tasks and adds more
			// threads, up to 5, only once the 100-slot task queue is full; beyond that,
			// DiscardPolicy silently drops new log tasks. For example, with 1000 events waiting, 5
			// threads blocked in put and 100 tasks queued, the next log call is lost without
			// error.
			final int corePoolSize = 0;
			final int maximumPoolSize = 5;
			final long keepAliveTime = 60;
			final int taskQueueCapacity = 100;
			m_loggers = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(taskQueueCapacity, true),
					new ThreadPoolExecutor.DiscardPolicy());

			m_notifier = Executors.newSingleThreadExecutor();
			m_notifier.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Runs until interrupted; the sequence number starts at 0 and keeps
						// counting across stop and restart, because the counter belongs to the
						// emitter.
						while (true) {
							final LoggingEvent event = m_queue.take();
							final Notification notification = new Notification(event.getLevel(), m_source, m_sequenceNumber.getAndIncrement(), event.getTimestamp(), event.getMessage());
							notification.setUserData(event.getUserData());
							sendNotification(notification);
						}
					} catch (InterruptedException e) {
						// An interrupt from shutdownNow ends the loop; events still waiting in
						// m_queue stay there and are delivered after the next startEmitting.
						Thread.currentThread().interrupt();
					}
				}
			});

			m_running = true;
		}

		public synchronized void stopEmitting() {
			if (!isRunning()) {
				throw new IllegalStateException("The notifier is not running.");
			}

			// shutdownNow interrupts the threads of both pools, and a later startEmitting builds
			// new executors.
			m_loggers.shutdownNow();
			m_notifier.shutdownNow();

			m_running = false;
		}

		// Logging

		synchronized void log(final String message, long timestamp, final String level) {
			// log requires an earlier startEmitting, because m_loggers is created there; after
			// stopEmitting the shut-down pool rejects the task and DiscardPolicy drops it, so
			// events logged while stopped are lost.
			m_loggers.execute(new Runnable() {
				@Override
				public void run() {
					try {
						m_queue.put(new LoggingEvent(message, timestamp, level));
					} catch (InterruptedException e) {
						s_log.debug("Unable to add log event to the JMX notification queue, thread interrupted.", e);
						Thread.currentThread().interrupt();
					}
				}
			});
		}

		// Helpers

		private synchronized boolean isRunning() {
			return m_running;
		}

	}

	/**
	 * Immutable record of one log call, queued between the logger threads and the notifier.
	 */
	private static class LoggingEvent {

		private final String m_message;
		private final long m_timestamp;
		private final String m_level;

		LoggingEvent(final String message, long timestamp, final String level) {
			m_message = message;
			m_timestamp = timestamp;
			m_level = level;
		}

		public String getMessage() {
			return m_message;
		}

		public long getTimestamp() {
			return m_timestamp;
		}

		public String getLevel() {
			return m_level;
		}

		/**
		 * Builds the open type on every call; if it cannot be built, the notification is sent with
		 * null user data.
		 */
		public CompositeData getUserData() {
			try {
				final String typeName = "LogEvent";
				final String description = "A log event";
				final String[] itemNames = { "date", "message", "level" };
				final String[] itemDescriptions = { "The date", "The message", "The level" };
				final OpenType<?>[] itemTypes = { SimpleType.DATE, SimpleType.STRING, SimpleType.STRING };

				final HashMap<String, Object> items = new HashMap<String, Object>();
				items.put("date", new Date(m_timestamp));
				items.put("message", m_message);
				items.put("level", m_level);

				final CompositeType compositeType = new CompositeType(typeName, description, itemNames, itemDescriptions, itemTypes);
				return new CompositeDataSupport(compositeType, items);
			} catch (OpenDataException e) {
				s_log.debug("Unable to create a new CompositeData instance", e);
				return null;
			}
		}

	}

}
