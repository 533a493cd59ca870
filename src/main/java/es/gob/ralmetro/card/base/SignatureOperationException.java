/*
 * Signals a failed signature operation; callers catching CryptoCardException also catch it.
 */
package es.gob.ralmetro.card.base;

import es.gob.ralmetro.card.CryptoCardException;

/** Error en una operaci&oacute;n de firma con la tarjeta. */
public class SignatureOperationException extends CryptoCardException {

    public SignatureOperationException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
