/*
 * Reads a security object. The constructor unwraps an application-tagged ContentInfo, checks that
 * its content type is the signedData OID and keeps the resulting SignedData. getDGHashInfo parses
 * the encapsulated content into per-data-group hashes, and getSigningCertificate builds the first
 * certificate. The first SignerInfo supplies the signed attributes, the digest algorithm and the
 * signature. The SignerInfo and its signed attribute set are parsed lazily and cached in fields,
 * and getSignedData relies on getAuthenticatedAttribute having filled authenticatedAttributes
 * first.
 */
package de.lormevex.androsmex.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ApplicationSpecific;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;

public class EF_SOD 
{
	private final byte[] rawData;
	private final SignedData signedData;

	/**
	 * Filled on the first call to getSignerInfo and reused after that.
	 */
	private SignerInfo signerInfo = null; 
	private ASN1Set authenticatedAttributes = null;



	public EF_SOD(byte[] rawData) throws IOException 
	{
		this.rawData = rawData;
		this.signedData = SignedData.getInstance(parseSignedData(rawData));
	}

	/**
	 * Expects an application-tagged object wrapping a SEQUENCE whose element 0 is the content type
	 * OID and whose element 1 is a tagged object holding the SignedData SEQUENCE; any other shape
	 * makes the casts throw ClassCastException.
	 */
	private ASN1Sequence parseSignedData(byte[] rawData) throws IOException {
		ASN1InputStream asnInput = new ASN1InputStream(new ByteArrayInputStream(rawData));
		ASN1ApplicationSpecific dgApp = (ASN1ApplicationSpecific)asnInput.readObject();
		ASN1Sequence seq = (ASN1Sequence)dgApp.getObject();

		// the content type must be PKCS#7 signedData
		if (((ASN1ObjectIdentifier)seq.getObjectAt(0)).getId().equals("1.2.840.113549.1.7.2")) {
			// check showed successful, get the signed data
			ASN1TaggedObject taggedContent = ( ASN1TaggedObject ) seq.getObjectAt( 1 );
			// The tag number of the wrapper is not checked; only its inner object is returned.
			return ( ASN1Sequence ) taggedContent.getObject();
		} else throw new IOException("Signed data not found!");
	}

	/**
	 * Only the first entry of the signerInfos set is used, and any further signers are not looked
	 * at.
	 */
	private SignerInfo getSignerInfo() {
		if (signerInfo == null) {
			ASN1Set sinfo = signedData.getSignerInfos();
			signerInfo = SignerInfo.getInstance( (ASN1Sequence) sinfo.getObjectAt( 0 ) );	
		}
		return this.signerInfo;
	}

	/**
	 * Scans each attribute SEQUENCE, which holds an OID and a SET of values. It returns the first
	 * value of the first attribute whose OID matches the requested type, or null when none
	 * matches.
	 */
	private ASN1Encodable getAuthenticatedAttribute(AttributeType attributeType) {
		if(authenticatedAttributes==null) {
			authenticatedAttributes = getSignerInfo().getAuthenticatedAttributes(); 
		}
		Enumeration attributeEnum = authenticatedAttributes.getObjects();
		while (attributeEnum.hasMoreElements()) {
			ASN1Sequence attribute = ASN1Sequence.getInstance( attributeEnum.nextElement() );
			ASN1ObjectIdentifier aOid = ASN1ObjectIdentifier.getInstance( attribute.getObjectAt( 0 ) );
			switch(attributeType) {
			case contentType:{
				if (aOid.toString().equalsIgnoreCase("1.2.840.113549.1.9.3")) {
					// content-type attribute
					ASN1Set attributes = ASN1Set.getInstance( attribute.getObjectAt( 1 ) );
					return ASN1ObjectIdentifier.getInstance( attributes.getObjectAt( 0 ) );
				}
				// break leaves only the switch, so the loop goes on to the next attribute.
				break;
			}
			case signingTime: {
				if ( aOid.toString().equalsIgnoreCase("1.2.840.113549.1.9.5") ) {
					// signing-time attribute
					ASN1Set attributes = ASN1Set.getInstance( attribute.getObjectAt( 1 ) );
					ASN1Encodable timeStr = attributes.getObjectAt( 0 );
					return ASN1UTCTime.getInstance( timeStr );
				}
				break;
			}
			case messageDigest: {
				if ( aOid.toString().equalsIgnoreCase("1.2.840.113549.1.9.4") ) {
					// message-digest attribute
					ASN1Set attributes = ASN1Set.getInstance( attribute.getObjectAt( 1 ) );
					return ASN1OctetString.getInstance(attributes.getObjectAt( 0 ) );
				}
				break;
			}
			}
		}
		return null;
	}

	/**
	 * The encapsulated content octets are parsed again as a SEQUENCE. Element 1 is an algorithm
	 * identifier whose first entry is the hash OID, and element 2 is a SEQUENCE of (data group
	 * number, hash) pairs.
	 */
	public EF_SOD.DGHashInfo getDGHashInfo() {
		ContentInfo contentInfo = signedData.getEncapContentInfo();
		DEROctetString signedStructs = ( DEROctetString )contentInfo.getContent();
		ASN1Sequence hashSeq = ASN1Sequence.getInstance(signedStructs.getOctets());
		ASN1ObjectIdentifier digestAlgorithm = ASN1ObjectIdentifier.getInstance(ASN1Sequence.getInstance(hashSeq.getObjectAt(1)).getObjectAt(0));

		// The whole encoded content is stored as the bytes of the result, not only the hash list.
		EF_SOD.DGHashInfo result = new EF_SOD.DGHashInfo(signedStructs.getOctets(), digestAlgorithm);
		ASN1Sequence dgHash = ASN1Sequence.getInstance(hashSeq.getObjectAt(2));
		Enumeration seqEnum = dgHash.getObjects(); // through the sequence of DGs
		while( seqEnum.hasMoreElements() ) {
			ASN1Sequence obj = ASN1Sequence.getInstance( seqEnum.nextElement() );
			// Keys are "DG_" plus the decimal number, so number 1 gives "DG_1"; a repeated number
			// overwrites the earlier hash in the map.
			String dgNo = "DG_"+ASN1Integer.getInstance(obj.getObjectAt(0)).getValue().toString();
			byte[] dgHashBytes =	ASN1OctetString.getInstance(obj.getObjectAt(1)).getOctets();
			result.dgHashes.put(dgNo,dgHashBytes);
		}	
		return result;
	}

	/**
	 * Get the X509 certificate of the document signer from SOD.
	 * @return the X509 containing the Document Signer Public Key
	 * @throws Exception if there is no document signer certificate in SOD
	 */
	public Certificate getSigningCertificate() throws Exception
	{
		ASN1Set certs = signedData.getCertificates();
		// Only the first entry of the certificates set is used; it is re-encoded and handed to the
		// platform X.509 factory to get a java.security.cert.Certificate.
		org.bouncycastle.asn1.x509.Certificate cs = org.bouncycastle.asn1.x509.Certificate.getInstance( (ASN1Sequence) certs.getObjectAt( 0 ) );
		byte[] cbytes = cs.getEncoded();
		InputStream in = new ByteArrayInputStream(cbytes);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return factory.generateCertificate(in);
	}



	public int getVersion() {
		return this.signedData.getVersion().getValue().intValue();
	}

	public String getDigestAlgorithm() {
		// Returns the OID of the first algorithm in the SignedData digest algorithm set, as a
		// dotted string.
		return ASN1ObjectIdentifier.getInstance(((ASN1Sequence) this.signedData.getDigestAlgorithms().getObjectAt(0)).getObjectAt(0)).toString();
	}

	public byte[] getSignedData() throws IOException {
		// This lookup must come first because it fills authenticatedAttributes, which the next
		// line encodes; a missing content-type attribute gives null here and a
		// NullPointerException on the next line.
		ASN1ObjectIdentifier cType = (ASN1ObjectIdentifier)this.getAuthenticatedAttribute(AttributeType.contentType);
		if(cType.toString().equalsIgnoreCase("2.23.136.1.1.1")) { // ICAO MRTD data group content type
			// Returns the encoding of the whole signed attribute set rather than only one
			// attribute.
			return this.authenticatedAttributes.getEncoded();
		} else throw new IOException("ICAO MRTD content type not found!");
	}

	public Date getSignedSigningTime() throws ParseException {
		ASN1UTCTime signingTime = (ASN1UTCTime)this.getAuthenticatedAttribute(AttributeType.signingTime);
		// Returns null when there is no signing-time attribute; getAdjustedDate expands the
		// two-digit UTC year into a full year.
		return signingTime == null ? null : signingTime.getAdjustedDate();
	}
	
	public byte[] getSignedMessageDigest() {
		ASN1OctetString messageDigest = (ASN1OctetString)this.getAuthenticatedAttribute(AttributeType.messageDigest);
		// A missing message-digest attribute makes the lookup return null, and this line then
		// throws NullPointerException.
		return messageDigest.getOctets();
	}
	
	public String getSignedDataAlgorithm() {
		return this.getSignerInfo().getDigestAlgorithm().getAlgorithm().toString();
	}
	
	public byte[] getSignature() {
		// Returns the raw signature octets from the first SignerInfo.
		return ((ASN1OctetString)this.getSignerInfo().getEncryptedDigest().getLoadedObject()).getOctets();
	}
	
	public byte[] getBytes() {
		return rawData;
	}	
	
	
	/**
	 * Holds the encoded hash content, its algorithm OID as a string and a map from "DG_n" keys to
	 * hash bytes. getDGHashInfo fills the map through the field after construction.
	 */
	public static class DGHashInfo  
	{
		private final byte[] digest;
		private final String digestAlgorithm;
		private Map<String,byte[]> dgHashes = new HashMap<String,byte[]>();
		
		private DGHashInfo(byte[] digest, ASN1ObjectIdentifier digestAlgorithm)
		{
			super();
			this.digest = digest;
			this.digestAlgorithm = digestAlgorithm.toString();
		}
		
		public byte[] getBytes() {
			return digest;
		}
		
		public String getDigestAlgorithm() {
			return digestAlgorithm;
		}
		
		public Map<String,byte[]> getDGInfo() {
			return dgHashes;
		}
		
		public String[] getDGList() {
			// A HashMap keeps no key order, so the list is not sorted by data group number.
			return dgHashes.keySet().toArray(new String[0]);
		}
	}
	
	/**
	 * Selects which signed attribute OID getAuthenticatedAttribute looks for.
	 */
	private enum AttributeType {
		contentType,
		signingTime,
		messageDigest,
	}
}
