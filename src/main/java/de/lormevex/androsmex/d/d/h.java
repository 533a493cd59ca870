package de.lormevex.androsmex.d.d;

/** MSE SET DST: for verification (00 22 81 B6) or for computation of a signature (00 22 41 B6). */
public class h extends de.lormevex.androsmex.d.d.a_2 {

    public enum a_2 { DST_V, DST_C }

    public h(final a_2 type) {
        super(type.name(), 0x00, 0x22, type == a_2.DST_V ? 0x81 : 0x41, 0xB6, -1);
    }

    /** The control reference template as it is. */
    public void c(final byte[] crt) {
        a(crt);
    }

    /** Path of the key file (tag 81). */
    public void b(final byte[] keyPath) {
        a(0x81, keyPath);
    }

    /** Key reference (tag 84). */
    public void a(final byte keyRef) {
        a(0x84, new byte[] { keyRef });
    }
}
