/*
 * Receives the final success, or the kind of failure, of one request frame.
 */
package ej.basedriver.zwave.frame;

public interface RequestFrameListener {
	
	public static enum RequestFrameError{
		SEND_ERROR, COMPLETE_ERROR
	}
	
	void notifyComplete();

	void notifyError(RequestFrameError error);

}
