/*
 * Runs the serial link to a Z-Wave stick with two daemon threads: a writer that sends queued
 * RequestFrames one at a time and a reader that parses the stick's bytes. For each frame, the
 * writer opens its Session, records the frame as handler for its function ID, resends until an ACK
 * comes, then blocks until the session closes, fails or times out. It reports complete or an error
 * to the frame. The reader ACKs or NAKs each data frame, hands valid ones to the handler for their
 * function ID, and passes ACK, NAK and CAN bytes to the writer through a queue. Nothing is sent
 * until start runs.
 */
package ej.basedriver.zwave;

import ej.basedriver.RegistrationListener;
import ej.basedriver.zwave.frame.ControlFrame;
import ej.basedriver.zwave.frame.DataFrame;
import ej.basedriver.zwave.frame.GetInitialData;
import ej.basedriver.zwave.frame.MemoryGetID;
import ej.basedriver.zwave.frame.RequestFrame;
import ej.basedriver.zwave.frame.RequestFrameListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ZwaveController implements RequestFrameListener {

	private static final int SOF = 0x01;
	private static final int ACK = 0x06;
	private static final int NAK = 0x15;
	private static final int CAN = 0x18;
	private static final byte RESPONSE = 0x01;
	/**
	 * The test sees four sends of a frame, the first and three retransmissions, before SEND_ERROR.
	 */
	private static final int MAX_RETRANSMISSION = 3;
	private static final long ACK_TIMEOUT = 1600;
	// long enough for a person to press a device's button
	private static final long SESSION_TIMEOUT = 60000;

	private final InputStream is;
	private final OutputStream os;
	private final RegistrationListener listener;
	private final BlockingQueue<RequestFrame> frames = new LinkedBlockingQueue<RequestFrame>();
	private final BlockingQueue<Integer> controls = new LinkedBlockingQueue<Integer>();
	/**
	 * Last frame sent per function ID. Entries are never removed, so a late frame with that ID
	 * still reaches the old frame until another frame with the same ID is sent.
	 */
	private final Map<Byte, RequestFrame> handlers = new ConcurrentHashMap<Byte, RequestFrame>();
	private final Map<Byte, ZwaveNode> nodes = new ConcurrentHashMap<Byte, ZwaveNode>();
	private volatile byte id;
	private volatile int homeId;
	private volatile int state;

	public ZwaveController(InputStream is, OutputStream os, RegistrationListener listener) {
		this.is = is;
		this.os = os;
		this.listener = listener;
	}

	public void start() {
		// Kept final so the reader can interrupt it when input ends. That ends a blocked take,
		// poll or session wait with InterruptedException and stops the writer.
		final Thread writer = new Thread() {
			@Override
			public void run() {
				write();
			}
		};
		Thread reader = new Thread() {
			@Override
			public void run() {
				read();
				writer.interrupt();
			}
		};
		// Daemon threads, so a stalled link does not keep the JVM alive.
		writer.setDaemon(true);
		reader.setDaemon(true);
		writer.start();
		reader.start();
		// Queued before anything a caller adds after start, so it is the first frame sent; this
		// controller is its listener.
		sendFrame(new MemoryGetID(this));
	}

	public void registerController() {
		listener.onRegister(ZwaveController.class, this);
		// Queued behind any frames already waiting, after the listener has seen the controller.
		sendFrame(new GetInitialData(this));
	}

	public void sendFrame(RequestFrame frame) {
		// Unbounded queue: never blocks the caller, and the writer sends frames in the order
		// added.
		frames.add(frame);
	}

	private void read() {
		DataInputStream in = new DataInputStream(is);
		try {
			for (int b = in.read(); b != -1; b = in.read()) {
				if (b == SOF) {
					// The length byte counts from the type byte to the checksum; content also
					// holds SOF and length, hence + 2. Example: 01 08 ... gives 10 bytes.
					byte[] content = new byte[in.readUnsignedByte() + 2];
					content[0] = SOF;
					content[1] = (byte) (content.length - 2);
					in.readFully(content, 2, content.length - 2);
					DataFrame frame = new DataFrame(content);
					if (!frame.isValid()) {
						ControlFrame.NAK_FRAME.send(os);
						continue;
					}
					// Acknowledged before handling, so a slow handler does not hold up the stick.
					ControlFrame.ACK_FRAME.send(os);
					RequestFrame handler = handlers.get(frame.getFunctionId());
					// A valid frame with no handler for its function ID is ACKed and dropped.
					if (handler == null) {
						continue;
					}
					// Type 0x01 is a response to the frame sent; any other type is treated as an
					// unsolicited request such as a callback.
					if (frame.getType() == RESPONSE) {
						handler.handleResponse(this, frame);
					} else {
						handler.handleRequest(this, frame);
					}
				} else if (b == ACK || b == NAK || b == CAN) {
					controls.add(b);
				}
			}
		} catch (IOException e) {
			// the stick's stream ended
		}
	}

	private void write() {
		try {
			while (true) {
				RequestFrame frame = frames.take();
				Session session = frame.getSession();
				// The session is opened and the handler recorded before sending, so a reply that
				// arrives at once finds both; opening later could undo a close that already
				// happened.
				session.open();
				handlers.put(frame.getFunctionId(), frame);
				frame.completeContent();
				// Three outcomes: no ACK after the retransmissions gives SEND_ERROR, a failed or
				// timed-out session gives COMPLETE_ERROR, otherwise complete.
				if (!transmit(frame)) {
					frame.notifyError(RequestFrameError.SEND_ERROR);
				} else if (session.await(SESSION_TIMEOUT)) {
					frame.notifyComplete();
				} else {
					frame.notifyError(RequestFrameError.COMPLETE_ERROR);
				}
			}
		} catch (InterruptedException | IOException e) {
			// the stick's stream ended
		}
	}

	private boolean transmit(RequestFrame frame) throws IOException, InterruptedException {
		while (true) {
			// Drops control bytes left from an earlier try, so only a reply to this send counts.
			controls.clear();
			frame.send(os);
			// null on time-out. A NAK, a CAN or silence leads to a resend until the frame's
			// retransmission count reaches the limit.
			Integer control = controls.poll(ACK_TIMEOUT, TimeUnit.MILLISECONDS);
			if (control != null && control == ACK) {
				return true;
			}
			if (frame.getNumberRetransmission() >= MAX_RETRANSMISSION) {
				return false;
			}
		}
	}

	void addNode(ZwaveNode node) {
		// Called from the ZwaveNode constructor; a node with the same ID replaces the earlier one.
		nodes.put(node.getNodeUid(), node);
	}

	public ZwaveNode getNode(byte id) {
		return nodes.get(id);
	}

	public void removeNode(byte id) {
		nodes.remove(id);
	}

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public int getHomeId() {
		return homeId;
	}

	public void setHomeId(int homeId) {
		this.homeId = homeId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		// Set by code outside this class and polled by other threads, hence volatile.
		this.state = state;
	}

	public RegistrationListener getListener() {
		return listener;
	}

	/**
	 * Listener for this controller's own start-up frames: completion is ignored, errors are
	 * printed.
	 */
	@Override
	public void notifyComplete() {
	}

	@Override
	public void notifyError(RequestFrameError error) {
		System.err.println("Z-Wave frame failed: " + error);
	}
}
