/*
 * Tests the travel document parsers DG11, EF_COM, DG2, DG7, TlvExtractor and EF_SOD on byte
 * structures built inside the test itself. The tlv helper nests BER-TLV blocks. The sod helper
 * builds a complete EF.SOD, signed with a fresh RSA key and a self-signed certificate. This lets
 * each parsed value be compared with the value that was put in. Tests share no state.
 */
package de.lormevex.androsmex.mrtd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The travel-document parsers over ICAO-shaped data built here. */
@RunWith(RobolectricTestRunner.class)
public class MrtdParsersTest {

    /**
     * Used by sod as the type of the encapsulated content, and also as the content-type signed
     * attribute unless a test passes another value.
     */
    private static final String ICAO_SOD = "2.23.136.1.1.1";
    private static final String SHA256 = NISTObjectIdentifiers.id_sha256.getId();
    /**
     * Signature algorithm for both the certificate and the SignerInfo, with the NULL parameters
     * that RSA identifiers carry.
     */
    private static final AlgorithmIdentifier SHA256_RSA =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);

    /** BER-TLV: a one- or two-byte tag, then a short, 81 or 82 length. */
    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        // The value is collected first because the length header depends on its size. The reset
        // below then reuses the stream to write the header followed by the value.
        byte[] v = o.toByteArray();
        o.reset();
        // A tag above 0xFF is written as two bytes, high byte first. Because write keeps only the
        // low eight bits, 0x5F2E gives 5F 2E.
        if (tag > 0xFF) o.write(tag >> 8);
        o.write(tag);
        // Length forms: 5 gives 05, 200 gives 81 C8, and 300 gives 82 01 2C, whose last byte comes
        // from the write below. Values must stay under 65536 bytes for this encoding.
        if (v.length > 0xFF) { o.write(0x82); o.write(v.length >> 8); } else if (v.length > 0x7F) o.write(0x81);
        o.write(v.length);
        o.writeBytes(v);
        return o.toByteArray();
    }

    @Test
    public void dg11ReadsTagsInListOrderLastRepeatWinsUnknownKeepsAlignment() throws Exception {
        // The tag list names 5F0E twice, so the second name, GIL<<EVA, is expected. No assertion
        // reads the value under 5F16, yet the fields after it still match their tags.
        DG11 dg11 = new DG11(tlv(0x6B, tlv(0x5C, Hex.decode("5F0E5F165F0E5F105F115F425F135F125F2B")),
                tlv(0x5F0E, "PEREZ<<ANA".getBytes()), tlv(0x5F16, new byte[] { 1 }), tlv(0x5F0E, "GIL<<EVA".getBytes()),
                tlv(0x5F10, "12345678Z".getBytes()), tlv(0x5F11, "SORIA".getBytes()),
                tlv(0x5F42, "C MAYOR 1<ALCALA<MADRID".getBytes()), tlv(0x5F13, "MEDICA".getBytes()),
                tlv(0x5F12, "600000000".getBytes()), tlv(0x5F2B, "19800102".getBytes())));
        assertEquals("GIL<<EVA", dg11.getName());
        assertEquals("12345678Z", dg11.getPersonalNumber());
        assertEquals("SORIA", dg11.getBirthPlace());
        // Address parts are separated by '<'. The ADDR constants pick one part, while 0 returns
        // the whole field as stored.
        assertEquals("C MAYOR 1", dg11.getAddress(DG11.ADDR_DIRECCION));
        assertEquals("ALCALA", dg11.getAddress(DG11.ADDR_LOCALIDAD));
        assertEquals("MADRID", dg11.getAddress(DG11.ADDR_PROVINCIA));
        assertEquals("C MAYOR 1<ALCALA<MADRID", dg11.getAddress(0));
        assertEquals("MEDICA", dg11.getProfession());
        assertEquals("600000000", dg11.getPhone());
        assertEquals("19800102", dg11.getBirthDate());
        // No title tag is present, so the getter returns an empty string, not null.
        assertEquals("", dg11.getTitle());
    }

    @Test
    public void dg11WithoutBirthDateAndWithAShortAddressGivesEmptyValues() throws Exception {
        // Only a name and a two-part address, with no birth date tag.
        DG11 dg11 = new DG11(tlv(0x6B, tlv(0x5C, Hex.decode("5F0E5F42")), tlv(0x5F0E, "GIL<<EVA".getBytes()),
                tlv(0x5F42, "C MAYOR 1<ALCALA".getBytes())));
        assertEquals("ALCALA", dg11.getAddress(DG11.ADDR_LOCALIDAD));
        // A missing address part also yields an empty string.
        assertEquals("", dg11.getAddress(DG11.ADDR_PROVINCIA));
        assertEquals("", dg11.getDateOfBirth());
        // Only the holder name and the start of the field after it are checked in toString.
        assertTrue(dg11.toString().contains("holderName=GIL<<EVA, holderIcaoName="));
    }

    @Test
    public void efComReadsVersionsAndTagList() {
        // Version digits come back split into pairs joined by dots: 0107 becomes 01.07 and 040000
        // becomes 04.00.00.
        EF_COM com = new EF_COM(tlv(0x60, tlv(0x5F01, "0107".getBytes()), tlv(0x5F36, "040000".getBytes()),
                tlv(0x5C, Hex.decode("61756B"))));
        assertEquals("01.07", com.getLDSVersion());
        assertEquals("04.00.00", com.getUnicodeVersion());
        // The tag list comes back as the raw value bytes of tag 5C.
        assertArrayEquals(Hex.decode("61756B"), com.getTagList());
    }

    @Test
    public void dg2AndDg7GiveTheImageBytes() throws Exception {
        // 300 bytes force the 82 length form. The distinct first byte makes any result shifted by
        // one byte fail the comparison.
        byte[] image = new byte[300];
        Arrays.fill(image, (byte) 0x5A);
        image[0] = (byte) 0xFF;
        // The 5F2E value starts with 46 zero bytes before the image, and only the image is
        // expected back.
        byte[] dg2 = tlv(0x75, tlv(0x7F61, tlv(0x02, new byte[] { 1 }),
                tlv(0x7F60, tlv(0xA1, tlv(0x80, new byte[] { 1, 1 })), tlv(0x5F2E, new byte[46], image))));
        assertArrayEquals(image, new DG2(dg2).getImageBytes());
        // DG7 carries the image directly as the value of 5F43.
        assertArrayEquals(image, new DG7(tlv(0x67, tlv(0x02, new byte[] { 1 }), tlv(0x5F43, image))).getImageBytes());
    }

    @Test
    public void tlvExtractorReadsShortAnd81And82Lengths() {
        // 5, 200 and 300 exercise the short, 81 and 82 length forms.
        for (int n : new int[] { 5, 200, 300 }) {
            byte[] b = tlv(0x5C, new byte[n]), s = tlv(0x5F2E, new byte[n]);
            // The whole block, tag and length included, is expected back from inside the enclosing
            // 60 block.
            assertArrayEquals(b, TlvExtractor.findByteTaggedBlock((byte) 0x5C, tlv(0x60, b, s), 1));
            assertArrayEquals(s, TlvExtractor.findShortTaggedBlock((short) 0x5F2E, tlv(0x60, b, s), 2));
        }
        byte[] t = tlv(0x9F1A, new byte[] { 7, 8 });
        // A two-byte tag is found after a preceding one-byte-tag block.
        assertArrayEquals(t, TlvExtractor.findShortTaggedBlock((short) 0x9F1A, tlv(0x60, tlv(0x5C, new byte[3]), t), 2));
        // Input with no such tag, a tag with no length byte, and a length of 5 followed by only
        // one value byte all give null rather than an exception.
        assertNull(TlvExtractor.findByteTaggedBlock((byte) 0x5C, new byte[4], 0));
        assertNull(TlvExtractor.findByteTaggedBlock((byte) 0x5C, new byte[] { 0, 0x5C }, 0));
        assertNull(TlvExtractor.findByteTaggedBlock((byte) 0x5C, new byte[] { 0x5C, 5, 1 }, 0));
        assertNull(TlvExtractor.findShortTaggedBlock((short) 0x5F2E, new byte[] { 0x5F, 0x2E }, 0));
    }

    @Test
    public void efSodGivesHashesAlgorithmsSignedAttributesAndSigner() throws Exception {
        // A fresh key for each run; no assertion depends on its values.
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // LDS object with version 0, SHA-256, and hashes for groups 1 and 11, where each hash is
        // two bytes equal to the group number.
        byte[] lds = new DERSequence(new ASN1Encodable[] { new ASN1Integer(0), new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                new DERSequence(new ASN1Encodable[] { dgHash(1), dgHash(11) }) }).getEncoded();
        // Fixed time so the signing-time attribute can be compared exactly.
        Date time = new Date(1600000000000L);
        EF_SOD sod = new EF_SOD(sod(kp, lds, time, ICAO_SOD, CMSObjectIdentifiers.signedData));

        EF_SOD.DGHashInfo info = sod.getDGHashInfo();
        // Group numbers become map keys of the form DG_n.
        assertEquals(new HashSet<>(Arrays.asList("DG_1", "DG_11")), info.getDGInfo().keySet());
        assertArrayEquals(new byte[] { 11, 11 }, info.getDGInfo().get("DG_11"));
        assertEquals(SHA256, info.getDigestAlgorithm());
        assertArrayEquals(lds, info.getBytes());
        assertEquals(SHA256, sod.getDigestAlgorithm());
        assertEquals(SHA256, sod.getSignedDataAlgorithm());
        // Must equal the SHA-256 of the LDS bytes, as sod placed it in the messageDigest
        // attribute.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(lds), sod.getSignedMessageDigest());
        // UTCTime keeps only whole seconds; 1600000000000 ms divides evenly by 1000, so the value
        // survives the round trip.
        assertEquals(time, sod.getSignedSigningTime());

        // The certificate is the self-signed one that sod embeds for the test key.
        X509Certificate cert = (X509Certificate) sod.getSigningCertificate();
        assertEquals(kp.getPublic(), cert.getPublicKey());
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(cert);
        // getSignedData must return the encoded signed attributes, since those are the bytes sod
        // signed; otherwise verification fails.
        v.update(sod.getSignedData());
        assertTrue(v.verify(sod.getSignature()));
    }

    @Test
    public void efSodWithoutSigningTimeGivesNoTime() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // A null time makes sod leave out the signingTime attribute.
        assertNull(new EF_SOD(sod(kp, new DERSequence(new ASN1Integer(0)).getEncoded(), null, ICAO_SOD,
                CMSObjectIdentifiers.signedData)).getSignedSigningTime());
    }

    @Test
    public void efSodRejectsOtherContentTypes() throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] lds = new DERSequence(new ASN1Integer(0)).getEncoded();
        try {
            // The outer ContentInfo type is data instead of signedData, and the constructor must
            // throw IOException.
            new EF_SOD(sod(kp, lds, new Date(), ICAO_SOD, CMSObjectIdentifiers.data));
            fail();
        } catch (IOException expected) { }
        try {
            // The outer type is correct but the content-type attribute differs; an IOException
            // from either the constructor or getSignedData is accepted.
            new EF_SOD(sod(kp, lds, new Date(), "1.2.840.113549.1.7.1", CMSObjectIdentifiers.signedData)).getSignedData();
            fail();
        } catch (IOException expected) { }
    }

    /**
     * Hash entry for group dg: the number and two bytes equal to it, so 11 gives 11 and 0B 0B.
     */
    private static DERSequence dgHash(int dg) {
        return new DERSequence(new ASN1Encodable[] { new ASN1Integer(dg), new DEROctetString(new byte[] { (byte) dg, (byte) dg }) });
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /** EF.SOD: tag 77 around a CMS ContentInfo whose SignedData is signed by a self-signed certificate. */
    private static byte[] sod(KeyPair kp, byte[] lds, Date time, String attrType, ASN1ObjectIdentifier outerType)
            throws Exception {
        // The same name serves as issuer and subject, and serial 7 matches the SignerIdentifier
        // below, so the signer refers to this certificate.
        X500Name dn = new X500Name("CN=Document Signer,C=ES");
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(7));
        g.setSignature(SHA256_RSA);
        g.setIssuer(dn);
        g.setSubject(dn);
        g.setStartDate(new Time(new Date(0)));
        g.setEndDate(new Time(new Date(2000000000000L)));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = g.generateTBSCertificate();
        // The certificate is assembled by hand: the TBS part, the algorithm, and the signature
        // over the TBS bytes made with the same key.
        Certificate cert = Certificate.getInstance(new DERSequence(new ASN1Encodable[] {
                tbs, SHA256_RSA, new DERBitString(sign(kp.getPrivate(), tbs.getEncoded())) }));

        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        ASN1EncodableVector v = new ASN1EncodableVector();
        // attrType lets a test put a mismatching content type into the signed attributes.
        v.add(new Attribute(CMSAttributes.contentType, new DERSet(new ASN1ObjectIdentifier(attrType))));
        if (time != null) v.add(new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(time))));
        v.add(new Attribute(CMSAttributes.messageDigest,
                new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(lds)))));
        // The signature covers the DER encoding of this set, which is what CMS prescribes for
        // signed attributes.
        DERSet attrs = new DERSet(v);
        SignerInfo si = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(dn, BigInteger.valueOf(7))), sha256,
                attrs, SHA256_RSA, new DEROctetString(sign(kp.getPrivate(), attrs.getEncoded())), null);
        // The encapsulated content is always ICAO_SOD with the LDS bytes, and the certificate set
        // holds the single certificate.
        SignedData sd = new SignedData(new DERSet(sha256), new ContentInfo(new ASN1ObjectIdentifier(ICAO_SOD),
                new DEROctetString(lds)), new DERSet(cert), null, new DERSet(si));
        // outerType lets a test give the wrong outer type. The whole ContentInfo is wrapped in tag
        // 77.
        return tlv(0x77, new ContentInfo(outerType, sd).getEncoded());
    }
}
