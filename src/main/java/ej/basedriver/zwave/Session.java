/*
 * Tracks the steps an exchange waits for: each single session is its own only step, and each
 * combined one groups steps. Before a frame goes out, open marks every step open and not failed.
 * close or error then ends single steps, and await blocks until all are closed, one fails, or time
 * runs out. All of it is guarded by one shared lock.
 */
package ej.basedriver.zwave;

public class Session {

	public static final Session RESPONSE = new Session();
	public static final Session CALLBACK = new Session();
	public static final Session LEARN_READY = new Session();
	public static final Session NODE_FOUND = new Session();
	public static final Session ADD_NODE = new Session();
	public static final Session REMOVE_NODE = new Session();

	/**
	 * With no steps, await finds everything closed at once and returns true, so a frame with this
	 * session completes as soon as it is acknowledged.
	 */
	public static final Session NONE = new Session(new Session[0]);
	public static final Session RESPONSE_CALLBACK = new Session(RESPONSE, CALLBACK);
	public static final Session INCLUSION = new Session(LEARN_READY, NODE_FOUND, ADD_NODE);
	public static final Session EXCLUSION = new Session(LEARN_READY, NODE_FOUND, REMOVE_NODE);

	/**
	 * Shared by every session, so a close or error anywhere wakes all waiters, and each await
	 * rechecks only its own steps.
	 */
	private static final Object LOCK = new Object();

	private final Session[] steps;
	private boolean open;
	private boolean failed;

	private Session() {
		this.steps = new Session[] { this };
	}

	private Session(Session... steps) {
		this.steps = steps;
	}

	public void close() {
		synchronized (LOCK) {
			open = false;
			LOCK.notifyAll();
		}
	}

	/**
	 * Counts only while open: a step already closed cannot be failed, and a later close leaves
	 * failed set.
	 */
	public void error() {
		synchronized (LOCK) {
			if (open) {
				open = false;
				failed = true;
				LOCK.notifyAll();
			}
		}
	}

	void open() {
		synchronized (LOCK) {
			for (Session step : steps) {
				step.open = true;
				step.failed = false;
			}
		}
	}

	// true once every step is closed; false when one fails or the time-out runs out
	boolean await(long timeout) throws InterruptedException {
		// Failure is checked before closure. The left <= 0 test comes before wait, so wait never
		// gets 0, which would block with no limit. Example: RESPONSE_CALLBACK with RESPONSE closed
		// and CALLBACK open waits; once CALLBACK closes, it returns true.
		long end = System.currentTimeMillis() + timeout;
		synchronized (LOCK) {
			while (true) {
				boolean closed = true;
				for (Session step : steps) {
					if (step.failed) {
						return false;
					}
					closed &= !step.open;
				}
				long left = end - System.currentTimeMillis();
				if (closed || left <= 0) {
					return closed;
				}
				LOCK.wait(left);
			}
		}
	}
}
