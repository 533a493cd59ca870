/*
 * Only the last byte of keyRef becomes P2; the random challenge is the command data, and Le 00
 * accepts up to 256 bytes.
 */
package de.lormevex.androsmex.d.d;

/** INTERNAL AUTHENTICATE (00 88 00 keyRef) of a random challenge. */
public class InternalAuthenticateCommand extends CommandApdu {

    public InternalAuthenticateCommand(final byte[] random, final byte[] keyRef) {
        super("INTERNAL AUTHENTICATE", 0x00, 0x88, 0x00, keyRef[keyRef.length - 1], 0); //$NON-NLS-1$
        setData(random);
    }
}
