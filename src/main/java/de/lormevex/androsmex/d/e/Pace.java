/*
 * Runs PACE against the card through the plain CardHandler and turns the shared secret into a
 * SecureMessagingSession. MSE SET AT chooses the protocol and the CAN. Four GENERAL AUTHENTICATE
 * steps then exchange the encrypted nonce, the mapping keys, the ephemeral keys and the
 * authentication tokens. Each step needs values from the one before, so their order is fixed. The
 * private helpers build the 7C exchanges, derive keys and compute tokens with the padding, CMAC
 * and TLV routines of SecureMessagingSession.
 */
package de.lormevex.androsmex.d.e;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

import de.lormevex.androsmex.d.CardHandler;
import de.lormevex.androsmex.d.d.CommandApdu;
import de.lormevex.androsmex.d.d.MseCommand;
import es.gob.ralmetro.apdu.connection.secure.SecureChannelException;

/**
 * PACE-ECDH-GM-AES-CBC-CMAC-128 on brainpoolP256r1 with the CAN (password reference 2), ICAO 9303 part 11.
 */
public final class Pace {

    private static final String OID = "0.4.0.127.0.7.2.2.4.2.2"; //$NON-NLS-1$
    /**
     * The same bytes MseCommand.setProtocol produces from OID: the DER value without tag 06 and
     * its length, used inside the tokens.
     */
    private static final byte[] OID_BYTES = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02 };

    private Pace() {
    }

    /** Runs PACE over the handler (which must have no session yet) and returns the secure messaging session.
     * @throws SecureChannelException if a token is wrong: the CAN is not the card's */
    public static SecureMessagingSession establish(final CardHandler handler, final String can) throws IOException {
        final X9ECParameters curve = ECNamedCurveTable.getByName("brainpoolP256r1"); //$NON-NLS-1$
        final SecureRandom random = new SecureRandom();

        final MseCommand mse = new MseCommand(MseCommand.Type.AuthKey);
        mse.setProtocol(OID);
        mse.setReference(new byte[] { 0x02 });
        mse.send(handler);

        // 1. Nonce cifrado con K_pi
        final byte[] z = generalAuthenticate(handler, 0x10, 0x80, null);
        // K_pi comes from the CAN with counter 3; decrypting gives the nonce s, read as a positive
        // integer.
        final BigInteger s = new BigInteger(1, aes(kdf(can.getBytes(StandardCharsets.US_ASCII), 3), z));

        // 2. Generic mapping: G' = s*G + H
        final BigInteger skMap = key(curve, random);
        // Our mapping public key goes out under tag 81 and the card's comes back; each side
        // applies its own mapping private key, so both reach the same point H, here pkMapCard
        // times skMap.
        final ECPoint pkMapCard = curve.getCurve().decodePoint(
            generalAuthenticate(handler, 0x10, 0x81, curve.getG().multiply(skMap).getEncoded(false)));
        // normalize() gives affine coordinates before the point is reused as a generator.
        final ECPoint mappedG = curve.getG().multiply(s).add(pkMapCard.multiply(skMap)).normalize();

        // 3. Claves efimeras sobre G'
        final BigInteger skEph = key(curve, random);
        final byte[] pkEph = mappedG.multiply(skEph).getEncoded(false);
        final byte[] pkEphCard = generalAuthenticate(handler, 0x10, 0x83, pkEph);
        // The shared secret is the affine x coordinate of the card's ephemeral key times ours, 32
        // bytes on this curve.
        final byte[] secret = curve.getCurve().decodePoint(pkEphCard).multiply(skEph).normalize()
            .getAffineXCoord().getEncoded();
        // Counters 1 and 2 give the encryption and MAC keys from the same secret.
        final byte[] kEnc = kdf(secret, 1);
        final byte[] kMac = kdf(secret, 2);

        // 4. Tokens de autenticacion
        final byte[] cardToken;
        try {
            // Our token is computed over the card's ephemeral key and sent with CLA 00 to end the
            // chain. A refusal surfaces as StatusWordException and means the derived keys differ,
            // which happens when the CAN is wrong.
            cardToken = generalAuthenticate(handler, 0x00, 0x85, token(kMac, pkEphCard));
        } catch (final StatusWordException ex) {
            throw new SecureChannelException("La tarjeta rechaza el token PACE: CAN incorrecto", ex); //$NON-NLS-1$
        }
        // The card's token must be computed over our own ephemeral key.
        if (!Arrays.equals(cardToken, token(kMac, pkEph))) {
            throw new SecureChannelException("Token PACE de la tarjeta incorrecto: CAN incorrecto"); //$NON-NLS-1$
        }
        // The send sequence counter starts at sixteen zero bytes.
        return new SecureMessagingSession(kEnc, kMac, new byte[16]);
    }

    /** GENERAL AUTHENTICATE with 7C { tag value } (7C 00 when there is no value); returns the value of the object
     * inside the card's 7C. */
    private static byte[] generalAuthenticate(final CardHandler handler, final int cla, final int tag,
                                              final byte[] value) throws IOException {
        final ByteArrayOutputStream inner = new ByteArrayOutputStream();
        if (value != null) {
            SecureMessagingSession.tlv(inner, tag, value);
        }
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        SecureMessagingSession.tlv(data, 0x7C, inner.toByteArray());
        final byte[] body = data.toByteArray();
        final ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(new byte[] { (byte) cla, (byte) 0x86, 0x00, 0x00, (byte) body.length });
        apdu.write(body);
        apdu.write(0);
        final CommandApdu command = CommandApdu.fromBytes(apdu.toByteArray(), "GENERAL AUTHENTICATE"); //$NON-NLS-1$
        command.send(handler);
        final byte[] answer = command.getResponseData();
        // The answer is 7C, its length, then one inner object; the first call skips the outer
        // length, and pos + 1 skips the inner tag. For 7C 12 80 10 followed by sixteen bytes, pos
        // becomes 2 and then 4, and those sixteen bytes are returned.
        int pos = skipLength(answer, 1);
        pos = skipLength(answer, pos + 1);
        return Arrays.copyOfRange(answer, pos, answer.length);
    }

    private static int skipLength(final byte[] tlv, final int pos) {
        final int len = tlv[pos] & 0xFF;
        // A byte above 80 counts the length bytes that follow: 82 skips three bytes, 81 two, and a
        // short length one.
        return len > 0x80 ? pos + 1 + len - 0x80 : pos + 1;
    }

    private static BigInteger key(final X9ECParameters curve, final SecureRandom random) {
        // The value lies between 1 and n - 1, so the private key is never zero.
        return new BigInteger(curve.getN().bitLength(), random).mod(curve.getN().subtract(BigInteger.ONE))
            .add(BigInteger.ONE);
    }

    /** AES-CMAC(K_mac, 7F49 { 06 oid, 86 public key }) cut to 8 bytes. */
    private static byte[] token(final byte[] kMac, final byte[] publicKey) {
        final ByteArrayOutputStream inner = new ByteArrayOutputStream();
        SecureMessagingSession.tlv(inner, 0x06, OID_BYTES);
        SecureMessagingSession.tlv(inner, 0x86, publicKey);
        final byte[] content = inner.toByteArray();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(0x7F);
        // Writing 7F and then a TLV with tag 49 forms the two-byte tag 7F49; an uncompressed
        // 65-byte point makes the content 79 bytes, so one length byte suffices.
        SecureMessagingSession.tlv(data, 0x49, content);
        return SecureMessagingSession.cmac(kMac, data.toByteArray());
    }

    /** SHA-1(secret || counter) cut to 16 bytes. */
    private static byte[] kdf(final byte[] secret, final int counter) throws IOException {
        try {
            // Only the low byte of the 32-bit big-endian counter is set; the counters used here
            // are 1 to 3.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-1") //$NON-NLS-1$
                .digest(SecureMessagingSession.concat(secret, new byte[] { 0, 0, 0, (byte) counter })), 16);
        } catch (final GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    private static byte[] aes(final byte[] key, final byte[] data) throws IOException {
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding"); //$NON-NLS-1$
            // Zero IV and no padding: the encrypted nonce must be a multiple of 16 bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16])); //$NON-NLS-1$
            return cipher.doFinal(data);
        } catch (final GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }
}
