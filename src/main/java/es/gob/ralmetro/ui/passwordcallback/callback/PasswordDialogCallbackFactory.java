/*
 * Stateless static factory that builds a PasswordDialogCallback from a dialog handler, a prompt
 * and a retry count.
 */
package es.gob.ralmetro.ui.passwordcallback.callback;

import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

/**
 * Crea los callbacks de obtenci&oacute;n de la contrase&ntilde;a mediante cuadro de di&aacute;logo.
 */
public final class PasswordDialogCallbackFactory {

	private PasswordDialogCallbackFactory() {
		// No instanciable
	}

	/** Crea un callback que pide la contrase&ntilde;a con el manejador indicado.
	 * @param handler Manejador del cuadro de di&aacute;logo.
	 * @param prompt Mensaje de petici&oacute;n de la contrase&ntilde;a.
	 * @param retries Intentos restantes, o un n&uacute;mero negativo si no se conocen.
	 * @return Callback de obtenci&oacute;n de la contrase&ntilde;a. */
	public static PasswordDialogCallback create(final DialogUIHandler handler, final String prompt, final int retries) {
		// Passes the arguments on unchanged, so a negative retries value still means the number of
		// attempts is unknown.
		return new PasswordDialogCallback(handler, prompt, retries);
	}
}
