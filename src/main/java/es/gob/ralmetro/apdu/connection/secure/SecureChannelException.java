/*
 * Signals a failure of the secure channel; as a subclass of ApduConnectionException it is caught
 * by any handler for connection errors.
 */
package es.gob.ralmetro.apdu.connection.secure;

import es.gob.ralmetro.apdu.connection.ApduConnectionException;

/** Error en el canal seguro con la tarjeta. */
public class SecureChannelException extends ApduConnectionException {

    public SecureChannelException(final String msg) {
        super(msg);
    }

    public SecureChannelException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
