/*
 * GET DATA with no command data and Le 00, so the card may return up to 256 bytes.
 */
package de.lormevex.androsmex.d.d;

/** GET DATA (00 CA 9F 7F) of the card's information. */
public class GetCardInfoCommand extends CommandApdu {

    public GetCardInfoCommand() {
        super("GET DATA", 0x00, 0xCA, 0x9F, 0x7F, 0); //$NON-NLS-1$
    }
}
