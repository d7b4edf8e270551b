/*
 * Mirrors inclusion for exclusion. The factories build start and stop frames with their session,
 * and handleRequest maps the status byte at index 5 to closing a shared Session.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.zwave.Session;
import ej.basedriver.zwave.ZwaveController;

import java.io.IOException;

public class RemoveNodeToNetwork extends RequestFrame {

	private final Session session;
	
	public static RequestFrame exclusionStart(RequestFrameListener listener){
		RemoveNodeToNetwork frame = new RemoveNodeToNetwork(listener, Session.EXCLUSION);
		frame.addParameter((byte) 0x01);
		frame.addParameter((byte) 0xff);
		return frame;
	}
	
	public static RequestFrame exclusionStop(RequestFrameListener listener){
		RemoveNodeToNetwork frame = new RemoveNodeToNetwork(listener, Session.NONE);
		frame.addParameter((byte) 0x05);
		return frame;
	}

	private RemoveNodeToNetwork(RequestFrameListener listener, Session session) {
		super(listener, (byte) 0x4B, 2);
		this.session = session;
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public void handleRequest(ZwaveController controller, DataFrame dataFrame) throws IOException {
		byte[] bytes = dataFrame.getBytes();
		byte status = bytes[5];
		switch (status) {
		// Status 1 moves the controller to state 2, where inclusion uses 1.
		case 1:
			Session.LEARN_READY.close();
			controller.setState(2);
			break;
		// Statuses 3 and 4 remove the node whose id is at index 6.
		case 3:
			Session.NODE_FOUND.close();
			controller.removeNode(dataFrame.getBytes()[6]);
			break;
		case 4:
			Session.NODE_FOUND.close();
			controller.removeNode(dataFrame.getBytes()[6]);
			break;
		// Statuses 6 and 7 end exclusion by closing REMOVE_NODE; any other status, 5 included, is
		// ignored.
		case 6:
			Session.REMOVE_NODE.close();
			break;
		case 7:
			Session.REMOVE_NODE.close();
			break;
		default:
			break;
		}
	}
}
