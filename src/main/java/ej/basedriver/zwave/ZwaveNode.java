/*
 * Holds one node's ID, and the protocol info and device classes set on it, and registers itself
 * with its controller when built. It is its own SendDataListener, targeting itself. It ignores
 * completion and callbacks and passes errors to the controller, which prints them.
 */
package ej.basedriver.zwave;

import ej.basedriver.Node;
import ej.basedriver.zwave.frame.SendDataListener;

public class ZwaveNode implements Node, SendDataListener {

	private final ZwaveController controller;
	private final byte id;
	private byte capability;
	private byte security;
	private byte basic;
	private byte generic;
	private byte specific;

	public ZwaveNode(ZwaveController controller, byte id) {
		this.controller = controller;
		this.id = id;
		// getNode finds the node from this point on, before options or createProfiles run, while
		// those fields are still 0.
		controller.addNode(this);
	}

	public byte getNodeUid() {
		return id;
	}

	public void options(byte capability, byte security) {
		this.capability = capability;
		this.security = security;
	}

	public void createProfiles(byte basic, byte generic, byte specific) {
		this.basic = basic;
		this.generic = generic;
		this.specific = specific;
	}

	public byte getCapability() {
		return capability;
	}

	public byte getSecurity() {
		return security;
	}

	public byte getBasic() {
		return basic;
	}

	public byte getGeneric() {
		return generic;
	}

	public byte getSpecific() {
		return specific;
	}

	@Override
	public ZwaveNode getNode() {
		return this;
	}

	@Override
	public void callbackComplete(byte[] bytes, int index) {
	}

	@Override
	public void notifyComplete() {
	}

	@Override
	public void notifyError(RequestFrameError error) {
		controller.notifyError(error);
	}
}
