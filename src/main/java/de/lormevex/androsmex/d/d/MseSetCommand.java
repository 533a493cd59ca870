/*
 * MSE SET with the caller's data unchanged and no Le; its header equals that of MseSetDstCommand
 * DST_V.
 */
package de.lormevex.androsmex.d.d;

/** MSE SET (00 22 81 B6) with the data given. */
public class MseSetCommand extends CommandApdu {

    public MseSetCommand(final byte[] data) {
        super("MSE SET", 0x00, 0x22, 0x81, 0xB6, -1); //$NON-NLS-1$
        setData(data);
    }
}
