package es.gob.ralmetro.ui.passwordcallback.callback;

import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

import javax.security.auth.callback.PasswordCallback;

/**
 * Callback para la obtenci&oacute;n de la contrase&ntilde;a del usuario a trav&eacute;s de un cuadro de di&aacute;logo.
 */
public final class PasswordDialogCallback extends PasswordCallback {

    /** ID de serializaci&oacute;n. */
    private static final long serialVersionUID = 1L;

    private final    DialogUIHandler handler;
    private final    int retries;

    /**
     *  Crea un callback que utiliza un cuadro de di&aacute;logo para la obtenci&oacute;n
     *  de la contrase&ntilde;a.
     * @param aHandler Manejador para interactuar con una interfaz de usuario gr&aacute;fica.
     * @param prompt El mensaje que se mostrar&aacute; indicando el requisito de solicitar la contrase&ntilde;a.
     * @param retries Intentos restantes, o un n&uacute;mero negativo si no se conocen.
     */
    protected PasswordDialogCallback(final DialogUIHandler aHandler, final String prompt, final int retries) {
        super(prompt, true);
        this.handler = aHandler;
        this.retries = retries;
        // The overridden getPassword runs during construction, so the dialog appears as soon as
        // the callback is built. A cancelled dialog makes the constructor itself throw
        // CancelledOperationException.
        setPassword(getPassword());
    }

    /**
     * Obtiene la contrase&ntilde;a solicitado al usuario.
     * @return contrase&ntilde;a introducida por el usuario.
     */
    @Override
    public char[] getPassword() {
	    final char[] pwd = super.getPassword();
	    // An empty stored password counts as absent and brings up the dialog again.
	    if (pwd != null && pwd.length > 0) {
	        return pwd;
	    }
	    final char[] entered = this.handler.showPasswordDialog(this.retries);
	    if (entered != null) {
	        return entered;
	    }
	    throw new CancelledOperationException("Operacion cancelada por el usuario. No se ha proporcionado ninguna contrase\u00f1a."); //$NON-NLS-1$

    }

    /**
     * Elimina los valores de la contrase&ntilde;a.
     */
    @Override
    public void clearPassword() {
    	super.clearPassword();
    	// With no stored value left, the next getPassword call prompts the user once more.
    	setPassword(null);
    }

}
