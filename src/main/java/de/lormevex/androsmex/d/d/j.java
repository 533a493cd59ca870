package de.lormevex.androsmex.d.d;

/** SELECT by DF name (00 A4 04 00) or by file identifier (00 A4 00 00); the card answers the file's FCP. */
public class j extends de.lormevex.androsmex.d.d.a_2 {

    public enum a_2 { BY_NAME, BY_ID }

    public j(final a_2 type, final byte[] nameOrId) {
        super("SELECT", 0x00, 0xA4, type == a_2.BY_NAME ? 0x04 : 0x00, 0x00, 0); //$NON-NLS-1$
        a(nameOrId);
    }
}
