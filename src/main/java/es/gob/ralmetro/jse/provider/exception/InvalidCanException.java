package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/**
 * Excepci&oacute;n que se lanza cuando se produce un error en el CAN.
 */
public class InvalidCanException extends IOException {

    /**
     * Construye la Excepci&oacute;n.
     * @param cause Raz&oacute;n por la que se lanza la Excepci&oacute;n.
     */
	public InvalidCanException(final Exception cause) {
		// The message always blames the CAN, whatever the cause. The original exception is kept as
		// the cause.
		super("Error al montar canal PACE. CAN incorrecto.", cause); //$NON-NLS-1$
	}
}
