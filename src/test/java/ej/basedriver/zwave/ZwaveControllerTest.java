/*
 * Checks the driver in two ways. runExample runs Example once with System.out captured, and the
 * first tests look for its printed lines. The later tests call start to join a fresh controller to
 * piped streams and play the stick byte by byte: they read its frames and write ACK, NAK, CAN and
 * data frames. Each of those first fails the start's MemoryGetID, so the writer is free for the
 * frame under test.
 */
package ej.basedriver.zwave;

import static org.junit.Assert.*;

import ej.basedriver.zwave.frame.AddNodeToNetwork;
import ej.basedriver.zwave.frame.MemoryGetID;
import ej.basedriver.zwave.frame.RequestFrame;
import ej.basedriver.zwave.frame.SendData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

import example.Example;
import example.Example.Waiter;

/** What the driver does, read from the example's output; then the link's rules, the test playing the stick. */
public class ZwaveControllerTest {

	/**
	 * Bounds the whole class, example run included, so a hang fails the run; it is shorter than
	 * the 60 s session time-out.
	 */
	@ClassRule
	public static Timeout timeout = Timeout.seconds(30);

	private static String output;
	/**
	 * Unconnected until start: the controller reads from a PipedInputStream on toDriver and writes
	 * into fromDriver, which the test reads through in.
	 */
	private final PipedOutputStream toDriver = new PipedOutputStream();
	private final PipedInputStream fromDriver = new PipedInputStream();
	private final DataInputStream in = new DataInputStream(fromDriver);
	private ZwaveController controller;

	@BeforeClass
	public static void runExample() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush, and System.out is restored in finally even if main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			Example.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		output = bytes.toString();
	}

	private static void assertPrinted(String line) {
		assertTrue(line, output.contains(line));
	}

	@Test
	public void startIdentifiesTheStick() {
		assertPrinted("controller: home ID c0de1234, node ID 1");
	}

	@Test
	public void discoversEveryNodeButTheStick() {
		assertPrinted("node 2: capability d3, security 1c, device classes 04 10 01");
		assertPrinted("node 12: capability 53, security 9c, device classes 04 21 01");
		// "node 1:" cannot match "node 12:", since there the 1 is followed by 2, not a colon.
		assertFalse(output.contains("node 1:"));
	}

	@Test
	public void includesANode() {
		// Node 3 is the lowest ID free after 1, 2 and 12.
		assertPrinted("inclusion of node 3: complete");
		assertPrinted("node 3: capability d3, security 9c, device classes 04 07 01");
		// The joining device listed command classes 85 and 84; each got a payload with command 05.
		assertPrinted("delivered to node 3: 85 05");
		assertPrinted("delivered to node 3: 84 05");
	}

	@Test
	public void sendsACommand() {
		assertPrinted("command: complete for class 20");
		assertPrinted("delivered to node 3: 20 01 ff");
	}

	@Test
	public void excludesANode() {
		assertPrinted("exclusion of node 2: complete, getNode(2): null");
	}

	@Test
	public void softResetsTheStick() {
		// 0 retransmissions: the frame was ACKed on its first send.
		assertPrinted("soft reset: complete, retransmissions: 0");
	}

	private void start() throws IOException {
		// A null listener holds only because no test here answers MemoryGetID with a valid frame.
		controller = new ZwaveController(new PipedInputStream(toDriver), new PipedOutputStream(fromDriver), null);
		controller.start();
		// Four NAKs are the first send and three retransmissions, so that frame ends in
		// SEND_ERROR.
		nakFourTimes(); // the start's MemoryGetID: nothing waits
	}

	@After
	public void close() throws IOException {
		// Ends the controller's input, so its reader stops and interrupts the writer.
		toDriver.close();
	}

	private byte[] readFrame() throws IOException {
		// Skips bytes up to SOF; frame[0] stays 0, which is the same in every frame read, so
		// comparisons still hold.
		while (in.read() != 0x01) {
		}
		byte[] frame = new byte[in.readUnsignedByte() + 2];
		frame[1] = (byte) (frame.length - 2);
		in.readFully(frame, 2, frame.length - 2);
		return frame;
	}

	private void nakFourTimes() throws IOException {
		for (int i = 0; i < 4; i++) {
			readFrame();
			write(0x15);
		}
	}

	private void write(int... bytes) throws IOException {
		for (int b : bytes) {
			toDriver.write(b);
		}
		toDriver.flush();
	}

	private void writeFrame(int... typeFunctionData) throws IOException {
		// 0xff XOR length XOR each byte. Example: writeFrame(0x01, 0x7f) gives length 3, 0xff ^ 3
		// = 0xfc, ^ 0x01 = 0xfd, ^ 0x7f = 0x82, sent as 01 03 01 7f 82.
		int checksum = 0xff ^ (typeFunctionData.length + 1);
		for (int b : typeFunctionData) {
			checksum ^= b;
		}
		write(0x01, typeFunctionData.length + 1);
		write(typeFunctionData);
		write(checksum & 0xff);
	}

	@Test
	public void aFrameWithAWrongChecksumIsNakedAndNotHandled() throws IOException {
		start();
		controller.sendFrame(new MemoryGetID(controller));
		readFrame();
		write(0x06);
		// A MemoryGetID response with checksum 00 where d3 is right, so it must be NAKed.
		write(0x01, 0x08, 0x01, 0x20, 0x01, 0x02, 0x03, 0x04, 0x01, 0x00);
		assertEquals(0x15, in.read());
		// A valid frame with no handler is ACKed; home ID still 0 then shows the bad frame was
		// never handled.
		writeFrame(0x01, 0x7f);
		assertEquals(0x06, in.read());
		assertEquals(0, controller.getHomeId());
	}

	@Test
	public void aFrameIsWrittenAgainOnCanAndGivenUpAfterThreeRetransmissions() throws Exception {
		start();
		Waiter waiter = new Waiter(null);
		controller.sendFrame(AddNodeToNetwork.inclusionStop(waiter));
		byte[] frame = readFrame();
		// CAN makes the controller resend the same bytes; the session completes on the ACK alone.
		write(0x18);
		assertArrayEquals(frame, readFrame());
		write(0x06);
		assertEquals("complete", waiter.await());
		controller.sendFrame(AddNodeToNetwork.inclusionStop(waiter));
		nakFourTimes();
		assertEquals("SEND_ERROR", waiter.await());
	}

	@Test
	public void sendDataIgnoresACallbackWithAnotherIdAndFailsForAnUnknownNode() throws Exception {
		start();
		Waiter command = new Waiter(new ZwaveNode(controller, (byte) 2));
		controller.sendFrame(new SendData(command, (byte) 0x20, (byte) 0x02));
		byte[] frame = readFrame();
		write(0x06);
		// The callback ID is the byte just before the checksum.
		assertEquals(0x25, frame[frame.length - 3]);
		int callbackId = frame[frame.length - 2] & 0xff;
		// A response, then a callback whose ID has its top bit flipped, which must not end the
		// exchange, then the matching one with status 01. The error must come from that callback,
		// since the 60 s session time-out would outlast the 30 s rule.
		writeFrame(0x01, 0x13, 0x01);
		writeFrame(0x00, 0x13, callbackId ^ 0x80, 0x00);
		writeFrame(0x00, 0x13, callbackId, 0x01);
		assertEquals("COMPLETE_ERROR", command.await());
	}

	@Test
	public void addParameterPastTheFramesRoomThrows() {
		// Never started, so the null streams are not touched.
		ZwaveNode node = new ZwaveNode(new ZwaveController(null, null, null), (byte) 2);
		RequestFrame[] fullFrames = { new SendData(node, (byte) 0x20, (byte) 0x01), AddNodeToNetwork.inclusionStart(null) };
		for (RequestFrame frame : fullFrames) {
			try {
				frame.addParameter((byte) 0);
				fail();
			} catch (IndexOutOfBoundsException e) {
				// expected
			}
		}
	}
}
