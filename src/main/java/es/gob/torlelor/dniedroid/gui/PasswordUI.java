package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;

import es.pelterix.R;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.ralmetro.ui.passwordcallback.PasswordDialogHolder;

public final class PasswordUI extends DialogStyle implements DialogUIHandler {

    AlertDialog dialog = null;    
	int selectedResult = 1;

	private final boolean cachePin;
	private char[] cachedPin = null;

	// Theme resource identifier, set by user
	
	public static void setTheme(int themeResId) {
		// Static: applies to every dialog created afterwards.
		themeResource = themeResId;
	}
	
	public static void setBackgroundResource(int bgResourceId) {
		backgroundResource = bgResourceId;
	}

	public PasswordUI (Activity activity, boolean cachePIN) {
        super("PasswordUI");
        PasswordUI.appContext = activity;
        this.cachePin = cachePIN;
    }
	
	public static void setPasswordDialog(final DialogUIHandler passwordDialog) {
		PasswordDialogHolder.setHandler(passwordDialog);
	}

	/** Get the message associated to the password request dialog.
	  * @param tries Number of remaining attempts to enter the password. */
	static String getPasswordMessage (PasswordUI owner, int tries) {
		// Negative tries gives the generic message; one gives the singular form; others, zero
		// included, replace "#NUMBER", e.g. 3 gives "3".
		if (tries < 0) {
			return appContext.getString(R.string.lib_dni_password_msg);
		} else if (tries == 1) {
			return appContext.getString(R.string.lib_dni_password_msg_one_left);
		} else {			
			return appContext.getString(R.string.lib_dni_password_msg_n_tries).replace("#NUMBER",Integer.toString(tries));
		}
	}

	public static Activity getAppContext() {
		return DialogStyle.getAppContext();
	}

	public static void setAppContext(Activity activity) {
		DialogStyle.setAppContext(activity);
	}

	/** 
	 * Manages a dialog to request the user confirmation for the signature operation.
	 * @return the option selected by the user
	 * @throws CancelledOperationException 
	 */
	@Override
	public int showConfirmDialog(String message) {
		AlertDialog.Builder alertDialog = null;
		if (themeResource == -1) 
			alertDialog = new AlertDialog.Builder(appContext);
		else
			alertDialog = new AlertDialog.Builder(appContext, themeResource);
		StringBuilder builder = new StringBuilder();
		builder.append(message);

		// Lock held before posting so the notify cannot come before the wait; must be called off
		// the UI thread.
		synchronized (PasswordUI.this) {
		 	appContext.runOnUiThread(new SignaturePasswordDialogTask( this, alertDialog, builder, PasswordUI.this));
			try {
                PasswordUI.this.wait();
                dialog.dismiss();
                // selectedResult starts at 1 and is returned as the dialog task left it; any other
                // exception here becomes a cancellation.
                return selectedResult;
            } 
			catch (InterruptedException e) { throw new RuntimeException(e); }
			catch (Exception e) { throw new CancelledOperationException(); }
		}
	}


	@Override
	public char[] showPasswordDialog(int retries) {
		char[] returnPass;

		// When the password is requested again (retries < 0) and caching is enabled, the cached PIN is reused
		if (retries < 0 && this.cachePin && cachedPin != null && cachedPin.length > 0) {
			returnPass = cachedPin.clone();
		}
		else {
			AlertDialog.Builder alertDialog = null;
			if (themeResource == -1) 
				alertDialog = new AlertDialog.Builder(appContext);
			else
				alertDialog = new AlertDialog.Builder(appContext, themeResource);
			
			final LayoutInflater inflater = appContext.getLayoutInflater();		
			StringBuilder password = new StringBuilder();		
			synchronized (PasswordUI.this) {
				appContext.runOnUiThread(new AuthPasswordDialogTask( this, inflater, alertDialog, retries, PasswordUI.this, password));
				try {
	                PasswordUI.this.wait();
	                dialog.dismiss();
	                // Whatever text the dialog task left in password becomes the PIN.
	                returnPass = password.toString().toCharArray();
	            } catch (InterruptedException e) { throw new RuntimeException(e); }	
			}
		}
		
		// A non-empty PIN is cached if caching is enabled; an empty PIN becomes null
		if (cachePin && returnPass != null && returnPass.length > 0) {
			cachedPin = returnPass.clone();
		}
		else if (returnPass != null && returnPass.length == 0) {
			returnPass = null;
		}
		return returnPass;
	}
}
