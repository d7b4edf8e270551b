/*
 * Builds the frames that start and stop node inclusion, and reacts to the status frames that come
 * back while inclusion runs. The two factories fix the session and the parameter bytes.
 * handleRequest reads the status byte at index 5 and closes the matching shared Session. When a
 * node is reported, createNewNode registers it and queries it.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.zwave.Session;
import ej.basedriver.zwave.ZwaveController;
import ej.basedriver.zwave.ZwaveNode;

import java.io.IOException;

public class AddNodeToNetwork extends RequestFrame {

	private final Session session;
	
	/**
	 * The value of this byte minus 3 gives how many command-class bytes follow from
	 * FIRST_COMMAND_CLASS_INDEX.
	 */
	private static final int LENGTH_INDEX = 7;
	private static final int FIRST_COMMAND_CLASS_INDEX = 11;

	public static RequestFrame inclusionStart(RequestFrameListener listener){
		AddNodeToNetwork frame = new AddNodeToNetwork(listener, Session.INCLUSION);
		frame.addParameter((byte) 0xc1);
		frame.addParameter((byte) 0xff);
		return frame;
	}
	
	public static RequestFrame inclusionStop(RequestFrameListener listener){
		AddNodeToNetwork frame = new AddNodeToNetwork(listener, Session.NONE);
		frame.addParameter((byte) 0x05);
		return frame;
	}

	private AddNodeToNetwork(RequestFrameListener listener, Session session) {
		super(listener, (byte) 0x4A, 2);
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
		// Status 1 also moves the controller to state 1; exclusion uses state 2 for the same
		// status.
		case 1:
			Session.LEARN_READY.close();
			controller.setState(1);
			break;
		// Statuses 3 and 4 both carry the new node id at index 6.
		case 3:
			Session.NODE_FOUND.close();
			createNewNode(controller, dataFrame);
			break;
		case 4:
			Session.NODE_FOUND.close();
			createNewNode(controller, dataFrame);
			break;
		case 5:
			Session.ADD_NODE.close();
			break;
		case 6:
			Session.CALLBACK.close();
			break;
		case 7:
			Session.ADD_NODE.close();
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing if the node id at index 6 is already known, so a repeated status frame neither
	 * recreates nor re-queries the node. The new node is described by a NodeProtocolInfo that
	 * reports to the controller.
	 */
	private void createNewNode(ZwaveController controller, DataFrame dataFrame) throws IOException {
		byte[] bytes = dataFrame.getBytes();
		if(controller.getNode(bytes[6]) == null){
			ZwaveNode node = new ZwaveNode(controller, bytes[6]);
			controller.sendFrame(new NodeProtocolInfo(controller, node));

			// Example: a length byte of 5 gives len 2, so only indices 11 and 12 are scanned. The
			// bytes.length bound keeps a short frame from being read past its end.
			int len = (bytes[LENGTH_INDEX] & 0xff) - 3;
			if(len > 0){
				boolean foundMark = false;
				for(int cpt = 0; !foundMark && cpt < len && FIRST_COMMAND_CLASS_INDEX + cpt < bytes.length; cpt++){
					byte commandClass = bytes[FIRST_COMMAND_CLASS_INDEX + cpt];
					switch (commandClass) {
					case (byte) 0x85:
						// The node itself serves as the SendDataListener of the frame.
						controller.sendFrame(new SendData(node, (byte)0x85, (byte)0x05));
						break;
					case (byte) 0x84:
						controller.sendFrame(new SendData(node, (byte)0x84, (byte)0x05));
						break;
					// 0xef ends the scan, and bytes after it are not checked.
					case (byte) 0xef:
						foundMark = true;
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
