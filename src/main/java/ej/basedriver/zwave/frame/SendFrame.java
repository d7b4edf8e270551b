/*
 * Anything that can write itself to an output stream as one frame.
 */
package ej.basedriver.zwave.frame;

import java.io.IOException;
import java.io.OutputStream;

public interface SendFrame {
	
	void send(OutputStream os) throws IOException;

}
