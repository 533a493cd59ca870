/*
 * Finds TLV blocks by scanning a byte array for a one- or two-byte tag and returns a copy of the
 * first match, including its tag, length and value. readLength decodes short lengths and the 0x81
 * and 0x82 long forms.
 */
package de.lormevex.androsmex.mrtd;

public class TlvExtractor {
	
	
	/**
	 * length_index points at the last tag byte, so the length starts at length_index+1. For
	 * example, bytes 82 01 2C give 0x012C = 300. Any other first length byte from 0x80 upward
	 * yields 0.
	 */
	private static int readLength(byte[]buffer, int length_index) {
		if((buffer[length_index+1]&0xff)<=0x7F) {
			return (buffer[length_index+1]&0xff);
		} else if ((buffer[length_index+1]&0xff)==0x81) {
			return (buffer[(length_index+2)]&0xff);
		} else if ((buffer[length_index+1]&0xff)==0x82) {
			return (((buffer[(length_index+2)]&0xff)*256)+(buffer[(length_index+3)]&0xff));
		} else return 0;
	}
	

	/**
	 * Returns the first match as tag, length and content; a byte equal to the tag inside a value
	 * also matches; a match whose length or value runs past the buffer is skipped. Null when absent.
	 */
	public static byte[] findByteTaggedBlock(byte tag, byte[] buffer, int offset) {
		for(int i=offset; i<buffer.length-1; i++) {
			if(buffer[i]==tag) {
				int skipLength = 2;
				if (buffer[i+1]==(byte)0x81) skipLength++;
				if (buffer[i+1]==(byte)0x82) skipLength += 2;
				// Skips a match whose length field is cut off at the end of the buffer, before
				// readLength would read past it.
				if (i+skipLength>buffer.length) continue;
				int contentLength = readLength(buffer.clone(), i);
				// For example, a tag at i=0 with length byte 0x05 gives skipLength 2 and a 7-byte
				// result.
				if (i+skipLength+contentLength>buffer.length) continue;
				byte[] returnbuffer = new byte[contentLength+skipLength];
				System.arraycopy(buffer, i, returnbuffer, 0, contentLength+skipLength);
				return returnbuffer;
			}
		}
		return null;
	}
	
	public static byte[] findShortTaggedBlock(short tag, byte[] buffer, int offset) {
		for(int i=offset; i<buffer.length-2; i++) {
			// Two consecutive bytes are compared as a big-endian unsigned value, so bytes 5F 01
			// match tag 0x5f01.
			if((((buffer[i]&0xff)*256)+(buffer[i+1]&0xff))==(tag&0xffff)) {
				int skipLength = 3;
				if (buffer[i+2]==(byte)0x81) skipLength++;
				if (buffer[i+2]==(byte)0x82) skipLength += 2;
				if (i+skipLength>buffer.length) continue;
				// i+1 is the second tag byte, so the length is read starting at i+2.
				int contentLength = readLength(buffer.clone(), i+1);
				if (i+skipLength+contentLength>buffer.length) continue;
				byte[] returnbuffer = new byte[contentLength+skipLength];
				System.arraycopy(buffer, i, returnbuffer, 0, contentLength+skipLength);
				return returnbuffer;
			}
		}
		return null;
	}	
	
}
