/*
 * Thin wrapper around one ReentrantLock and a single Condition from it; the msg arguments are
 * ignored. await and signal must be called while holding the lock, as Condition requires.
 */
package unnamed;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ConditionLock {
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();
	private static final String TAG = ConditionLock.class.getSimpleName();

	public void lock(String msg) {
		lock.lock();
	}
	
	public void unlock(String msg) {
		lock.unlock();
	}
	
	public boolean isLocked(String msg) {
		return lock.isLocked();
	}
	
	public void await(String msg) throws InterruptedException {
		condition.await();
	}
	
	public void signal(String msg) {
		condition.signal();
	}
}
