/*
 * Parameterless request frame with session NONE and no listener, so its completion and error
 * notifications go nowhere.
 */
package ej.basedriver.zwave.frame;

import ej.basedriver.zwave.Session;

public class SoftReset extends RequestFrame{

	public SoftReset() {
		super(null, (byte) 0x08);
	}

	@Override
	public Session getSession() {
		return Session.NONE;
	}

}
