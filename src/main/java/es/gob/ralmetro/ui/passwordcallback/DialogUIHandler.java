package es.gob.ralmetro.ui.passwordcallback;

/**
 * Manejador de los cuadros de di&aacute;logo con los que se pide al usuario el PIN y la
 * confirmaci&oacute;n de las operaciones.
 */
public interface DialogUIHandler {

	/** Muestra el di&aacute;logo de petici&oacute;n del PIN.
	 * @param retries Intentos restantes, o un n&uacute;mero negativo si no se conocen.
	 * @return PIN introducido, o <code>null</code> si no se ha introducido ninguno. */
	char[] showPasswordDialog(int retries);

	/** Muestra el di&aacute;logo de confirmaci&oacute;n.
	 * @param message Mensaje a mostrar.
	 * @return 0 si el usuario acepta, 1 si cancela. */
	int showConfirmDialog(String message);
}
