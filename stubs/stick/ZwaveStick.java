/*
 * A stand-in for a Z-Wave controller stick, a device; not main code. It joins to a ZwaveController through
 * piped streams in one JVM and answers the driver's frames from its own state.
 */
package stick;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ZwaveStick implements Runnable {

	private final PipedInputStream driverIn = new PipedInputStream();
	private final PipedOutputStream toDriver = new PipedOutputStream(driverIn);
	private final PipedOutputStream driverOut = new PipedOutputStream();
	private final PipedInputStream fromDriver = new PipedInputStream(driverOut);
	private final int homeId;
	private final byte id;
	// each node, the stick's own too: its protocol info (capability, security, reserved, basic, generic,
	// specific), then what each SendData delivered to it (command class, command, parameters)
	private final Map<Byte, List<byte[]>> nodes = new TreeMap<Byte, List<byte[]>>();
	private byte mode;
	private byte callbackId;

	public ZwaveStick(int homeId, int id) throws IOException {
		this.homeId = homeId;
		this.id = (byte) id;
		addNode(id, 0, 0, 0, 0, 0);
		Thread thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	public InputStream getInputStream() {
		return driverIn;
	}

	public OutputStream getOutputStream() {
		return driverOut;
	}

	public synchronized void addNode(int nodeId, int capability, int security, int basic, int generic, int specific) {
		List<byte[]> node = new ArrayList<byte[]>();
		node.add(new byte[] { (byte) capability, (byte) security, 0, (byte) basic, (byte) generic, (byte) specific });
		nodes.put((byte) nodeId, node);
	}

	// in inclusion mode: the new node ID; classes: basic, generic, specific, then command classes
	public synchronized byte join(int capability, int security, int... classes) throws IOException {
		if (mode != 0x4A) {
			return 0;
		}
		byte nodeId = 1;
		while (nodes.containsKey(nodeId)) {
			nodeId++;
		}
		addNode(nodeId, capability, security, classes[0], classes[1], classes[2]);
		callback(2, 0);
		callback(3, nodeId, classes);
		callback(5, nodeId);
		return nodeId;
	}

	// a node leaves in exclusion mode
	public synchronized boolean leave(int nodeId) throws IOException {
		if (mode != 0x4B || nodes.remove((byte) nodeId) == null) {
			return false;
		}
		callback(2, 0);
		callback(3, nodeId);
		callback(6, nodeId);
		return true;
	}

	public synchronized List<byte[]> delivered(int nodeId) {
		List<byte[]> node = nodes.get((byte) nodeId);
		return node.subList(1, node.size());
	}

	public void close() throws IOException {
		toDriver.close();
		driverOut.close();
	}

	@Override
	public void run() {
		DataInputStream in = new DataInputStream(fromDriver);
		try {
			for (int b = in.read(); b != -1; b = in.read()) {
				if (b == 0x01) {
					byte[] frame = new byte[in.readUnsignedByte() + 2];
					frame[1] = (byte) (frame.length - 2);
					in.readFully(frame, 2, frame.length - 2);
					boolean valid = checksum(frame) == frame[frame.length - 1];
					write(new byte[] { (byte) (valid ? 0x06 : 0x15) });
					if (valid) {
						answer(frame);
					}
				}
			}
		} catch (IOException e) {
			// the driver's stream ended
		}
	}

	private synchronized void answer(byte[] frame) throws IOException {
		byte function = frame[3];
		List<byte[]> node = nodes.get(frame[4]);
		if (function == 0x20) {
			send(0x01, function, (byte) (homeId >> 24), (byte) (homeId >> 16), (byte) (homeId >> 8), (byte) homeId, id);
		} else if (function == 0x02) {
			// Unlike a real stick, whose GetInitData answer also gives chip type and version after
			// the bitmap, this one ends with the 29-byte bitmap and leaves the two bytes before
			// the length at 0.
			byte[] data = new byte[3 + 29];
			data[2] = 29;
			for (byte nodeId : nodes.keySet()) {
				data[3 + (nodeId - 1) / 8] |= 1 << ((nodeId - 1) % 8);
			}
			send(0x01, function, data);
		} else if (function == 0x41) {
			send(0x01, function, node == null ? new byte[6] : node.get(0));
		} else if (function == 0x13) {
			// A real stick sends the SendData callback after transmitting over the radio. This one
			// sends both at once, reporting status 0 for a node it holds and 1 otherwise.
			send(0x01, function, (byte) 1);
			if (node != null) {
				node.add(Arrays.copyOfRange(frame, 6, 6 + frame[5]));
			}
			send(0x00, function, frame[frame.length - 2], (byte) (node == null ? 1 : 0));
		} else if (function == 0x4A || function == 0x4B) {
			mode = (frame[4] & 0x0f) == 0x05 ? 0 : function;
			if (mode != 0) {
				callbackId = frame[5];
				callback(1, 0);
			}
		}
	}

	private void callback(int status, int nodeId, int... classes) throws IOException {
		byte[] data = new byte[4 + classes.length];
		data[0] = callbackId;
		data[1] = (byte) status;
		data[2] = (byte) nodeId;
		data[3] = (byte) classes.length;
		for (int i = 0; i < classes.length; i++) {
			data[4 + i] = (byte) classes[i];
		}
		send(0x00, mode, data);
	}

	private void send(int type, byte function, byte... data) throws IOException {
		byte[] frame = Arrays.copyOf(new byte[] { 0x01, (byte) (data.length + 3), (byte) type, function },
				data.length + 5);
		System.arraycopy(data, 0, frame, 4, data.length);
		frame[frame.length - 1] = checksum(frame);
		write(frame);
	}

	private static byte checksum(byte[] frame) {
		int checksum = 0xff;
		for (int i = 1; i < frame.length - 1; i++) {
			checksum ^= frame[i];
		}
		return (byte) checksum;
	}

	private void write(byte[] bytes) throws IOException {
		synchronized (toDriver) {
			toDriver.write(bytes);
			toDriver.flush();
		}
	}
}
