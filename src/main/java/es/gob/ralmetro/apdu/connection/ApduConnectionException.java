/*
 * Checked error for card communication; as an IOException it is also caught by handlers that catch
 * IOException in general.
 */
package es.gob.ralmetro.apdu.connection;

import java.io.IOException;

/** Error en la comunicaci&oacute;n con la tarjeta. */
public class ApduConnectionException extends IOException {

    public ApduConnectionException(final String msg) {
        super(msg);
    }

    public ApduConnectionException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
