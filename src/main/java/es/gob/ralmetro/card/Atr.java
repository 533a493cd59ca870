/*
 * Holds a card ATR and the mask of its significant bytes, both copied when constructed.
 */
package es.gob.ralmetro.card;

/** ATR de una tarjeta con la m&aacute;scara de sus bytes significativos. */
public class Atr {

    private final byte[] atrBytes;
    private final byte[] mask;

    public Atr(final byte[] atr, final byte[] mask) {
        this.atrBytes = atr.clone();
        this.mask = mask.clone();
    }
}
