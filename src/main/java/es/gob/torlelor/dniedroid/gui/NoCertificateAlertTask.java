/*
 * Shows an alert on the UI thread saying that no certificate is available. Its OK button's
 * listener notifies the lock that noCertificateAvailableAlert waits on. The created dialog is
 * stored in parent.dialog so that the woken caller can dismiss it.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;

import es.pelterix.R;

class NoCertificateAlertTask implements Runnable {
	final AlertDialog.Builder alertDialog;
	final CertificateUI lock;
	final CertificateUI parent;

	NoCertificateAlertTask(CertificateUI parent, AlertDialog.Builder alertDialog, CertificateUI lock) {
		this.parent = parent;
		this.alertDialog = alertDialog;
		this.lock = lock;
	}

	public void run() {
		try {
            alertDialog.setTitle(DialogStyle.appContext.getString(R.string.lib_certificate_dialog_no_available_title))
			.setMessage(DialogStyle.appContext.getString(R.string.lib_certificate_dialog_no_available_description))
			.setIcon(R.drawable.alert_dialog_icon)
			.setPositiveButton(R.string.lib_dialog_ok, new NoCertificateOkListener(this));
			parent.dialog = alertDialog.create();
			parent.dialog.show();
		}
		catch(Error e) {
			parent.logger.error(String.format(DialogStyle.appContext.getString(R.string.lib_certificate_dialog_error_no_available_exception), e.getMessage()));
		}			
	}
}
