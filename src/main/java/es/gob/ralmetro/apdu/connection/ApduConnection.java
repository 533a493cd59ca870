package es.gob.ralmetro.apdu.connection;

/** Conexi&oacute;n con un terminal lector de tarjetas. */
public interface ApduConnection {

    /** Inicializa la conexi&oacute;n.
     * @throws ApduConnectionException Cuando ocurre un error en la inicializaci&oacute;n */
    void open() throws ApduConnectionException;

    /** Libera la conexi&oacute;n.
     * @throws ApduConnectionException Cuando ocurre un error en liberaci&oacute;n de la conexi&oacute;n */
    void close() throws ApduConnectionException;

    /** Resetea el terminal.
     * @return Datos devueltos tras el reseteo
     * @throws ApduConnectionException Cuando ocurre un error al resetear el terminal */
    byte[] reset() throws ApduConnectionException;

    /** Indica si la conexi&oacute;n est&aacute; abierta.
     * @return <code>true</code> si est&aacute; abierta, <code>false</code> en caso contrario */
    boolean isOpen();

}
