package es.gob.ralmetro.apdu.connection.wrapped;

import es.gob.ralmetro.apdu.connection.ApduConnectionException;

/** Excepci&oacute;n de conexi&oacute;n que puede envolver la causa del error. */
public class WrappedApduConnectionException extends ApduConnectionException {

    /**
     * A fixed value keeps serialized instances compatible across builds of this class.
     */
    private static final long serialVersionUID = 3618976402641614649L;

    /** Construye una excepci&oacute;n de conexi&oacute;n con un mensaje y su causa.
     * @param msg Mensaje asociado a la excepci&oacute;n.
     * @param cause Excepci&oacute;n asociada al error. */
    public WrappedApduConnectionException(final String msg, final Throwable cause) {
        // Keeps the original error as the cause so the stack trace shows where the connection
        // failure came from.
        super(msg, cause);
    }

    /** Construye una excepci&oacute;n de conexi&oacute;n con un mensaje.
     * @param msg Mensaje asociado a la excepci&oacute;n. */
    public WrappedApduConnectionException(final String msg) {
        super(msg);
    }

}
