/*
 * Base worker loop: each pass runs threadFunction, waits on the thread's own monitor while
 * getWaitCondition holds until wakeup notifies it, then sleeps getThreadSleepTime milliseconds.
 * stopThread sets the flag and interrupts, and an InterruptedException ends the loop.
 */
package dravemex.maps.library;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InterruptableAndWaitableThread extends Thread {

	protected AtomicBoolean isStopRequested= new AtomicBoolean();

	public void stopThread() {
		synchronized(this) {
			isStopRequested.set(true);
			interrupt();
		}
	}
	
	public void wakeup() {
		synchronized(this) {
			notify();
		}
	}

	@Override
	public void run() {
		while (!isStopRequested.get()) {
			try {
				threadFunction();

				synchronized(this) {
					if (getWaitCondition() && !isStopRequested.get()) {
						wait();
					}
				}

				Thread.sleep(getThreadSleepTime());
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	protected abstract void threadFunction() throws InterruptedException;

	protected abstract boolean getWaitCondition();

	protected abstract long getThreadSleepTime();
}
