/*
 * Copies size bytes from start, zero-padding past the source's end, and reads bits low first: bit
 * 9 is bit 1 of the second byte.
 */
package ej.basedriver.zwave.util;

import java.util.Arrays;

public class BitArray {

	private final byte[] bytes;

	public BitArray(byte[] bytes, int start, int size) {
		this.bytes = Arrays.copyOfRange(bytes, start, start + size);
	}

	public boolean testBit(int index) {
		return ((bytes[index / 8] >> (index % 8)) & 1) != 0;
	}
}
