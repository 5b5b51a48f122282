package com.tortenex.server.util;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.lifecycle.PrimusStatusChangedEvent;
import com.tortenex.server.lifecycle.PrimusStatusChangedEventListener;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Schedules a certain process to run using a series of
 * schedules (cron-like strings). Another possibility is
 * to run a process at some fixed rate. The scheduler will only attempt to execute the
 * scheduled processes if the server it runs on is the primus server.
 * <p/>
 * This class can be re-used for other purposes where a
 * global server job must to be run on the primus server.
 */
public class PrimusScheduler
implements PrimusStatusChangedEventListener {
	private static final Logger s_log = LogManager.getLogger(PrimusScheduler.class.getName());

	/**
	 * Exactly one mode is configured. A non-null schedule list selects the cron scheduler,
	 * otherwise the fixed-delay executor. -1 and null mark the unused mode.
	 */
	private final List<Pair<Runnable, Schedule>> m_schedulesAndCallbacks;
	private final int m_fixedDelayMinutes;
	private final List<Runnable> m_callbacks;

	private Scheduler m_scheduler;
	private ScheduledThreadPoolExecutor m_executor;

	/**
	 * Constructor that sets up the specified schedules
	 * and callbacks and starts the scheduler if and only if the server
	 * is running the primus role.
	 *
	 * @param schedulesAndCallbacks Pairs of (callback, schedule).
	 */
	public PrimusScheduler(ILifecycleManager lifecycleManager, List<Pair<Runnable, Schedule>> schedulesAndCallbacks) {
		s_log.debug("Setting up a PrimusScheduler with #" + schedulesAndCallbacks.size() + " cron schedules");
		m_schedulesAndCallbacks = schedulesAndCallbacks;
		m_fixedDelayMinutes = -1;
		m_callbacks = null;

		// Setting up listener for primus status changes
		lifecycleManager.addListener(this);

		// Start the primus scheduler if we were elected to be the primus server
		if (lifecycleManager.isPrimusServer()) {
			start();
		}
	}

	/**
	 * Constructor that sets up the specified scheduled
	 * callbacks with a fixed delay and starts the scheduler if and only if the server
	 * is running the primus role.
	 */
	public PrimusScheduler(ILifecycleManager lifecycleManager, int fixedDelayMinutes, List<Runnable> callbacks) {
		s_log.debug("Setting up a PrimusScheduler with fixed delay schedules");
		m_fixedDelayMinutes = fixedDelayMinutes;
		m_callbacks = callbacks;
		m_schedulesAndCallbacks = null;

		// Setting up listener for primus status changes
		lifecycleManager.addListener(this);

		// Start the primus scheduler if we were elected to be the primus server
		if (lifecycleManager.isPrimusServer()) {
			start();
		}
	}

	/**
	 * This callback is fired from the {@link ILifecycleManager} when the
	 * primus state is changed.
	 *
	 * @param event a {@link PrimusStatusChangedEvent} indicating the old and the new primus status
	 */
	@Override
	public void primusServerStatusChanged(PrimusStatusChangedEvent event) {
		// true starts and false stops. Both are no-ops when already in that state.
		if (event.getNewStatus()) {
			s_log.debug("The server's primus status has changed: starting the primus scheduler");
			start();
		} else {
			s_log.debug("The server's primus status has changed: stopping the primus scheduler");
			stop();
		}
	}


	//
	// Control... starting and stopping the scheduler
	//


	/**
	 * Schedule and start processing.
	 *
	 * @throws IllegalStateException The timer has been canceled, or is currently being run.
	 */
	public synchronized void start() {
		
		if (m_schedulesAndCallbacks != null) {
			startScheduler();
		} else {
			startExecutor();
		}
	}

	/**
	 * Stop all processing and unschedule all scheduled tasks.
	 */
	public synchronized void stop() {
		
		if (m_schedulesAndCallbacks != null) {
			stopScheduler();
		} else {
			stopExecutor();
		}
	}

	private void startScheduler() {
		// Not starting if we already have a scheduler
		if (m_scheduler != null) {
			s_log.debug("The internal scheduler is already started");
			return;
		}

		s_log.debug("Starting the internal scheduler");
		// The timer thread is a daemon and does not keep the JVM alive.
		m_scheduler = new Scheduler(true);

		// Schedule all the tasks in a loop
		for (Pair<Runnable, Schedule> pair : m_schedulesAndCallbacks) {
			Runnable callback = pair.getFirst();
			Schedule schedule = pair.getSecond();
			s_log.debug("Adding schedule: " + schedule);
			m_scheduler.schedule(schedule, callback);
		}
	}

	private synchronized void stopScheduler() {
		// Noop if the scheduler is already stopped.
		if (m_scheduler == null) {
			s_log.debug("The internal scheduler is already stopped");
			return;
		}

		s_log.debug("Stopping the internal scheduler");
		try {
			m_scheduler.cancel();
		} catch (RuntimeException e) {
			s_log.debug("Error stopping the internal scheduler", e);
		}
		// Cleared so the next start builds a new Scheduler. A cancelled one rejects further
		// schedules.
		m_scheduler = null;
	}

	private void startExecutor() {
		// Not starting if we already have an executor
		if (m_executor != null) {
			s_log.debug("The internal executor is already started");
			return;
		}

		final int nbrThreadsInPool = 1;
		s_log.debug("Starting the internal executor");
		m_executor = new ScheduledThreadPoolExecutor(nbrThreadsInPool);
		for (Runnable callback : m_callbacks) {
			// An initial delay of 0 runs every callback as soon as the scheduler starts. The delay
			// is measured from the end of one run to the start of the next, and it must be
			// positive or ScheduledThreadPoolExecutor throws IllegalArgumentException. With one
			// pool thread, callbacks never overlap.
			m_executor.scheduleWithFixedDelay(callback, 0,
					m_fixedDelayMinutes, TimeUnit.MINUTES);
		}
	}

	private void stopExecutor() {
		// Noop if the executor is already stopped.
		if (m_executor == null) {
			s_log.debug("The internal executor is already stopped");
			return;
		}

		s_log.debug("Stopping the internal executor");
		try {
			// shutdownNow interrupts a running callback and does not wait for it to finish.
			m_executor.shutdownNow();
		} catch (RuntimeException e) {
			s_log.debug("Error stopping the internal executor", e);
		}
		// A shut-down executor rejects new tasks, so the next start creates a fresh one.
		m_executor = null;
	}
}
