/*
 * Applies one progress update to the fragment's views and is posted through ProgressHelper's
 * handler. It first copies a non-null title and description into the fragment's text views when
 * text messages are enabled. It then advances either the inline progress bar or, when that is
 * disabled, the ProgressDialogUI.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

class UpdateRunnable implements Runnable {
    final NFCCommunicationFragment.ProgressHelper progressHelper;
    final String mTitle;
    final String mDescription;
    final boolean completed;

    /**
     * Update runnable.
     *
     * @param caller           the progress helper caller
     * @param mTitle           the m title
     * @param mDescription     the m description
     * @param completed        the completed
     */
    UpdateRunnable(NFCCommunicationFragment.ProgressHelper caller, String mTitle, String mDescription, boolean completed) {
        this.progressHelper = caller;
        this.mTitle = mTitle;
        this.mDescription = mDescription;
        this.completed = completed;
    }

    public void run() {
        synchronized (this) {

            // A null title or description leaves the previous text and visibility in place.
            if (progressHelper.fragment.textMessagesEnabled) {
                if (this.mTitle != null) {
                    progressHelper.fragment.titleView.setText(this.mTitle);
                    progressHelper.fragment.titleView.setVisibility(View.VISIBLE);
                }

                if (this.mDescription != null) {
                    progressHelper.fragment.messageView.setText(this.mDescription);
                    progressHelper.fragment.messageView.setVisibility(View.VISIBLE);
                }
            }

            // The inline bar takes precedence; the dialog is used only when the bar is disabled
            // and a dialog was set.
            if (progressHelper.fragment.progressBarEnabled) {
                if (!progressHelper.progressBar.isShown())
                    progressHelper.progressBar.setVisibility(View.VISIBLE);

                // completed fills the bar; otherwise it grows by a fixed 15, so 30 of 100 becomes
                // 45, and ProgressBar clamps at its max.
                if (completed)
                    progressHelper.progressBar.setProgress(progressHelper.progressBar.getMax());

                else
                    progressHelper.progressBar.incrementProgressBy(15);

            } else if (progressHelper.fragment.progressDialog != null) {

                // Showing first matters because show() installs the custom layout that setTitle
                // and setMessage look up by id.
                if (!progressHelper.fragment.progressDialog.isShowing())
                    progressHelper.fragment.progressDialog.show();

                if (this.mTitle != null)
                    progressHelper.fragment.progressDialog.setTitle(this.mTitle);

                if (this.mDescription != null)
                    progressHelper.fragment.progressDialog.setMessage(this.mDescription);
                // Advances by the dialog's own jump size, not by the fixed 15 used for the inline
                // bar.
                progressHelper.fragment.progressDialog.incrementProgress();
            }
        }
    }
}
