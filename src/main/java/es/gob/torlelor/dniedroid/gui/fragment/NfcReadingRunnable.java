package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.pelterix.R;

/**
 * <pre>
 * Runnable for showing the card reading status.
 * </pre>
 */
class NfcReadingRunnable implements Runnable
{
    /**
     * The runnable has no state of its own; all changes go to the fragment held by this helper.
     */
    final NFCCommunicationFragment.ProgressHelper holder;

    /**
     * <pre>
     * Class constructor.
     * </pre>
     *
     * @param holder Helper holding the fragment UI elements.
     */
    NfcReadingRunnable(NFCCommunicationFragment.ProgressHelper holder)
    {
        this.holder = holder;
    }

    /**
     * <pre>
     * Posting message into UI.
     * </pre>
     */
    @Override
    public void run()
    {
        // With messages disabled, title and message are hidden rather than left showing older
        // text.
        if (holder.fragment.textMessagesEnabled)
        {
            // UPDATE ACTIVITY STATUS MESSAGES
            holder.fragment.titleView.setText(R.string.lib_process_title);
            holder.fragment.titleView.setVisibility(View.VISIBLE);
            holder.fragment.messageView.setText(R.string.lib_process_msg_read);
            holder.fragment.messageView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.fragment.titleView.setVisibility(View.GONE);
            holder.fragment.messageView.setVisibility(View.GONE);
        }
        holder.fragment.resultImage.setVisibility(View.GONE);
        // Stops the waiting animation started by NfcDeviceCloseRunnable before switching to the
        // reading image.
        holder.fragment.dnieImage.clearAnimation();
        holder.fragment.dnieImage.setImageResource(R.drawable.dni30_peq);
        holder.fragment.dnieImage.setVisibility(View.VISIBLE);
    }
}
