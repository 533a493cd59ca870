/*
 * Handles the cancel button of the certificate dialog by waking the waiting thread without setting
 * an index, so the returned selection stays -1.
 */
package es.gob.torlelor.dniedroid.gui;

import android.content.DialogInterface;

class CertificateDismissListener implements DialogInterface.OnClickListener {
	final CertificateListTask task;

	CertificateDismissListener(CertificateListTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		synchronized (task.lock)
		{
			task.lock.notifyAll();
		}
	}
}
