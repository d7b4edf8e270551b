/*
 * Queries one node's protocol information. The response sets the node's options and builds its
 * profiles, and then the node is announced to the controller's listener.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.Node;
import ej.basedriver.zwave.Session;
import ej.basedriver.zwave.ZwaveController;
import ej.basedriver.zwave.ZwaveNode;

import java.io.IOException;

public class NodeProtocolInfo extends RequestFrame{
	
	private final ZwaveNode node;
	
	private static final int CAPABILITY_INDEX = 4;
	private static final int SECURITY_INDEX = 5;
	private static final int BASIC_TYPE_INDEX = 7;
	private static final int GENERIC_TYPE_INDEX = 8;
	private static final int SPECIFIC_TYPE_INDEX = 9;
	
	public NodeProtocolInfo(RequestFrameListener listener, ZwaveNode node) {
		super(listener, (byte) 0x41, 1);
		this.addParameter(node.getNodeUid());
		this.node = node;
	}

	@Override
	public Session getSession() {
		return Session.RESPONSE;
	}
	
	@Override
	public void handleResponse(ZwaveController controller, DataFrame frame) throws IOException{
		super.handleResponse(controller, frame);
		byte[]bytes = frame.getBytes();
		// Bytes 4 and 5 feed options, and bytes 7 to 9 are the three type bytes; byte 6 is not
		// read.
		node.options(bytes[CAPABILITY_INDEX], bytes[SECURITY_INDEX]);
		node.createProfiles(bytes[BASIC_TYPE_INDEX], bytes[GENERIC_TYPE_INDEX], bytes[SPECIFIC_TYPE_INDEX]);
		// A failure in the listener is printed and dropped. That way it does not escape
		// handleResponse after super has already closed the response session.
		try {
			controller.getListener().onRegister(Node.class, node);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
