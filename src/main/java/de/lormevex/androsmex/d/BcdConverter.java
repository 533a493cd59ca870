/*
 * Converts one unpacked BCD byte to its digit text.
 */
package de.lormevex.androsmex.d;

/**
 * Unpacked BCD: each byte holds one digit in its low nibble (so the ASCII digits "0107" read as 0, 1, 0, 7).
 */
public final class BcdConverter {

    private BcdConverter() {
    }

    public static String bcdToString(final byte b) {
        // Masking keeps the low nibble, so ASCII '7' (0x37) gives "7".
        return Integer.toString(b & 0x0F);
    }
}
