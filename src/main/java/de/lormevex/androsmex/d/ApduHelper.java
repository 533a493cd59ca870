/*
 * Static helpers: a five-byte READ BINARY command with no data, P1 and P2 as the offset and one Le
 * byte, and hex text of a byte array.
 */
package de.lormevex.androsmex.d;

import org.bouncycastle.util.encoders.Hex;

/**
 * Raw APDU helpers.
 */
public final class ApduHelper {

    private ApduHelper() {
    }

    /** READ BINARY at offset p1p2 for le bytes: 00 B0 p1 p2 le. */
    public static byte[] readBinary(final byte p1, final byte p2, final byte le) {
        return new byte[] { 0x00, (byte) 0xB0, p1, p2, le };
    }

    /** Hex text of the bytes. */
    public static String toHex(final byte[] data) {
        return Hex.toHexString(data);
    }
}
