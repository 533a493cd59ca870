/*
 * setControlReferenceTemplate replaces the whole data, while setKeyPath and setKeyReference append
 * objects. The template must therefore be set first, or the appended objects are lost.
 */
package de.lormevex.androsmex.d.d;

/** MSE SET DST: for verification (00 22 81 B6) or for computation of a signature (00 22 41 B6). */
public class MseSetDstCommand extends CommandApdu {

    public enum Type { DST_V, DST_C }

    public MseSetDstCommand(final Type type) {
        super(type.name(), 0x00, 0x22, type == Type.DST_V ? 0x81 : 0x41, 0xB6, -1);
    }

    /** The control reference template as it is. */
    public void setControlReferenceTemplate(final byte[] crt) {
        setData(crt);
    }

    /** Path of the key file (tag 81). */
    public void setKeyPath(final byte[] keyPath) {
        addDataObject(0x81, keyPath);
    }

    /** Key reference (tag 84). */
    public void setKeyReference(final byte keyRef) {
        addDataObject(0x84, new byte[] { keyRef });
    }
}
