package de.lormevex.androsmex.d.d;

/** MSE SET (00 22 81 B6) with the data given. */
public class b extends a_2 {

    public b(final byte[] data) {
        super("MSE SET", 0x00, 0x22, 0x81, 0xB6, -1); //$NON-NLS-1$
        a(data);
    }
}
