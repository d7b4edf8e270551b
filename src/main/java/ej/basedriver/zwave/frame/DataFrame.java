/*
 * Wraps a raw frame byte array and reads fixed positions from it. getBytes returns the array
 * itself, so callers share any later changes to it.
 */
package ej.basedriver.zwave.frame;

public class DataFrame {
	
	protected byte[] content;

	public DataFrame(byte[] content) {
		this.content = content;
	}
	
	public byte[] getBytes() {
		return content;
	}
	
	public byte getFunctionId(){
		return content[3];
	}
	
	public byte getType(){
		return content[2];
	}
	
	public boolean isValid(){
		if(computeChecksum() == content[content.length - 1]){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * XORs 0xff with bytes 1 through content[1]. For a 7-byte frame whose length byte is 5, that
	 * covers indices 1 to 5 and leaves out the final checksum byte.
	 */
	protected byte computeChecksum(){
		int checksum = 0xff;
		int length = content[1];
		for(int i = 1; i <= length; i++){
			checksum = checksum ^ content[i];
		}
		return (byte) checksum;
	}
}
