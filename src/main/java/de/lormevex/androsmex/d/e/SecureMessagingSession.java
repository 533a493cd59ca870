/*
 * Wraps plain command APDUs into secure messaging form and unwraps the card's answers, using two
 * AES keys and a 16-byte counter shared by both directions. Every wrap and unwrap first advances
 * the counter, and both the encryption IV and the MAC input use its current value. Commands and
 * answers must therefore pass through one session in strict alternation. The static pad, cmac,
 * concat and tlv helpers are shared with Pace for its key agreement.
 */
package de.lormevex.androsmex.d.e;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import es.gob.ralmetro.apdu.connection.secure.SecureChannelException;

/**
 * Secure messaging session (ICAO 9303 part 11, AES): K_enc, K_mac and a 16-byte send sequence counter, incremented
 * before each command and each answer.
 */
public class SecureMessagingSession {

    private final byte[] kEnc;
    private final byte[] kMac;
    private final byte[] startSsc;
    private byte[] ssc;

    public SecureMessagingSession(final byte[] kEnc, final byte[] kMac, final byte[] ssc) {
        // Copies are taken, so later changes to the caller's arrays cannot alter the keys or the
        // counter.
        this.kEnc = kEnc.clone();
        this.kMac = kMac.clone();
        this.startSsc = ssc.clone();
        this.ssc = ssc.clone();
    }

    /** Puts the send sequence counter back to its value when the session began (right after PACE). */
    public void reset() {
        this.ssc = this.startSsc.clone();
    }

    /** Wraps a plain short APDU: DO87 (data), DO97 (Le), DO8E (MAC); a body over 255 bytes goes as an extended-length
     * APDU (Lc 00 hi lo, Le 00 00). */
    public byte[] wrap(final byte[] apdu) throws SecureChannelException {
        increment();
        // Setting bits 0C in CLA marks the command as secure messaging with a MACed header.
        final byte[] header = { (byte) (apdu[0] | 0x0C), apdu[1], apdu[2], apdu[3] };
        byte[] data = new byte[0];
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] & 0xFF;
        } else if (apdu.length > 5) {
            final int lc = apdu[4] & 0xFF;
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length > 5 + lc) {
                le = apdu[5 + lc] & 0xFF;
            }
        }
        final ByteArrayOutputStream dos = new ByteArrayOutputStream();
        if (data.length > 0) {
            // DO87 starts with 01, the padding indicator, before the padded and encrypted data.
            tlv(dos, 0x87, concat(new byte[] { 0x01 }, cipher(Cipher.ENCRYPT_MODE, pad(data))));
        }
        if (le >= 0) {
            // Le keeps its single byte, so 00 still means up to 256 bytes.
            tlv(dos, 0x97, new byte[] { (byte) le });
        }
        // The MAC covers the padded header followed by the data objects, with the counter prefixed
        // in mac(). For five data bytes and an Le, DO87 is 19 bytes, DO97 is 3 and DO8E is 10, so
        // the body is 32 bytes.
        tlv(dos, 0x8E, mac(concat(pad(header), dos.toByteArray())));
        final byte[] body = dos.toByteArray();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 4);
        // Above 255 bytes the length becomes 00 hi lo and Le becomes 00 00: a body of 300 bytes
        // gives 00 01 2C. write() keeps only the low byte of each value.
        final boolean extended = body.length > 0xFF;
        if (extended) {
            out.write(0);
            out.write(body.length >> 8);
        }
        out.write(body.length);
        out.write(body, 0, body.length);
        out.write(0);
        if (extended) {
            out.write(0);
        }
        return out.toByteArray();
    }

    /** Checks the MAC of an answer and returns its plain data and status word. A bare status word (the card
     * refusing the command) comes back as it is. */
    public byte[] unwrap(final byte[] response) throws SecureChannelException {
        // The counter advances even for a bare status word, keeping it in step with the card.
        increment();
        if (response.length == 2) {
            return response;
        }
        byte[] do87 = new byte[0];
        byte[] data = new byte[0];
        byte[] do99 = new byte[0];
        byte[] mac = null;
        int pos = 0;
        final int end = response.length - 2;
        while (pos < end) {
            final int start = pos;
            final int tag = response[pos++] & 0xFF;
            int len = response[pos++] & 0xFF;
            // Lengths 81 and 82 state how many length bytes follow.
            if (len > 0x80) {
                final int n = len - 0x80;
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = len << 8 | response[pos++] & 0xFF;
                }
            }
            final byte[] object = Arrays.copyOfRange(response, start, pos + len);
            if (tag == 0x87) {
                do87 = object;
                // The data skips the 01 padding indicator at the start of DO87.
                data = Arrays.copyOfRange(response, pos + 1, pos + len);
            } else if (tag == 0x99) {
                do99 = object;
            } else if (tag == 0x8E) {
                mac = Arrays.copyOfRange(response, pos, pos + len);
            }
            pos += len;
        }
        // The answer needs a MAC over DO87 and a 4-byte DO99 (99 02 SW1 SW2); objects with other
        // tags are skipped and left out of the check.
        if (mac == null || do99.length != 4 || !Arrays.equals(mac, mac(concat(do87, do99)))) {
            throw new SecureChannelException("MAC incorrecto en la respuesta de la tarjeta"); //$NON-NLS-1$
        }
        if (data.length > 0) {
            data = unpad(cipher(Cipher.DECRYPT_MODE, data));
        }
        // The status word returned is the one inside DO99, not the unprotected trailing pair.
        return concat(data, Arrays.copyOfRange(do99, 2, 4));
    }

    private void increment() {
        // Big-endian increment with carry: ...00 FF becomes ...01 00, and the loop stops at the
        // first byte that did not wrap to zero.
        for (int n = this.ssc.length - 1; n >= 0 && ++this.ssc[n] == 0; n--) {
            // acarreo
        }
    }

    private byte[] cipher(final int mode, final byte[] data) throws SecureChannelException {
        try {
            final SecretKeySpec key = new SecretKeySpec(this.kEnc, "AES"); //$NON-NLS-1$
            final Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding"); //$NON-NLS-1$
            ecb.init(Cipher.ENCRYPT_MODE, key);
            final Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding"); //$NON-NLS-1$
            // The IV is the counter encrypted under K_enc in ECB, so this must run after
            // increment() for the matching message.
            cbc.init(mode, key, new IvParameterSpec(ecb.doFinal(this.ssc)));
            return cbc.doFinal(data);
        } catch (final GeneralSecurityException ex) {
            throw new SecureChannelException("Error de cifrado en el canal seguro", ex); //$NON-NLS-1$
        }
    }

    private byte[] mac(final byte[] data) {
        // The counter is placed before the data, and the whole is padded before the CMAC.
        return cmac(this.kMac, pad(concat(this.ssc, data)));
    }

    /** AES-CMAC cut to 8 bytes. */
    static byte[] cmac(final byte[] key, final byte[] data) {
        final CMac cmac = new CMac(new AESEngine());
        cmac.init(new KeyParameter(key));
        cmac.update(data, 0, data.length);
        final byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        return Arrays.copyOf(out, 8);
    }

    /** ISO 9797-1 padding method 2 to 16-byte blocks. */
    static byte[] pad(final byte[] data) {
        // Always adds between 1 and 16 bytes: 5 bytes become 16 with 80 at index 5, and 16 bytes
        // become 32.
        final byte[] out = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] unpad(final byte[] data) {
        int n = data.length - 1;
        // Scans back over trailing zeros to the 80 marker and keeps only the bytes before it; with
        // no marker the loop stops at index 0 and the result is empty.
        while (n > 0 && data[n] == 0) {
            n--;
        }
        return Arrays.copyOf(data, n);
    }

    static byte[] concat(final byte[] a, final byte[] b) {
        final byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static void tlv(final ByteArrayOutputStream out, final int tag, final byte[] value) {
        out.write(tag);
        // Lengths up to 127 take one byte, 128 to 255 take 81 xx, and longer ones take 82 hi lo:
        // 300 gives 82 01 2C.
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
