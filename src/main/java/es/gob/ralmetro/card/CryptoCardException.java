/*
 * Checked error for a card operation that carries the underlying cause; it extends IOException.
 */
package es.gob.ralmetro.card;

import java.io.IOException;

/** Error en una operaci&oacute;n con la tarjeta criptogr&aacute;fica. */
public class CryptoCardException extends IOException {

    public CryptoCardException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
