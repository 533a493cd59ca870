/*
 * Records the tapped list position as the selected certificate index and wakes the waiting thread.
 * Both steps happen under the lock, so the woken thread reads the new index.
 */
package es.gob.torlelor.dniedroid.gui;

import android.view.View;
import android.widget.AdapterView;

class CertificateItemClickListener implements AdapterView.OnItemClickListener {
	final CertificateListTask task;

	CertificateItemClickListener(CertificateListTask task) {
		this.task = task;
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
	{
		synchronized (task.lock)
		{
			task.parent.selectedIndex = pos;
			task.lock.notifyAll();
		}
	}
}
