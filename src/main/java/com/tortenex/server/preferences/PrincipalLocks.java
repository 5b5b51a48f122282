/*
 * Serializes work per principal, using one Lock per principal kept in a shared map. Acquire and
 * release each check the lock out under this object's monitor, use it outside the monitor, and
 * check it back in. An entry is dropped only when nobody references it and it is not held.
 */
package com.tortenex.server.preferences;

import com.tortenex.server.userdir.TortenexPrincipal;

import java.util.HashMap;

public class PrincipalLocks {
	// One reference-counted lock per principal; removed once unreferenced and unlocked
	private HashMap<TortenexPrincipal, Lock> m_locks = 
		new HashMap<TortenexPrincipal, Lock>();

	public void acquirePrincipalLock(TortenexPrincipal principal) throws InterruptedException {
    	Lock lock = checkOutLock(principal);
    	try {
    		lock.acquire();
    	} finally {
    		checkInLock(principal, lock);
    	}
	}

	public void releasePrincipalLock(TortenexPrincipal principal) {
    	// A held lock is never removed, so this gets the same instance that acquire locked.
    	Lock lock = checkOutLock(principal);
    	lock.release();
    	checkInLock(principal, lock);
	}

	private synchronized Lock checkOutLock(TortenexPrincipal principal) {
		Lock lock = m_locks.get(principal);
		if (lock == null) {
			lock = new Lock();
			m_locks.put(principal, lock);
		}
		lock.incrementReferenceCounter();
		return lock;
	}

	private synchronized void checkInLock(TortenexPrincipal principal, Lock lock) {
		lock.decrementReferenceCounter();
		if (!lock.isReferenced() && !lock.isLocked())
		{
			m_locks.remove(principal);
		}
	}	
}
