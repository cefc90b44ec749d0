package com.sap.b1i.bizprocessor;

import java.io.IOException;
import java.util.Date;

/**
 * This class encapsulates cancellation functionality that can be queried
 * during a complex thread running process.
 * 
 * Once a thread got marked as to be cancelled, it may stay alive for some
 * "grace period" before it should really stop. This class supports setting
 * grace periods and signalling cancellation with or without grace, both
 * for a single instance and for all busy instances at once.
 */
class Canceller extends com.sap.b1i.utilities.Canceller {
	
	// the following variables are used to cope with cancelAll;
	// all variables need to be static, as we are talking about
	// all instances running in a process
	private static long shouldCancelAllAt = 0;
	/**
	 * Number of instances currently busy. shouldCancelAllAt 0 means no cancel-all is pending; it
	 * resets whenever the count reaches 0.
	 */
	private static int busyCount = 0;
	private static Object locker = new Object();
	/**
	 * Volatile so setGracePeriod and cancel see the value without taking locker.
	 */
	private static volatile int glbGracePeriod = 30; // in seconds

	/**
	 * Negative periods become 0; the previous period is returned.
	 */
	static int setGracePeriod(int newPeriod) {
		if (newPeriod<0) { newPeriod = 0; }
		int ret = Canceller.glbGracePeriod;
		Canceller.glbGracePeriod = newPeriod;
		return ret;
	}

	// provide hooks to permit BizProcessor to support
	// grace periods, but only do this the very first
	// time...
	public synchronized void setBusy() { 
		// Only the idle-to-busy change is counted, so repeated setBusy calls do not raise
		// busyCount twice.
		if (super.isBusy() == false) {
			super.setBusy();
			synchronized (Canceller.locker) {
				// The first instance to become busy clears any old cancel-all deadline.
				if (Canceller.busyCount==0) { Canceller.shouldCancelAllAt = 0; }
				Canceller.busyCount++; 
				// Wakes cancelAll and wait4NextGoingIdle, which both wait on locker.
				Canceller.locker.notifyAll();
			}
		}
	}

	// the same is true for "setIdle"
	public synchronized void setIdle() { 
		if (super.isBusy()) {
			super.setIdle(); 
			synchronized (Canceller.locker) {
				Canceller.busyCount--;
				if (Canceller.busyCount==0) { Canceller.shouldCancelAllAt = 0; }
				Canceller.locker.notifyAll();
			}
		}
	}
	
	// a more-complicated "shouldCancel"...
	public synchronized boolean shouldCancel() {
		boolean ret = super.shouldCancel();
		if (ret) { return ret; }
		// --> go on to examine the need of real cancellation...
		// --> of course this is only the case, if this has had been requested...
		Date now = new Date();
		long nowT = now.getTime();
		synchronized (Canceller.locker) {
			// Cancel-all applies only once its deadline is reached. A cancelAll at time t with 30
			// seconds of grace yields true from t+30000 ms.
			if (Canceller.shouldCancelAllAt!=0 && nowT>=Canceller.shouldCancelAllAt) {
				return true;
			}
		}
		return false;
	}
	
	// the rest of the hooks for grace period use are fairly
	// simple and straightforward...
	public boolean cancel(boolean synchronous) { return cancel(synchronous, -1); }
	public synchronized boolean cancel(boolean synchronous, int gracePeriod) {
		// A negative period, as passed by cancel(boolean), means the global grace period.
		if (gracePeriod<0) { gracePeriod = Canceller.glbGracePeriod; }
		return super.cancel(synchronous, gracePeriod);
	}

	static boolean cancelAll(boolean synchronous) { return cancelAll(synchronous, -1); }
	static boolean cancelAll(boolean synchronous, int gracePeriod) {
		synchronized (Canceller.locker) {
			// With nothing busy no deadline is set and false is returned.
			if (Canceller.busyCount==0) { return false; }
			if (gracePeriod<0) { gracePeriod = Canceller.glbGracePeriod; }
			Date now = new Date();
			long nowT = now.getTime();
			Canceller.shouldCancelAllAt = nowT+(gracePeriod*1000);
			if (synchronous == false) { return true; }
			// if we now have to sync. with the actual end of cancellation, do
			// it, if the grace period is not 0 at first, allowing to wake-up
			// at the end of the grace period...
			if (gracePeriod>0) {
				while (nowT<Canceller.shouldCancelAllAt) {
					long deltaT = Canceller.shouldCancelAllAt-nowT;
					// Interrupts are ignored; the loop just checks again.
					try { Canceller.locker.wait(deltaT); } catch (InterruptedException ex) { }
					if (Canceller.busyCount == 0) {
						return false;
					}
					now = new Date();
					nowT = now.getTime();
				}
			}
			// --> that's it...
			while (Canceller.busyCount>0) {
				try { Canceller.locker.wait(); } catch (InterruptedException ex) { } 
			}
		}
		return true;
	}

	// Internal auxiliary function, that waits (timeout in ms, 0 meaning no timeout,
	// or until notified otherwise) till a running thread goes idle.
	// return-codes: 0: no busy thread, 1: timeout, 2: thread going idle
	static int wait4NextGoingIdle(long timeout) {
		// A negative timeout is treated as 0, meaning wait without a limit.
		if (timeout<0l) { timeout = 0; }
		long to = 0;
		long deltaT = timeout; 
		if (timeout>0l) { 
			Date now = new Date(); 
			to = now.getTime()+timeout; 
		}
		synchronized (Canceller.locker) {
			if (Canceller.busyCount==0) { return 0; }
			int oldBusyCount = Canceller.busyCount;
			while (Canceller.busyCount>0) { 
				try { Canceller.locker.wait(deltaT); } catch (InterruptedException ex) { }
				// Returns 2 as soon as the count is lower than the level seen before this wait.
				if (oldBusyCount>Canceller.busyCount) { return 2; }
				if (to!=0) {
					Date now = new Date();
					long currT = now.getTime();
					if (currT>=to) { return 1; }
					deltaT = to-currT;
					continue;
				}
				// Without a timeout, a rise in the count becomes the new baseline, so only a later
				// drop returns.
				oldBusyCount = Canceller.busyCount;
			}
			return 2;
		}
	}

	/**
	 * Test runner; its canceller is marked busy in the constructor, so busyCount includes it
	 * before the thread starts.
	 */
	private static class TestRunner extends Thread implements Runnable {
		private String text;
		private Canceller canceller = new Canceller();
		
		private TestRunner(String text) {
			this.text = text;
			this.canceller.setBusy();	
		}
		public void run() {
			int i = 0;
			while (i<100000) {
				System.out.println(text+" "+i);
				i++;
				if ((i%100)==0) {
					if (canceller.shouldCancel()) {
						System.out.println("I SHOULD CANCEL: "+text);
						for (int j=0; j<100; j++) {
							System.out.println("CANCEL SOON: "+text+" "+j);
						}
						break;
					}
				}
			}
			this.canceller.setIdle();
		}
	}
	
	public static void main_(String[] args) throws IOException {
		TestRunner r1 = new TestRunner("Guy #1");
		TestRunner r2 = new TestRunner("Guy #2");
		TestRunner r3 = new TestRunner("Guy #3");
		System.out.println("To cancel, pls. enter 'c'");
		r1.start();
		r2.start();
		r3.start();
		int c = 0;
		do { 
			c = System.in.read(); 
		} while (c!='c');
		System.out.println("Now wait for cancellation, grant 5secs grace-period...");
		boolean ret = cancelAll(false, 5);
		System.out.println("Cancellation requested: "+ret);
		int i = 0;
		// Repeats until no busy instance remains, printing one line per instance going idle.
		while (Canceller.wait4NextGoingIdle(0l)!=0) { System.out.println("Next guy going idle..."+(++i)); }
		System.out.println("!!! DONE !!!");
	}
	
}
