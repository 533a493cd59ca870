/*
 * Extracts the displayed image from a data group. The constructor reads one application-tagged
 * object and takes its SEQUENCE. Element 0 must be an INTEGER, and the contents of the
 * application-tagged element 1 become the image bytes. Any structure that does not match makes one
 * of the getInstance calls fail during construction.
 */
package de.lormevex.androsmex.mrtd;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ApplicationSpecific;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTags;

public class DG7 
{
	private byte[] imageBytes = null;
	private byte[] rawBytes;

	public DG7(byte[] rawBytes) throws IOException{
		super();
		// The array is cloned so that later writes to the caller's array do not change what
		// getBytes returns, while the parser itself reads the caller's array directly.
		this.rawBytes = rawBytes.clone();
		ASN1InputStream asnInput = new ASN1InputStream(rawBytes);
		ASN1ApplicationSpecific dgApp = ASN1ApplicationSpecific.getInstance(asnInput.readObject());
		ASN1Sequence biometricInfoGroupTemplate = ASN1Sequence.getInstance(dgApp.getObject(BERTags.SEQUENCE));
		// the first element must be an INTEGER
		ASN1Integer numInstances = ASN1Integer.getInstance(biometricInfoGroupTemplate.getObjectAt(0));
		ASN1Encodable displayedImageTemplate = biometricInfoGroupTemplate.getObjectAt(1);
		ASN1ApplicationSpecific displayedImage = ASN1ApplicationSpecific.getInstance(displayedImageTemplate);		
		// getContents gives the value bytes without the tag and length, so the image data starts
		// at index 0 of the copy.
		imageBytes = displayedImage.getContents().clone();
	}

	public byte[] getBytes() {
		return rawBytes;
	}
	
	public byte[] getImageBytes() {
		return imageBytes;
	}
}
