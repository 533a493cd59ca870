/*
 * Splits a card file path into two-byte file identifiers. getFile gives the first identifier and
 * getChild gives the rest as a new Location, so a path is walked by calling getChild until it
 * returns null.
 */
package es.gob.ralmetro.card;

import org.bouncycastle.util.encoders.Hex;

/** Ruta de un fichero dentro del sistema de ficheros de la tarjeta, como
 * identificadores de fichero de dos bytes en hexadecimal consecutivos. */
public final class Location {

    private final byte[] path;

    /** Construye una ruta.
     * @param hexPath Identificadores de fichero en hexadecimal (cuatro d&iacute;gitos cada uno). */
    public Location(final String hexPath) {
        this(Hex.decode(hexPath));
    }

    private Location(final byte[] pathBytes) {
        this.path = pathBytes;
    }

    /** Devuelve el primer identificador de fichero de la ruta.
     * @return Identificador del fichero, vac&iacute;o si la ruta est&aacute; vac&iacute;a. */
    public byte[] getFile() {
        // Example: for "3F006004" this gives {3F 00}, and getChild gives a Location of {60 04},
        // whose getChild is null; an empty path gives an empty array here.
        final byte[] file = new byte[Math.min(2, this.path.length)];
        System.arraycopy(this.path, 0, file, 0, file.length);
        return file;
    }

    /** Devuelve la ruta que queda tras el primer identificador.
     * @return Resto de la ruta, o <code>null</code> si no queda ninguno. */
    public Location getChild() {
        if (this.path.length <= 2) {
            return null;
        }
        final byte[] child = new byte[this.path.length - 2];
        System.arraycopy(this.path, 2, child, 0, child.length);
        return new Location(child);
    }

    /** Devuelve todos los identificadores de la ruta.
     * @return Bytes de la ruta completa. */
    public byte[] getPathBytes() {
        // A copy is returned so callers cannot change the stored path.
        return this.path.clone();
    }
}
