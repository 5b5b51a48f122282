package com.tortenex.server.preferences;

/**
 * Lock implementation.
 * The implementation is somewhat simplified to only cope with locks that typically would be kept for a short time.
 * 
 */
public class Lock {
    /**
     * State of the lock.
     */
    private boolean m_locked = false;

    /**
     * Reference counter. Int overflow should not be an issue. (Increment and decrement order of magnitude should be same as lock and unlock which is not causing a problem).
     */
    private int m_refCounter = 0;

    /**
     * Sets the lock.
     * 
     * @throws InterruptedException
     */
    public void acquire() throws InterruptedException {
        // Thread.interrupted() clears the flag, so an already interrupted thread fails here
        // without taking the monitor.
        if (Thread.interrupted())
            throw new InterruptedException();
        synchronized (this) {
            try {
                // The loop re-checks after every wakeup, because the wakeup may be spurious or
                // another thread may take the lock first.
                while (m_locked)
                    wait();
                m_locked = true;

            } catch (InterruptedException ie) {

                // After seeing our interrupt, someone else could still call
                // release() that would be lost.
                // To handle this, simply fake recursive next.release() call.
                // Note that we do not have to do this if we are implementing a
                // 'settable' semaphore with a boolean ('open' versus 'locked') state.
                notify();

                throw ie;
            }
        }
    }

    /**
     * Unlocks the lock.
     */
    public synchronized void release() {
        // Any thread may release, since no owner is recorded. notify wakes one waiter, which is
        // enough because only one thread can hold the lock.
        m_locked = false;
        notify();
    }

    /**
     * Returns true if the lock has been acquired.
     * @return Lock state
     */
    public synchronized boolean isLocked() {
        return m_locked;
    }

    /**
     * Increment the reference counter.
     */
    public synchronized void incrementReferenceCounter() {
        ++m_refCounter;
    }

    /**
     * Decrement the reference counter.
     */
    public synchronized void decrementReferenceCounter() {
        // The counter is independent of the locked state and never goes below zero; an unmatched
        // decrement throws.
        if (m_refCounter == 0) {
            throw new java.lang.IllegalStateException();
        }
        --m_refCounter;
    }

    /**
     * Returns true if the lock is referenced.
     * @return Lock reference count
     */
    public synchronized boolean isReferenced() {
        return m_refCounter > 0;
    }
}
