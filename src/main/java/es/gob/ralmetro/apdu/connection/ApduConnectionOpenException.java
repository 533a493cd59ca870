package es.gob.ralmetro.apdu.connection;

/** Excepci&oacute;n lanzada cuando ocurre un error al inicializar la conexi&oacute;n con la tarjeta. */
public class ApduConnectionOpenException extends ApduConnectionException {

    /**
     * A fixed value keeps serialized instances compatible, and changing it breaks reading earlier
     * streams.
     */
    private static final long serialVersionUID = -4881940145750512085L;

    /** Construye la excepci&oacute;n con un mensaje.
     * @param msg Mensaje descriptivo del error ocurrido. */
    public ApduConnectionOpenException(final String msg) {
        super(msg);
    }
}
