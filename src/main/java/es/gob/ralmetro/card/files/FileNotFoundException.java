/*
 * Reports a missing card file with its identifier bytes in hexadecimal in the message; it is a
 * different class from java.io.FileNotFoundException.
 */
package es.gob.ralmetro.card.files;

import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;

/** No se ha encontrado un fichero en la tarjeta. */
public class FileNotFoundException extends IOException {

    public FileNotFoundException(final byte[] name) {
        super("Fichero no encontrado: " + Hex.toHexString(name)); //$NON-NLS-1$
    }
}
