/*
 * The type picks P1, and nameOrId becomes the data; Le 00 asks for up to 256 bytes, the template
 * that Fcp reads.
 */
package de.lormevex.androsmex.d.d;

/** SELECT by DF name (00 A4 04 00) or by file identifier (00 A4 00 00); the card answers the file's FCP. */
public class SelectCommand extends CommandApdu {

    public enum Type { BY_NAME, BY_ID }

    public SelectCommand(final Type type, final byte[] nameOrId) {
        super("SELECT", 0x00, 0xA4, type == Type.BY_NAME ? 0x04 : 0x00, 0x00, 0); //$NON-NLS-1$
        setData(nameOrId);
    }
}
