/*
 * Listener for SendData that also supplies the target node and takes the completed command bytes
 * with a start index.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.zwave.ZwaveNode;

public interface SendDataListener extends RequestFrameListener {

	ZwaveNode getNode();

	void callbackComplete(byte[] bytes, int index);
}
