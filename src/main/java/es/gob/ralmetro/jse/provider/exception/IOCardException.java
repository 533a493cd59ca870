package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/**
 * Excepci&oacute;n capturable cuando se producen errores de entrada/salida en la
 * tarjeta.
 */
public class IOCardException extends IOException {

	/**
	 * This carries only a message. As an IOException, ordinary I/O handlers also catch it.
	 */
	public IOCardException(final String msg) {
		super(msg);
	}
}
