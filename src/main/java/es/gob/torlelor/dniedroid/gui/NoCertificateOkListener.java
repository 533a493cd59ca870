/*
 * Handles the OK button of the no-certificate alert by waking the thread waiting on the shared
 * lock; it records nothing, because that alert returns no value.
 */
package es.gob.torlelor.dniedroid.gui;

import android.content.DialogInterface;

class NoCertificateOkListener implements DialogInterface.OnClickListener {
	final NoCertificateAlertTask task;

	NoCertificateOkListener(NoCertificateAlertTask task) {
		this.task = task;
	}

	public void onClick(DialogInterface dialog, int which) {
		synchronized (task.lock) {
			task.lock.notifyAll();
		}
	}
}
