/*
 * Shows the PIN and confirmation dialogs through a single DialogUIHandler kept in
 * PasswordDialogHolder. Every public method first fetches that handler, creating and registering
 * one on first use. It then either wraps the handler in a PIN callback with a fixed prompt, or
 * asks it to confirm a signing or authentication step with a fixed message.
 */
package es.gob.ralmetro.ui.passwordcallback.dialog;

import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.ralmetro.ui.passwordcallback.PasswordDialogHolder;
import es.gob.ralmetro.ui.passwordcallback.callback.PasswordDialogCallback;
import es.gob.ralmetro.ui.passwordcallback.callback.PasswordDialogCallbackFactory;

/**
 * Utilidades de acceso a los cuadros de di&aacute;logo de petici&oacute;n del PIN y de confirmaci&oacute;n.
 */
public final class DialogHelper {

	private static final String PIN_PROMPT = "PIN del DNIe"; //$NON-NLS-1$

	private static final String SIGN_CONFIRM_MESSAGE = "Va a realizar una firma electr\u00f3nica con su DNIe. \u00bfDesea continuar?"; //$NON-NLS-1$

	private static final String AUTH_CONFIRM_MESSAGE = "Va a utilizar su DNIe para autenticarse. \u00bfDesea continuar?"; //$NON-NLS-1$

	private DialogHelper() {
		// No instanciable
	}

	/** Obtiene el manejador registrado o, si no hay ninguno, crea uno y lo registra.
	 * @return Manejador de los cuadros de di&aacute;logo. */
	private static DialogUIHandler getHandler() {
		// Later calls reuse the handler registered here, so the dialog is created only once while
		// the holder keeps it.
		DialogUIHandler handler = PasswordDialogHolder.getHandler();
		if (handler == null) {
			handler = PasswordDialogHolder.createDialog();
			PasswordDialogHolder.setHandler(handler);
		}
		return handler;
	}

	/** Obtiene el callback de petici&oacute;n del PIN sin indicar los intentos restantes.
	 * @return Callback con el PIN introducido por el usuario. */
	public static PasswordDialogCallback getPinCallback() {
		// -1 follows the handler's rule that a negative count means the remaining attempts are
		// unknown.
		return getPinCallback(-1);
	}

	/** Obtiene el callback de petici&oacute;n del PIN indicando los intentos restantes.
	 * @param attemptsLeft Intentos restantes.
	 * @return Callback con el PIN introducido por el usuario. */
	public static PasswordDialogCallback getPinCallback(final int attemptsLeft) {
		return PasswordDialogCallbackFactory.create(getHandler(), PIN_PROMPT, attemptsLeft);
	}

	/** Pide al usuario la confirmaci&oacute;n de la operaci&oacute;n.
	 * @param option <code>true</code> para confirmar una firma, <code>false</code> para una autenticaci&oacute;n.
	 * @return 0 si el usuario acepta, 1 si cancela. */
	public static int showConfirmation(final boolean option) {
		// Returns the handler's answer unchanged: 0 for accept, 1 for cancel.
		return getHandler().showConfirmDialog(option ? SIGN_CONFIRM_MESSAGE : AUTH_CONFIRM_MESSAGE);
	}
}
