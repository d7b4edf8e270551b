/*
 * Requests the controller's initial data. From the response, it sends a NodeProtocolInfo query for
 * each node flagged in a bitmap, skipping the controller's own id.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.zwave.Session;
import ej.basedriver.zwave.ZwaveController;
import ej.basedriver.zwave.ZwaveNode;
import ej.basedriver.zwave.util.BitArray;

import java.io.IOException;

public class GetInitialData extends RequestFrame{

	private static final int SIZE_INDEX = 6;
	
	public GetInitialData(RequestFrameListener listener) {
		super(listener, (byte) 0x02);
	}
	
	@Override
	public synchronized void handleResponse(ZwaveController controller, DataFrame dataFrame) throws IOException {
		super.handleResponse(controller, dataFrame);
		byte[]bytes = dataFrame.getBytes();
		// Byte 6 gives the bitmap length in bytes, and the bitmap starts at index 7. The size is
		// cut to what the frame holds: 29 claimed with 20 bytes left gives 20.
		byte size = bytes[SIZE_INDEX];
		int start = 7;
		int available = bytes.length - start;
		if (size > available) {
			size = (byte) Math.max(available, 0);
		}
		BitArray bitArray = new BitArray(bytes, start, size);
		// Bit cpt stands for node id cpt + 1, so bit 4 queries node 5.
		for(int cpt = 0; cpt < (size * 8); cpt++){
			if(bitArray.testBit(cpt)){
				if(controller.getId() != (cpt + 1)){
					controller.sendFrame(new NodeProtocolInfo(controller, new ZwaveNode(controller, (byte) (cpt + 1))));
				}
			}
		}
	}

	@Override
	public Session getSession() {
		return Session.RESPONSE;
	}
	
}
