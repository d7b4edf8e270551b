/*
 * Base for request frames: it lays out a fixed header, takes parameters in order, writes the
 * checksum, sends under a lock on the stream and routes replies to handleRequest or
 * handleResponse. Fill a frame with addParameter, then seal it with completeContent before send,
 * since send writes the array as it stands.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.zwave.Session;
import ej.basedriver.zwave.ZwaveController;

import java.io.IOException;
import java.io.OutputStream;

public abstract class RequestFrame extends DataFrame implements SendFrame{

	private int numberTransmission;
	protected int parameterIndex = 4;
	protected RequestFrameListener listener;
	
	private static int CALLBACK_COUNTER;


	/**
	 * The layout is SOF, length, type, function id, parameters, then checksum. With 2 parameters
	 * the array holds 7 bytes and the length byte is 5, counting everything but SOF and checksum.
	 */
	private static byte[] createContent(byte functionID, int functionParameterCount) {
		if (functionParameterCount < 0) {
			throw new IllegalArgumentException();
		}

		byte[] content = new byte[5 + functionParameterCount];
		content[0] = 0x01; //SOF

		content[1] = (byte) (content.length - 2); //Length

		content[2] = 0x00; //Request

		content[3] = functionID; //Function ID

		return content;
	}

	public RequestFrame(RequestFrameListener listener, byte functionID, int functionParameterCount) {
		super(createContent(functionID, functionParameterCount));
		this.listener = listener;
	}

	public RequestFrame(RequestFrameListener listener, byte functionID ) {
		this(listener, functionID, 0 );
	}

	public abstract Session getSession();

	public void addParameter(byte parameter) {
		// Stops one short of the checksum slot, so no more than the reserved parameter count fits.
		if (parameterIndex >= content.length - 1) {
			throw new IndexOutOfBoundsException();
		}
		content[parameterIndex++] = parameter;
	}

	@Override
	public void send(OutputStream os) throws IOException {
		synchronized (os) {
			os.write(content);
			os.flush();
			// Counted inside the lock; every send after the first counts as a retransmission in
			// getNumberRetransmission.
			numberTransmission ++;
		}
	}

	public void completeContent() {
		this.content[this.content.length -1] = computeChecksum();
	}
	
	public int getNumberRetransmission() {
		return (numberTransmission == 0) ? 0 : numberTransmission - 1; 
	}

	public void handleRequest(ZwaveController controller, DataFrame dataFrame) throws IOException{
	}
	
	/**
	 * Subclasses call this first, so the pending RESPONSE session closes before they parse.
	 */
	public void handleResponse(ZwaveController controller, DataFrame dataFrame) throws IOException{
		Session.RESPONSE.close();
	}
	
	public void notifyComplete(){
		// A null listener, such as SoftReset passes, is ignored.
		if(listener != null){
			listener.notifyComplete();
		}
	}
	
	public void notifyError(RequestFrameListener.RequestFrameError error){
		if(listener != null){
			listener.notifyError(error);
		}
	}
	
	/**
	 * While the counter is non-negative this yields 1 to 255, never 0: counter 0 gives 1, 254
	 * gives 255, and 255 wraps back to 1.
	 */
	protected static byte generateCallback(){
		return (byte) ((CALLBACK_COUNTER++ % 0xff )+ 1  & 0xff);
	}
}
