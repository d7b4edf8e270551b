/*
 * Sends a command to one node and matches the controller's later callback frame to it through a
 * callback id.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.zwave.Session;
import ej.basedriver.zwave.ZwaveController;
import ej.basedriver.zwave.ZwaveNode;

import java.io.IOException;

public class SendData extends RequestFrame {

	public SendData(SendDataListener listener, byte commandID, byte command) {
		this(listener, commandID, command, 0);
	}

	/**
	 * The array holds the header, node uid, command length (2 plus extras), command id, command,
	 * extras, then option, callback id and checksum. With no extras it is 11 bytes long.
	 */
	public SendData(SendDataListener listener, byte commandID, byte command, int commandParameterCount) {
		super(listener, (byte) 0x13 , 6 + commandParameterCount);
		this.addParameter(listener.getNode().getNodeUid());
		this.addParameter((byte) (2 + commandParameterCount));
		this.addParameter(commandID);
		this.addParameter(command);
	}

	@Override
	public Session getSession() {
		return Session.RESPONSE_CALLBACK;
	}

	@Override
	public void completeContent(){
		// Option and callback are written before super.completeContent because the checksum covers
		// them.
		content[content.length - 3] = 0x25;//Option
		content[content.length - 2] = generateCallback();//Callback
		super.completeContent();
		
	}
	
	@Override
	public void addParameter(byte parameter){
		// Reserves the last three bytes for option, callback and checksum.
		if(parameterIndex  >= content.length - 3){
			throw new IndexOutOfBoundsException();
		}
		content[parameterIndex++] = parameter;
	}
	
	
	@Override
	public void handleRequest(ZwaveController controller, DataFrame dataFrame) throws IOException{
		// Only a callback frame whose byte 4 matches this frame's id is handled. Status 0 hands
		// this frame's own bytes, from index 6 (the command id), to the listener; statuses 1 and 2
		// mark the callback session as failed.
		if(content[content.length - 2] == dataFrame.getBytes()[4]){
			switch (dataFrame.getBytes()[5]) {
			case 0:
				((SendDataListener)listener).callbackComplete(content, 6);
				Session.CALLBACK.close();
				break;
			case 1:
				Session.CALLBACK.error();
				break;
			case 2:
				Session.CALLBACK.error();
				break;
			default:
				break;
			}
		}
	}
	
	public ZwaveNode getNode(){
		return ((SendDataListener)listener).getNode();
	}
	
}
