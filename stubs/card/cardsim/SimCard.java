/*
 * Stand-in (tests only): a simulated identity card behind ShadowSimIsoDep. Every answer is computed from the request
 * with BouncyCastle and the keys of card.p12: PACE-ECDH-GM-AES-CBC-CMAC-128 (brainpoolP256r1, CAN), AES secure
 * messaging, the file system (MF, 2F03, 601F, the PKCS#15 directory, compressed certificates), SELECT, READ BINARY,
 * VERIFY (PIN, age), MSE, PSO, INTERNAL AUTHENTICATE, GET DATA.
 *
 * card.p12 (store password 123456: keytool refuses passwords under 6 characters) was made once with:
 *   KS="-keystore card.p12 -storetype PKCS12 -storepass 123456"; V="-startdate 2024/01/01 -validity 9125"
 *   keytool -genkeypair $KS $V -alias ca -keyalg RSA -keysize 2048 -dname "CN=AC SIMULADA DE PRUEBAS, O=CARDSIM, C=ES" \
 *     -ext bc:c=ca:true -ext ku:c=keyCertSign,cRLSign
 *   keytool -genkeypair $KS $V -alias auth -keyalg RSA -keysize 2048 -dname "CN=PRUEBA SIMULADA\, MARIA (AUTENTICACION), \
 *     SERIALNUMBER=99999999R, GIVENNAME=MARIA, SURNAME=PRUEBA SIMULADA, C=ES"
 *   keytool -certreq $KS -alias auth -file auth.csr
 *   keytool -gencert $KS $V -alias ca -infile auth.csr -outfile auth.crt -ext ku:c=digitalSignature -ext eku=clientAuth
 *   keytool -importcert $KS -alias auth -file auth.crt -noprompt
 *   (the same four steps for alias sign, CN=PRUEBA SIMULADA\, MARIA (FIRMA), with -ext ku:c=nonRepudiation; that
 *   critical key usage makes Signature.initVerify(certificate) refuse it: verify with getPublicKey())
 */
package cardsim;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/** A simulated card: {@code new SimCard(can, pin)}, then {@code ShadowSimIsoDep.insert(card)}. */
public class SimCard {

    static final byte[] PACE_OID = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02 };
    static final String[] LABELS = { "CertAutenticacion", "CertFirmaDigital", "CertCAIntermediaDGP" };
    static final int MF = 0x3F00, DIR = 0, IDENTITY = 0x2F03, COMPONENT = 0x601F, CERT_FILE = 0x6081, KEY_FILE = 0x0101;
    private static final ECParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] can;
    private final byte[] pin;
    private final X509Certificate[] certs = new X509Certificate[3]; // auth, sign, CA
    private final PrivateKey[] keys = new PrivateKey[2];

    private String birthDate = "19800101";
    private boolean tamperNextMac;
    private boolean badSignature;
    private boolean removed;
    private int pinTries = 3;

    // Estado que se pierde al alimentar la tarjeta de nuevo
    private int paceStep;
    private byte[] nonce;
    private ECPoint paceG;
    private ECPoint cardEph;
    private ECPoint termEph;
    private BigInteger cardSk;
    private byte[] kEnc;
    private byte[] kMac;
    private byte[] ssc;
    private boolean paced;
    private boolean pinOk;
    private int selected = -1;
    private int dstKey = -1;
    private boolean restoreAfter;

    /** @param can CAN printed on the card; @param pin the holder's PIN. Loads /cardsim/card.p12 from the class path. */
    public SimCard(final String can, final String pin) {
        this.can = can.getBytes();
        this.pin = pin.getBytes();
        try (InputStream in = SimCard.class.getResourceAsStream("/cardsim/card.p12")) {
            final KeyStore ks = KeyStore.getInstance("PKCS12");
            final char[] pw = "123456".toCharArray();
            ks.load(in, pw);
            final String[] aliases = { "auth", "sign", "ca" };
            for (int n = 0; n < 3; n++) {
                certs[n] = (X509Certificate) ks.getCertificate(aliases[n]);
            }
            keys[0] = (PrivateKey) ks.getKey("auth", pw);
            keys[1] = (PrivateKey) ks.getKey("sign", pw);
        } catch (final Exception e) {
            throw new IllegalStateException("card.p12: " + e, e);
        }
    }

    /** Holder's birth date, YYYYMMDD (default 19800101), compared by VERIFY age. */
    public void setBirthDate(final String yyyymmdd) {
        this.birthDate = yyyymmdd;
    }

    /** The next secure-messaging answer carries a wrong MAC. */
    public void setTamperNextMac(final boolean tamper) {
        this.tamperNextMac = tamper;
    }

    /** The signing certificate on the card then carries a signature that does not match the CA. */
    public void setBadSignature(final boolean bad) {
        this.badSignature = bad;
    }

    /** Takes the card out of the field (true): the IsoDep then throws TagLostException("Tag was lost."). */
    public void setRemoved(final boolean out) {
        this.removed = out;
        powerUp();
    }

    boolean isRemoved() {
        return removed;
    }

    byte[] getHistoricalBytes() {
        return cat(new byte[] { 0x00, 0x73 }, serial());
    }

    /** Field off and on again (IsoDep.close, removal): the card starts again without a session, PIN state or selection. */
    synchronized void powerUp() {
        paceStep = 0;
        kEnc = null;
        kMac = null;
        paced = false;
        pinOk = false;
        selected = -1;
        dstKey = -1;
    }

    /** One APDU in, the card's answer out. */
    synchronized byte[] transceive(final byte[] apdu) {
        final Apdu c = new Apdu(apdu);
        if ((c.cla & 0x0C) != 0x0C) {
            if (c.ins == 0x22 && c.p1 == (byte) 0xC1 && c.p2 == (byte) 0xA4) {
                kEnc = null; // MSE SET AT en claro: empieza un PACE nuevo
                paced = false;
            } else if (paced) {
                kEnc = null; // orden en claro tras PACE: sesion rota
                return sw(0x6987);
            }
            final byte[][] r = process(c);
            return cat(r[0], r[1]);
        }
        if (kEnc == null) {
            return sw(0x6988);
        }
        try {
            return secure(c);
        } catch (final Exception e) {
            kEnc = null;
            return sw(0x6988);
        }
    }

    private byte[] secure(final Apdu c) throws Exception {
        inc();
        byte[] do87 = new byte[0], do97 = new byte[0], mac = null;
        for (int p = 0; p < c.data.length;) {
            final int[] tl = tl(c.data, p);
            final byte[] whole = Arrays.copyOfRange(c.data, p, tl[1] + tl[2]);
            if (tl[0] == 0x87) {
                do87 = whole;
            } else if (tl[0] == 0x97) {
                do97 = whole;
            } else if (tl[0] == 0x8E) {
                mac = Arrays.copyOfRange(c.data, tl[1], tl[1] + tl[2]);
            }
            p = tl[1] + tl[2];
        }
        final byte[] header = { c.cla, c.ins, c.p1, c.p2 };
        if (mac == null || !MessageDigest.isEqual(mac, mac(cat(ssc, pad(header), do87, do97)))) {
            kEnc = null;
            return sw(0x6988);
        }
        final Apdu inner = new Apdu();
        inner.cla = (byte) (c.cla & ~0x0C);
        inner.ins = c.ins;
        inner.p1 = c.p1;
        inner.p2 = c.p2;
        final int[] tl87 = do87.length > 0 ? tl(do87, 0) : null;
        inner.data = tl87 == null ? new byte[0]
                : unpad(aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(do87, tl87[1] + 1, tl87[1] + tl87[2])));
        // Le inside DO 97 is read from its third byte only, so a two-byte Le there is cut to its
        // first byte, whereas secure messaging lets DO 97 carry an extended Le; a value of 00
        // gives 256.
        inner.le = do97.length > 0 ? (do97[2] == 0 ? 256 : do97[2] & 0xFF) : -1;
        final byte[][] r = process(inner);
        inc();
        byte[] r87 = new byte[0];
        if (r[0].length > 0) {
            r87 = tlv(0x87, cat(new byte[] { 1 }, aes(Cipher.ENCRYPT_MODE, pad(r[0]))));
        }
        final byte[] r99 = tlv(0x99, r[1]);
        final byte[] rMac = mac(cat(ssc, r87, r99));
        if (tamperNextMac) {
            tamperNextMac = false;
            rMac[0] ^= 0x01;
        }
        if (restoreAfter) {
            restoreAfter = false;
            ssc = new byte[16];
        }
        return cat(r87, r99, tlv(0x8E, rMac), sw(0x9000));
    }

    /** The command itself (plain form): {data, SW}. */
    private byte[][] process(final Apdu c) {
        try {
            switch (c.ins) {
            case (byte) 0xA4: return select(c);
            case (byte) 0xB0: return readBinary(c);
            case 0x20: return verify(c);
            case 0x22: return mse(c);
            case (byte) 0x86: return pace(c);
            case 0x2A: return pso(c);
            case (byte) 0x88: return c.p2 == 1 || c.p2 == 2 ? ok(rsa(c.p2 - 1, c.data)) : err(0x6A88);
            // Any P1-P2 gets the same 8-byte serial wrapped in the requested tag, unlike ISO
            // 7816-4 GET DATA, which returns the data object that P1-P2 names; P1 0 gives a
            // one-byte tag, otherwise P1 and P2 form a two-byte tag.
            case (byte) 0xCA: return ok(tlv(c.p1 == 0 ? c.p2 & 0xFF : ((c.p1 & 0xFF) << 8) | (c.p2 & 0xFF), serial()));
            default: return err(0x6D00);
            }
        } catch (final Exception e) {
            return err(0x6F00);
        }
    }

    private byte[][] select(final Apdu c) throws Exception {
        int fid;
        if (c.p1 == 0x04) {
            if (c.data.length > 0 && !Arrays.equals(c.data, "Master.File".getBytes())) {
                return err(0x6A82);
            }
            fid = MF;
        } else if (c.data.length == 0) {
            fid = DIR;
        } else {
            // Only the last two data bytes are taken as the file ID, so a path or parent DF in the
            // data is ignored and that ID is looked up directly, where ISO 7816-4 would resolve
            // the path from the MF or current DF.
            fid = ((c.data[c.data.length - 2] & 0xFF) << 8) | (c.data[c.data.length - 1] & 0xFF);
        }
        final byte[] content = file(fid);
        if (content == null) {
            return err(0x6A82);
        }
        selected = fid;
        return ok(tlv(0x62, cat(tlv(0x80, new byte[] { (byte) (content.length >> 8), (byte) content.length }),
                tlv(0x83, new byte[] { (byte) (fid >> 8), (byte) fid }))));
    }

    private byte[][] readBinary(final Apdu c) throws Exception {
        if (selected < 0 || selected == MF) {
            return err(0x6986);
        }
        final byte[] content = file(selected);
        // Bit 8 of P1 is dropped and the rest forms a 15-bit offset, so P1 never names a short EF
        // identifier here; under ISO 7816-4, bit 8 set means P1 carries one and only P2 is the
        // offset.
        final int offset = ((c.p1 & 0x7F) << 8) | (c.p2 & 0xFF);
        if (offset > content.length) {
            return err(0x6B00);
        }
        final int len = c.le <= 0 ? 256 : c.le;
        return ok(Arrays.copyOfRange(content, offset, Math.min(content.length, offset + len)));
    }

    private byte[][] verify(final Apdu c) {
        final String text = new String(c.data);
        if ((c.p1 != 0 || c.p2 != 0) && text.matches("\\d{8}")) {
            return ok(new byte[] { (byte) (birthDate.compareTo(text) <= 0 ? 1 : 0) });
        }
        if (pinTries == 0) {
            return err(0x6983);
        }
        if (c.data.length == 0) {
            return err(0x63C0 | pinTries);
        }
        if (MessageDigest.isEqual(c.data, pin)) {
            pinTries = 3;
            pinOk = true;
            return ok(new byte[0]);
        }
        pinOk = false;
        return err(--pinTries == 0 ? 0x6983 : 0x63C0 | pinTries);
    }

    private byte[][] mse(final Apdu c) {
        final int p1p2 = ((c.p1 & 0xFF) << 8) | (c.p2 & 0xFF);
        if (p1p2 == 0xC1A4) {
            if (kEnc != null) {
                return ok(new byte[0]); // MSE SET AT AuthKey dentro de la sesion
            }
            final byte[] oid = find(c.data, 0x80);
            final byte[] ref = find(c.data, 0x83);
            if (!Arrays.equals(oid, PACE_OID) || ref == null || ref[0] != 0x02) {
                paceStep = 0;
                return err(0x6A80);
            }
            paceStep = 1;
            return ok(new byte[0]);
        }
        if (c.p1 == (byte) 0xF3) {
            restoreAfter = c.p2 == 0 && kEnc != null;
            return c.p2 == 0 || c.p2 == 1 ? ok(new byte[0]) : err(0x6A88);
        }
        if (p1p2 == 0x41B6) {
            final byte[] ref = find(c.data, 0x84);
            final byte[] path = find(c.data, 0x81);
            int key = -1;
            if (ref != null && ref.length == 1 && (ref[0] == 1 || ref[0] == 2)) {
                key = ref[0] - 1;
            } else if (path != null && path.length >= 2) {
                key = (((path[path.length - 2] & 0xFF) << 8) | (path[path.length - 1] & 0xFF)) - KEY_FILE;
            } else if (ref == null) {
                return ok(new byte[0]); // DST de verificacion
            }
            if (key != 0 && key != 1) {
                return err(0x6A88);
            }
            dstKey = key;
            return ok(new byte[0]);
        }
        return p1p2 == 0x81B6 ? ok(new byte[0]) : err(0x6A86);
    }

    private byte[][] pso(final Apdu c) throws Exception {
        // PSO with P1 00 and P2 BE answers success without looking at the data, whereas in ISO
        // 7816-8 that is VERIFY CERTIFICATE and the card checks the certificate it is sent.
        if (c.p1 == 0x00 && c.p2 == (byte) 0xBE) {
            return ok(new byte[0]);
        }
        if (c.p1 != (byte) 0x9E || c.p2 != (byte) 0x9A) {
            return err(0x6A86);
        }
        if (!pinOk) {
            return err(0x6982);
        }
        if (dstKey < 0) {
            return err(0x6985);
        }
        return ok(rsa(dstKey, c.data));
    }

    private byte[] rsa(final int key, final byte[] data) throws Exception {
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys[key]);
        return cipher.doFinal(data);
    }

    /** PACE card side (ICAO 9303 part 11, generic mapping). */
    private byte[][] pace(final Apdu c) throws Exception {
        final byte[] body = find(c.data, 0x7C);
        final int step = paceStep;
        paceStep = 0;
        if (body == null || step == 0 || kEnc != null) {
            return err(0x6985);
        }
        final BigInteger n = CURVE.getN();
        if (step == 1 && body.length == 0) {
            nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kdf(can, 3), "AES"), new IvParameterSpec(new byte[16]));
            paceStep = 2;
            return ok(tlv(0x7C, tlv(0x80, cipher.doFinal(nonce))));
        }
        if (step == 2 && find(body, 0x81) != null) {
            final BigInteger sk = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            final ECPoint h = CURVE.getCurve().decodePoint(find(body, 0x81)).multiply(sk);
            paceG = CURVE.getG().multiply(new BigInteger(1, nonce)).add(h).normalize();
            paceStep = 3;
            return ok(tlv(0x7C, tlv(0x82, CURVE.getG().multiply(sk).normalize().getEncoded(false))));
        }
        if (step == 3 && find(body, 0x83) != null) {
            cardSk = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            cardEph = paceG.multiply(cardSk).normalize();
            termEph = CURVE.getCurve().decodePoint(find(body, 0x83)).normalize();
            paceStep = 4;
            return ok(tlv(0x7C, tlv(0x84, cardEph.getEncoded(false))));
        }
        if (step == 4 && find(body, 0x85) != null) {
            final byte[] k = BigIntegers.asUnsignedByteArray(32,
                    termEph.multiply(cardSk).normalize().getAffineXCoord().toBigInteger());
            final byte[] enc = kdf(k, 1), macKey = kdf(k, 2);
            if (!MessageDigest.isEqual(find(body, 0x85), token(macKey, cardEph))) {
                return err(0x6300);
            }
            kEnc = enc;
            kMac = macKey;
            ssc = new byte[16];
            paced = true;
            return ok(tlv(0x7C, tlv(0x86, token(macKey, termEph))));
        }
        return err(0x6985);
    }

    private static byte[] token(final byte[] macKey, final ECPoint pk) {
        final byte[] input = tlv(0x7F49, cat(tlv(0x06, PACE_OID), tlv(0x86, pk.getEncoded(false))));
        return Arrays.copyOf(cmac(macKey, input), 8);
    }

    private static byte[] kdf(final byte[] secret, final int counter) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-1").digest(cat(secret, new byte[] { 0, 0, 0, (byte) counter }));
        return Arrays.copyOf(digest, 16);
    }

    /** Contents of a file, computed from the card's keys and settings; null if there is no such file. */
    private byte[] file(final int fid) throws Exception {
        if (fid == MF) {
            return new byte[0];
        } else if (fid == IDENTITY) {
            return cat("IDESP".getBytes(), serial());
        } else if (fid == COMPONENT) {
            return certs[2].getEncoded();
        } else if (fid == DIR) {
            return directory();
        } else if (fid >= CERT_FILE && fid <= CERT_FILE + 2) {
            final byte[] der = certs[fid - CERT_FILE].getEncoded();
            if (badSignature && fid == CERT_FILE + 1) {
                der[der.length - 1] ^= 0x01; // ultimo byte de la firma
            }
            final Deflater deflater = new Deflater();
            deflater.setInput(der);
            deflater.finish();
            final byte[] buf = new byte[der.length + 64];
            final int len = deflater.deflate(buf);
            deflater.end();
            return cat(le32(der.length), le32(len), Arrays.copyOf(buf, len), new byte[fid - CERT_FILE]);
        }
        return null;
    }

    /** PKCS#15 directory: the three certificate objects, then the two private-key objects. */
    private byte[] directory() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = 0; n < 3; n++) {
            final ASN1Encodable[] klass = n == 2 ? new ASN1Encodable[] { new DEROctetString(id(n)), ASN1Boolean.TRUE }
                    : new ASN1Encodable[] { new DEROctetString(id(n)) };
            out.write(object(n, new DERSequence(klass), new DERSequence(path(MF, CERT_FILE + n))));
        }
        for (int n = 0; n < 2; n++) {
            // PKCS#15 KeyUsageFlags: sign (bit 2); la de firma ademas nonRepudiation (bit 9)
            final DERBitString usage = n == 0 ? new DERBitString(new byte[] { 0x20 }, 5)
                    : new DERBitString(new byte[] { 0x20, 0x40 }, 6);
            out.write(object(n, new DERSequence(new ASN1Encodable[] { new DEROctetString(id(n)), usage, new ASN1Integer(n + 1) }),
                    new DERSequence(new ASN1Encodable[] { path(MF, KEY_FILE + n), new ASN1Integer(2048) })));
        }
        return out.toByteArray();
    }

    private static byte[] object(final int n, final DERSequence klass, final DERSequence type) throws Exception {
        return new DERSequence(new ASN1Encodable[] { new DERSequence(new DERUTF8String(LABELS[n])), klass,
                new DERTaggedObject(true, 1, type) }).getEncoded();
    }

    private static DERSequence path(final int df, final int ef) {
        return new DERSequence(new DEROctetString(new byte[] { (byte) (df >> 8), (byte) df, (byte) (ef >> 8), (byte) ef }));
    }

    /** PKCS#15 iD: SHA-1 of the certificate's public key. */
    private byte[] id(final int n) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(certs[n].getPublicKey().getEncoded());
    }

    private byte[] serial() {
        return BigIntegers.asUnsignedByteArray(8, certs[0].getSerialNumber().mod(BigInteger.ONE.shiftLeft(64)));
    }

    // ---- secure messaging helpers ----

    private void inc() {
        for (int i = 15; i >= 0 && ++ssc[i] == 0; i--) {
            // acarreo
        }
    }

    private byte[] aes(final int mode, final byte[] data) throws Exception {
        final Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kEnc, "AES"));
        final Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(mode, new SecretKeySpec(kEnc, "AES"), new IvParameterSpec(ecb.doFinal(ssc)));
        return cbc.doFinal(data);
    }

    private byte[] mac(final byte[] data) {
        return Arrays.copyOf(cmac(kMac, pad(data)), 8);
    }

    private static byte[] cmac(final byte[] key, final byte[] data) {
        final CMac cmac = new CMac(new AESEngine());
        cmac.init(new KeyParameter(key));
        cmac.update(data, 0, data.length);
        final byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        return out;
    }

    static byte[] pad(final byte[] data) {
        final byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        out[data.length] = (byte) 0x80;
        return out;
    }

    static byte[] unpad(final byte[] data) {
        int i = data.length - 1;
        while (i > 0 && data[i] == 0) {
            i--;
        }
        return Arrays.copyOf(data, i);
    }

    // ---- byte helpers ----

    static byte[] cat(final byte[]... parts) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] tlv(final int tag, final byte[] value) {
        final byte[] t = tag > 0xFF ? new byte[] { (byte) (tag >> 8), (byte) tag } : new byte[] { (byte) tag };
        final int n = value.length;
        final byte[] l = n < 0x80 ? new byte[] { (byte) n }
                : n < 0x100 ? new byte[] { (byte) 0x81, (byte) n } : new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n };
        return cat(t, l, value);
    }

    /** {tag, value offset, value length} of the TLV at {@code p}. */
    static int[] tl(final byte[] b, int p) {
        int tag = b[p++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            tag = (tag << 8) | (b[p++] & 0xFF);
        }
        int len = b[p++] & 0xFF;
        if (len > 0x80) {
            final int n = len - 0x80;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (b[p++] & 0xFF);
            }
        }
        return new int[] { tag, p, len };
    }

    /** Value of the first TLV with {@code tag} at the top level of {@code b}, or null. */
    static byte[] find(final byte[] b, final int tag) {
        for (int p = 0; p < b.length;) {
            final int[] tl = tl(b, p);
            if (tl[0] == tag) {
                return Arrays.copyOfRange(b, tl[1], tl[1] + tl[2]);
            }
            p = tl[1] + tl[2];
        }
        return null;
    }

    private static byte[] le32(final int v) {
        return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
    }

    private static byte[] sw(final int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    private static byte[][] ok(final byte[] data) {
        return new byte[][] { data, sw(0x9000) };
    }

    private static byte[][] err(final int sw) {
        return new byte[][] { new byte[0], sw(sw) };
    }

    /** A command APDU (short or extended length). */
    private static final class Apdu {
        byte cla, ins, p1, p2;
        byte[] data = new byte[0];
        int le = -1;

        Apdu() {
        }

        Apdu(final byte[] a) {
            cla = a[0];
            ins = a[1];
            p1 = a[2];
            p2 = a[3];
            if (a.length == 5) {
                le = a[4] & 0xFF;
            } else if (a.length > 5 && a[4] == 0 && a.length >= 7) {
                if (a.length == 7) {
                    le = ((a[5] & 0xFF) << 8) | (a[6] & 0xFF);
                } else {
                    final int lc = ((a[5] & 0xFF) << 8) | (a[6] & 0xFF);
                    data = Arrays.copyOfRange(a, 7, 7 + lc);
                    // When Le follows the data in an extended APDU its value is not read: le
                    // becomes 0, which readBinary treats as 256 bytes, where ISO 7816-4 takes the
                    // two Le bytes as the expected length (0000 meaning 65536).
                    le = a.length > 7 + lc ? 0 : -1;
                }
            } else if (a.length > 5) {
                final int lc = a[4] & 0xFF;
                data = Arrays.copyOfRange(a, 5, 5 + lc);
                le = a.length > 5 + lc ? a[5 + lc] & 0xFF : -1;
            }
        }
    }
}
