/*
 * Digs a single biometric data block out of nested BER structures and keeps its bytes from offset
 * 46 onward as the image. The parsing happens once in the constructor, and the getters return
 * stored arrays.
 */
package de.lormevex.androsmex.mrtd;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ApplicationSpecific;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTags;

public class DG2 {

	private byte[] rawBytes;
	private byte[] imageBytes;
	
	public DG2(byte[] content) throws IOException {
		this.rawBytes = content.clone();
		ASN1InputStream inputStream = new ASN1InputStream(content);
		
		// Path: outer application-specific object, its sequence, element 0 (application-specific),
		// then that element's sequence. The result has an integer at index 0 and the template used
		// below at index 1.
		ASN1Sequence biometricInfoGroupTemplate = ASN1Sequence.getInstance(
				ASN1ApplicationSpecific.getInstance(ASN1Sequence.getInstance(ASN1ApplicationSpecific.getInstance(inputStream.readObject()).getObject(BERTags.SEQUENCE)).
				getObjectAt(0)).getObject(BERTags.SEQUENCE));
		
		ASN1Integer ai = ASN1Integer.getInstance(biometricInfoGroupTemplate.getObjectAt(0));
		ASN1Sequence biometricInfoTemplate = ASN1Sequence.getInstance(ASN1ApplicationSpecific.getInstance(biometricInfoGroupTemplate.getObjectAt(1)).getObject(BERTags.SEQUENCE));
		ASN1ApplicationSpecific biometricDataBlock = ASN1ApplicationSpecific.getInstance(biometricInfoTemplate.getObjectAt(1));
		
		byte[] blockBytes = biometricDataBlock.getContents();
		// The image data follows the first 46 bytes of the contents
		byte[] tmpImageBytes = new byte[blockBytes.length-46];
		// The source offset works out to 46, since it is the length minus the image length.
		System.arraycopy(blockBytes, (blockBytes.length-tmpImageBytes.length), tmpImageBytes, 0, tmpImageBytes.length);
		imageBytes = tmpImageBytes;
	}
	
	public byte[] getBytes() {
		return rawBytes;
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}
}
