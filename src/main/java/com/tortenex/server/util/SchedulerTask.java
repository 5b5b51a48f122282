package com.tortenex.server.util;

import java.util.Date;

/**
 * A task that can be scheduled for a recurrent evaluation.
 */
public class SchedulerTask {
	/**
	 * This lock is shared with Scheduler.reschedule to order cancel against the check made before
	 * rescheduling.
	 */
	Object lock = new Object();
	private Runnable m_runnable;
	private TimerIterator m_iterator;
	private Scheduler.SchedulerTimerTask m_timerTask;
	private boolean m_cancelled;
	
	SchedulerTask(Runnable runnable, TimerIterator iterator) {
		m_runnable = runnable;
		m_iterator = iterator;
		m_timerTask = null;
		m_cancelled = false;
	}
	
	Scheduler.SchedulerTimerTask createTimerTask(Scheduler scheduler) {
		// Replaced on every reschedule, so cancel always targets the most recent timer task.
		m_timerTask = new Scheduler.SchedulerTimerTask(scheduler, this);
		return m_timerTask;
	}

	Date nextDate() {
		return m_iterator.nextDate();
	}

	void run() {
		if(m_timerTask == null) {
			throw new IllegalStateException("The task is not scheduled");
		}
		m_runnable.run();
	}
	
	/**
	 * This will cancel this task, unless it is currently being run.
	 * Note that if it is currently being run, then this has the effect of
	 * preventing the task from running again (if it is a recurring task).
	 * @return <tt>true</tt> if this task had not been previously cancelled and was successfully cancelled before it was (re-)executed.
	 */
	public boolean cancel() {
		if(m_timerTask == null) {
			throw new IllegalStateException("The task is not scheduled");
		}
		System.out.println("Cancelling: " + m_runnable);
		synchronized(lock) {
			// The flag is set under the lock before the timer task is cancelled. A reschedule
			// racing with this call therefore sees it.
			m_cancelled = true;
			return m_timerTask.cancel();
		}
	}

	public boolean isCancelled() {
		if(m_timerTask == null) {
			throw new IllegalStateException("The task is not scheduled");
		}
		synchronized(lock) {
			return m_cancelled;
		}
	}
}
