package com.tortenex.server.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class provides a scheduling facility for one specific schedule type:
 * {@link Schedule}.
 */
public class Scheduler {
	private Timer m_timer;

	/**
	 * Default constructor. Instantiates an instance.
	 * The underlying {@link java.util.Timer Timer} thread will be daemonic.
	 */
	public Scheduler() {
		this(true);
	}

	/**
	 * Instantiate an instance using the given daemon status for the underlying thread.
	 * @param isDaemon If <tt>true</tt> the underlying {@link java.util.Timer Timer} thread will be daemonic, otherwise it will not.
	 */
	public Scheduler(boolean isDaemon) {
		m_timer = new Timer(isDaemon);
	}

	/**
	 * Terminate this scheduler, discarding all currently scheduled tasks.
	 * Does not interfere with a currently executing task (if it exists).
	 * Once a scheduler has been terminated, its execution thread terminates gracefully,
	 * and no more tasks may be scheduled on it.
	 */
	public void cancel() {
		if(m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	/**
	 * Schedule a task.
	 * @param schedule The schedule to use.
	 * @param runnable The Runnable to schedule.
	 * @return A single task.
	 */
	public SchedulerTask schedule(Schedule schedule, Runnable runnable) {
		if(m_timer == null) {
			throw new IllegalStateException("The Scheduler thread is terminated");
		}
		SchedulerTask task = new SchedulerTask(runnable, schedule.createIterator());
		// The first run is at the iterator's first date. Later dates are taken by reschedule after
		// each run.
		m_timer.schedule(task.createTimerTask(this), task.nextDate());
		return task;
	}

	//
	// Internal
	//
	
	void reschedule(SchedulerTask task) {
		// A null timer means this Scheduler was cancelled, so the task chain ends.
		if(m_timer == null) {
			return;
		}

		// Holding the task lock here pairs with SchedulerTask.cancel. A task cancelled during its
		// run sees the flag here and is not scheduled again.
		synchronized(task.lock) {
			if(!task.isCancelled()) {
				// A fresh TimerTask is needed each time, because a TimerTask can be scheduled only
				// once.
				m_timer.schedule(task.createTimerTask(this), task.nextDate());
			}
		}
	}

	static class SchedulerTimerTask
	extends TimerTask {
		Scheduler m_scheduler;
		SchedulerTask m_task;

		SchedulerTimerTask(Scheduler scheduler, SchedulerTask task) {
			m_scheduler = scheduler;
			m_task = task;
		}
		
		@Override
		public void run() {
			m_task.run();
			// Rescheduling happens only after the runnable returns normally. A RuntimeException
			// skips it and, as with any java.util.Timer task, ends the timer thread.
			m_scheduler.reschedule(m_task);
		}
	}

}
