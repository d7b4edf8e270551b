/*
 * Runs a ZwaveController against a ZwaveStick through its streams: start-up and registration,
 * inclusion of a joining device, a SendData command, exclusion of node 2 and a soft reset. It
 * prints one line per result, which the test reads. Each step queues a frame with sendFrame and
 * then blocks on a Waiter. The Waiter's queue gets one result when the controller ends that
 * frame's exchange, so the steps run strictly one after another. The listener and the Waiter are
 * called from the controller's threads, while main only waits on them.
 */
package example;

import ej.basedriver.RegistrationListener;
import ej.basedriver.zwave.ZwaveController;
import ej.basedriver.zwave.ZwaveNode;
import ej.basedriver.zwave.frame.AddNodeToNetwork;
import ej.basedriver.zwave.frame.RemoveNodeToNetwork;
import ej.basedriver.zwave.frame.RequestFrame;
import ej.basedriver.zwave.frame.SendData;
import ej.basedriver.zwave.frame.SendDataListener;
import ej.basedriver.zwave.frame.SoftReset;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import stick.ZwaveStick;

/** Runs everything the driver does on the stand-in stick of stubs/. */
public class Example {

	public static void main(String[] args) throws Exception {
		ZwaveStick stick = new ZwaveStick(0xC0DE1234, 1);
		stick.addNode(2, 0xd3, 0x1c, 0x04, 0x10, 0x01);
		stick.addNode(12, 0x53, 0x9c, 0x04, 0x21, 0x01);
		// Released once per onRegister call. acquire(3) below waits for the controller and nodes 2
		// and 12; the stick's own node 1 is not registered as a node, as the test checks.
		final Semaphore registered = new Semaphore(0);
		RegistrationListener printer = new RegistrationListener() {
			@Override
			public <T> void onRegister(Class<T> type, T object) {
				if (object instanceof ZwaveNode) {
					ZwaveNode node = (ZwaveNode) object;
					System.out.println("node " + node.getNodeUid() + ": capability " + hex(node.getCapability())
							+ ", security " + hex(node.getSecurity()) + ", device classes "
							+ hex(node.getBasic(), node.getGeneric(), node.getSpecific()));
				} else {
					ZwaveController controller = (ZwaveController) object;
					System.out.println("controller: home ID " + Integer.toHexString(controller.getHomeId())
							+ ", node ID " + controller.getId());
				}
				registered.release();
			}
		};
		ZwaveController controller = new ZwaveController(stick.getInputStream(), stick.getOutputStream(), printer);
		controller.start();
		registered.acquire(3);

		// One Waiter serves inclusion, exclusion and the soft reset. It has no node, and each
		// await takes exactly one result, so every sendFrame that uses it is paired with one
		// await.
		final Waiter waiter = new Waiter(null);
		controller.sendFrame(AddNodeToNetwork.inclusionStart(waiter));
		// The stick's join returns 0 unless its inclusion mode is on, so main polls until the
		// controller reports state 1 before making the device join.
		awaitState(controller, 1);
		// The stick gives the device the lowest free node ID, 3 here, since 1, 2 and 12 are taken;
		// the values after the three device classes are its command classes.
		byte id = stick.join(0xd3, 0x9c, 0x04, 0x07, 0x01, 0x85, 0x84);
		System.out.println("inclusion of node " + id + ": " + waiter.await());
		controller.sendFrame(AddNodeToNetwork.inclusionStop(waiter));
		waiter.await();

		Waiter command = new Waiter(controller.getNode(id));
		// With the three-argument constructor, addParameter throws IndexOutOfBoundsException, as
		// the test checks. Here the trailing 1 goes with the one parameter 0xff added next.
		SendData data = new SendData(command, (byte) 0x20, (byte) 0x01, 1);
		data.addParameter((byte) 0xff);
		controller.sendFrame(data);
		System.out.println("command: " + command.await() + " for class " + hex(command.callbackClass));
		// Each entry is one stored SendData payload: command class, command, then parameters, e.g.
		// 20 01 ff for the command above.
		for (byte[] delivered : stick.delivered(id)) {
			System.out.println("delivered to node " + id + ": " + hex(delivered));
		}

		controller.sendFrame(RemoveNodeToNetwork.exclusionStart(waiter));
		awaitState(controller, 2);
		stick.leave(2);
		System.out.println("exclusion of node 2: " + waiter.await() + ", getNode(2): " + controller.getNode((byte) 2));
		controller.sendFrame(RemoveNodeToNetwork.exclusionStop(waiter));
		waiter.await();

		RequestFrame softReset = new SoftReset() {
			{
				// The instance initializer sets the inherited listener field, so this frame's end
				// reaches the shared waiter.
				listener = waiter;
			}
		};
		controller.sendFrame(softReset);
		System.out.println("soft reset: " + waiter.await() + ", retransmissions: " + softReset.getNumberRetransmission());
		stick.close();
	}

	/**
	 * Polls every 10 ms with no time-out, so it returns only once the controller reaches the given
	 * state.
	 */
	private static void awaitState(ZwaveController controller, int state) throws InterruptedException {
		while (controller.getState() != state) {
			Thread.sleep(10);
		}
	}

	/**
	 * Formatter adds 256 to a negative Byte, so (byte) 0xd3 prints d3, not ffffffd3. Needs at
	 * least one byte: with none, substring(1) on the empty builder throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String hex(byte... bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format(" %02x", b));
		}
		return builder.substring(1);
	}

	/** The end of each exchange of the frames it listens to: "complete", or the error. */
	public static class Waiter implements SendDataListener {

		private final ZwaveNode node;
		/**
		 * Unbounded, so notifyComplete and notifyError never block the controller's writer thread.
		 */
		private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
		/**
		 * Written on a controller thread and read by main after await, hence volatile.
		 */
		private volatile byte callbackClass;

		public Waiter(ZwaveNode node) {
			this.node = node;
		}

		public String await() throws InterruptedException {
			// Waits up to 70 s, longer than the controller's 60 s session time-out, so a stuck
			// exchange shows up as COMPLETE_ERROR; null comes back only if no result arrives at
			// all.
			return results.poll(70, TimeUnit.SECONDS);
		}

		@Override
		public ZwaveNode getNode() {
			return node;
		}

		@Override
		public void callbackComplete(byte[] bytes, int index) {
			// Keeps the byte at index; in the example run this is the command class, printed as
			// 20.
			callbackClass = bytes[index];
		}

		@Override
		public void notifyComplete() {
			results.add("complete");
		}

		@Override
		public void notifyError(RequestFrameError error) {
			results.add(error.toString());
		}
	}
}
