/*
 * Builds and shows the certificate selection dialog on the UI thread. The dialog cannot be
 * cancelled and lists the given certificates. Its item listener records the choice, and its cancel
 * button only wakes the caller; both notify the shared lock. The created dialog is stored in
 * parent.dialog so that the thread waiting on the lock can dismiss it once woken.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import es.pelterix.R;

import java.security.cert.X509Certificate;

class CertificateListTask implements Runnable {		
	final LayoutInflater inflater;		
	final X509Certificate[] certificates;
	final AlertDialog.Builder alertDialog;
	/**
	 * Object whose monitor the caller waits on; both listeners call notifyAll on it.
	 */
	final CertificateUI lock;			
	final CertificateUI parent;

	CertificateListTask(CertificateUI parent, AlertDialog.Builder alertDialog, LayoutInflater inflater,
			X509Certificate[] certificates, CertificateUI lock) {
		this.parent = parent;
		this.alertDialog = alertDialog;
		this.inflater = inflater;
		this.certificates = certificates;
		this.lock = lock;
	}

	public void run() {
		try
		{
			alertDialog.setTitle(DialogStyle.appContext.getString(R.string.lib_certificate_dialog_select))
			.setIcon(R.drawable.key_icon)
			.setCancelable(false);
			View certificateListDialog = inflater.inflate(R.layout.lib_certificate_selection, null);
			ListView listView = certificateListDialog.findViewById(R.id.certificateList);
			CertificateUI.CertificateAdapter adapter = parent.new CertificateAdapter(DialogStyle.appContext, certificates);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new CertificateItemClickListener(this));

			alertDialog.setNegativeButton(R.string.lib_dialog_cancel, new CertificateDismissListener(this));
			alertDialog.setView(certificateListDialog);
			// The dialog is stored before show so that the waiting thread finds it to dismiss once
			// a listener wakes it.
			parent.dialog = this.alertDialog.create();
			parent.dialog.getWindow().setGravity(Gravity.CENTER);
			parent.dialog.show();
		}
		catch(Error e) {
			parent.logger.error(DialogStyle.appContext.getString(R.string.lib_certificate_dialog_error_select_exception)+e.getMessage());
		}
	}
}
