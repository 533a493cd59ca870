/*
 * Pairs a private key's path on the card with its one-byte key reference, as MrtdCard builds it
 * from PrKdf entries.
 */
package es.gob.ralmetro.card.base;

import es.gob.ralmetro.card.Location;

/** Informaci&oacute;n de una clave privada de la tarjeta. */
public final class KeyInfo {

    private final Location keyPath;

    /**
     * Holds the key reference from PrKdf.getKeyReference, not the PKCS#15 identifier, which is a
     * byte array.
     */
    private final byte keyIdentifier;

    /** Construye la informaci&oacute;n de una clave.
     * @param path Ruta de la clave en la tarjeta.
     * @param keyId Referencia de la clave en la tarjeta. */
    public KeyInfo(final Location path, final byte keyId) {
        this.keyPath = path;
        this.keyIdentifier = keyId;
    }

    /** Devuelve la ruta de la clave.
     * @return Ruta de la clave en la tarjeta. */
    public Location getKeyPath() {
        return this.keyPath;
    }

    /** Devuelve la referencia de la clave.
     * @return Referencia de la clave en la tarjeta. */
    public byte getKeyIdentifier() {
        return this.keyIdentifier;
    }
}
