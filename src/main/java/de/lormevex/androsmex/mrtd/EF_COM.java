/*
 * Parses a common header file. The outer block tagged 0x60 is cut out of the raw bytes, and the
 * LDS version (0x5F01), Unicode version (0x5F36) and tag list (0x5C) blocks are then searched for
 * inside it. The getters turn the BCD bytes of the version blocks into dotted strings and strip
 * the tag and length bytes from the tag list.
 */
package de.lormevex.androsmex.mrtd;

import de.lormevex.androsmex.d.BcdConverter;

public class EF_COM {

	private byte[] rawBytes = null;
	private byte[] header = null;
	private byte[] ldsVersionBlock = null;
	private byte[] unicodeVersionBlock = null;
	private byte[] tagListBlock = null;
	
	
	
	public EF_COM(byte[] rawBytes){
		this.rawBytes = rawBytes.clone();
		// If no 0x60 block fits in the buffer, header is null and the following searches throw
		// NullPointerException when they read its length.
		header = TlvExtractor.findByteTaggedBlock((byte) 0x60, rawBytes, 0);
		ldsVersionBlock = TlvExtractor.findShortTaggedBlock((short) 0x5f01, header, 0);
		// The later searches start further into the header so they pass over earlier bytes; each
		// search still scans forward byte by byte from its start offset.
		unicodeVersionBlock = TlvExtractor.findShortTaggedBlock((short) 0x5f36, header, 4);
		tagListBlock = TlvExtractor.findByteTaggedBlock((byte) 0x5C, header, 10);
	}



	public byte[] getBytes() {
		return rawBytes;
	}
	
	public String getLDSVersion() {
		// Indices 3 to 6 are the four value bytes that follow two tag bytes and a one-byte length;
		// they form two pairs joined by a dot.
		byte major1 = ldsVersionBlock[3];
		byte major2 = ldsVersionBlock[4];
		byte minor1 = ldsVersionBlock[5];
		byte minor2 = ldsVersionBlock[6];
		return (BcdConverter.bcdToString(major1) + "" + BcdConverter.bcdToString(major2)+ "." + BcdConverter.bcdToString(minor1) + "" + BcdConverter.bcdToString(minor2));
	}
	
	public String getUnicodeVersion() {
		byte major1 = unicodeVersionBlock[3];
		byte major2 = unicodeVersionBlock[4];
		byte minor1 = unicodeVersionBlock[5];
		byte minor2 = unicodeVersionBlock[6];
		byte release1 = unicodeVersionBlock[7];
		byte release2 = unicodeVersionBlock[8];
		return BcdConverter.bcdToString(major1) + "" + BcdConverter.bcdToString(major2) + "." + BcdConverter.bcdToString(minor1) + "" + BcdConverter.bcdToString(minor2) + "." + BcdConverter.bcdToString(release1) + "" + BcdConverter.bcdToString(release2);
	}
	
	public byte[] getTagList() {
		// tagListBlock[1] is read as the value length, which holds for short-form lengths up to
		// 0x7F; the value starts at index 2.
		byte[] tagList = new byte[tagListBlock[1]];
		System.arraycopy(tagListBlock, 2, tagList, 0, tagListBlock[1]);
		return tagList;
	}
}
