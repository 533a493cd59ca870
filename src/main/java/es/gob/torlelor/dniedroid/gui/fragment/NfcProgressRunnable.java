package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * <pre>
 * Runnable for viewing progress update.
 * </pre>
 */
class NfcProgressRunnable implements Runnable
{
    final NFCCommunicationFragment.ProgressHelper holder;
    final String title;
    final String message;

    /**
     * <pre>
     * Class constructor.
     * </pre>
     *
     * @param holder Helper holding the fragment UI elements.
     * @param title Title to publish.
     * @param message Message to publish.
     */
    NfcProgressRunnable(NFCCommunicationFragment.ProgressHelper holder, String title, String message)
    {
        // Null title or message leaves the matching view or dialog text unchanged.
        this.holder = holder;
        this.title = title;
        this.message = message;
    }

    /**
     * <pre>
     * Posting message into UI.
     * </pre>
     */
    @Override
    public void run() {
        // UPDATE ACTIVITY STATUS MESSAGES
        if (this.holder.fragment.textMessagesEnabled)
        {
            // UPDATE ACTIVITY STATUS MESSAGES
            if (title != null) {
                holder.fragment.titleView.setText(title);
                holder.fragment.titleView.setVisibility(View.VISIBLE);
            }

            if (message != null) {
                holder.fragment.messageView.setText(message);
                holder.fragment.messageView.setVisibility(View.VISIBLE);
            }
        }

        // CALCULATE PROGRESS.
        int steps = (this.holder.fragment.finalTask != null ? 5 : 0) + 2;

        // Steps are 2 plus 5 more when finalTask is set. The bar maximum is steps * 15: 105 with a final task, 30
        // without.
        if (this.holder.fragment.progressBarEnabled) {
            // CREATE PROGRESS BAR.
            holder.progressBar.setMax(steps * 15);
            holder.progressBar.setVisibility(View.VISIBLE);
            // Reset to 0 on every post.
            holder.progressBar.setProgress(0);
        }
        else if (this.holder.fragment.progressDialog != null) {
            // CREATE DIALOG PROGRESS AND CONFIGURE IT.
            holder.fragment.progressDialog.show();
            // Adds to the current maximum instead of replacing it, so repeated posts keep raising
            // it. Example: max 100, jump 10, 7 steps gives 170.
            holder.fragment.progressDialog.setMax(holder.fragment.progressDialog.getMaxSize() + (steps * holder.fragment.progressDialog.getJumpSize()));

            if (title != null) holder.fragment.progressDialog.setTitle(title);
            if (message != null)  holder.fragment.progressDialog.setMessage(message);

            holder.fragment.progressDialog.setProgress(0);
        }
    }
}
