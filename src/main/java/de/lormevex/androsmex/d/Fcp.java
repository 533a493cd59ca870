/*
 * Walks the TLVs of a SELECT answer after its two-byte template header, each with a one-byte
 * length, and takes the first tag 80 or 81 as a big-endian file size; null, short or tagless input
 * leaves the size 0.
 */
package de.lormevex.androsmex.d;

/**
 * The FCP (62) or FCI (6F) template answered to SELECT; getFileSize() is the file size (tag 80, or 81).
 */
public class Fcp {

    private int size = 0;

    public Fcp(final byte[] fcp) {
        if (fcp == null || fcp.length < 2) {
            return;
        }
        int pos = 2;
        while (pos + 1 < fcp.length) {
            final int tag = fcp[pos] & 0xFF;
            final int len = fcp[pos + 1] & 0xFF;
            if (tag == 0x80 || tag == 0x81) {
                for (int n = 0; n < len; n++) {
                    // For 80 02 01 07 this gives 0x0107, which is 263.
                    this.size = (this.size << 8) | (fcp[pos + 2 + n] & 0xFF);
                }
                return;
            }
            pos += 2 + len;
        }
    }

    public int getFileSize() {
        return this.size;
    }
}
