package es.gob.ralmetro.ui.passwordcallback;

import es.gob.torlelor.dniedroid.gui.PasswordUI;

public final class PasswordDialogHolder {
	/**
	 * One handler is shared by the whole process. It is read and written without synchronization,
	 * so the last setHandler call wins.
	 */
	private static DialogUIHandler handler ;

	public static DialogUIHandler getHandler() {
		return handler;
	}

	public static void setHandler(final DialogUIHandler thehandler) {
		handler = thehandler;
	}

	/** Crea un cuadro de di&aacute;logo con el proveedor por defecto.
	 * @return Cuadro de di&aacute;logo implementado por el proveedor de entorno gr&aacute;fico
	 * correspondiente.
	 */
	public static DialogUIHandler createDialog() {
		if(PasswordUI.getAppContext() != null) {
		return new PasswordUI(PasswordUI.getAppContext(),true);
		}
		// This fails at once when no application context has been registered, instead of building
		// a dialog without one.
		throw new NullPointerException("PasswordUI.setAppContext(android.content.Context) must be invoked first!");
	}
}
