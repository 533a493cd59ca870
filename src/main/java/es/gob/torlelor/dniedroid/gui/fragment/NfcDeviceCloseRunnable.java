package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

import es.pelterix.R;

/**
 * <pre>
 * Runnable for showing the waiting for card status.
 * </pre>
 */
class NfcDeviceCloseRunnable implements Runnable
{
    final NFCCommunicationFragment.ProgressHelper holder;

    /**
     * <pre>
     * Class constructor.
     * </pre>
     *
     * @param holder Helper holding the fragment UI elements.
     */
    NfcDeviceCloseRunnable(NFCCommunicationFragment.ProgressHelper holder)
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
        // With messages disabled, title and message are left as they were, not hidden.
        if (holder.fragment.textMessagesEnabled)
        {
            // UPDATE ACTIVITY STATUS MESSAGES
            holder.fragment.titleView.setText(R.string.lib_process_title);
            holder.fragment.titleView.setVisibility(View.VISIBLE);
            holder.fragment.messageView.setText(R.string.lib_nfc_device_close);
            holder.fragment.messageView.setVisibility(View.VISIBLE);
        }

        // CONFIGURE IMAGES AND PROGRESS.
        holder.fragment.resultImage.setVisibility(View.GONE);
        // The grey card image with the animation marks the waiting-for-card state;
        // NfcReadingRunnable replaces it once reading starts.
        holder.fragment.dnieImage.setImageResource(R.drawable.dni30_grey_peq);
        holder.fragment.dnieImage.setVisibility(View.VISIBLE);

        // Animate Image for activity.
        holder.fragment.dnieImage.startAnimation(holder.fragment.dnieAnimation);
    }
}
