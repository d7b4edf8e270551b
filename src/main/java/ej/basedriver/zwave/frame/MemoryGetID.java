/*
 * Asks for the home id and the controller's own node id. It stores both on the controller and only
 * then registers the controller.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.zwave.Session;
import ej.basedriver.zwave.ZwaveController;

import java.io.IOException;

public class MemoryGetID extends RequestFrame{

	public MemoryGetID(RequestFrameListener listener) {
		super(listener, (byte) 0x20);
	}

	@Override
	public synchronized void handleResponse(ZwaveController controller, DataFrame dataFrame) throws IOException {
		super.handleResponse(controller, dataFrame);
		byte[]bytes = dataFrame.getBytes();
		// The home id is big-endian in bytes 4 to 7: 01 02 03 04 gives 0x01020304.
		int homeID = ((bytes[4] & 0xff) << 24)| 
					 ((bytes[5] & 0xff) << 16) | 
					 ((bytes[6] & 0xff) << 8) | 
					  (bytes[7] & 0xff);
		controller.setHomeId(homeID);
		controller.setId(bytes[8]);
		controller.registerController();
	}

	@Override
	public Session getSession() {
		return Session.RESPONSE;
	}

}
