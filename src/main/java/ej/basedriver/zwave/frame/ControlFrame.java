/*
 * Single-byte frames shared as three constants. send locks the stream, the same lock
 * RequestFrame.send takes, so the byte cannot land inside a request frame being written on that
 * stream.
 */
package ej.basedriver.zwave.frame;

import java.io.IOException;
import java.io.OutputStream;

public class ControlFrame implements SendFrame {

	public static final ControlFrame ACK_FRAME = new ControlFrame((byte) 0x06);
	public static final ControlFrame NAK_FRAME = new ControlFrame((byte) 0x15);
	public static final ControlFrame CAN_FRAME = new ControlFrame((byte) 0x18);

	private final byte content;

	private ControlFrame(byte content) {
		this.content = content;
	}

	@Override
	public void send(OutputStream os) throws IOException {
		synchronized (os) {
			os.write(content);
			os.flush();
		}
	}

}
