package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * <pre>
 * Runnable for hiding the reading UI elements.
 * </pre>
 */
class NfcHideRunnable implements Runnable
{
    final NFCCommunicationFragment.ProgressHelper holder;

    /**
     * <pre>
     * Class constructor.
     * </pre>
     *
     * @param holder Helper holding the fragment UI elements.
     */
    NfcHideRunnable(NFCCommunicationFragment.ProgressHelper holder)
    {
        this.holder = holder;
    }

    /**
     * <pre>
     * Hiding the UI elements.
     * </pre>
     */
    @Override
    public void run()
    {
        // RESET UI.
        holder.fragment.titleView.setVisibility(View.GONE);
        holder.fragment.messageView.setVisibility(View.GONE);
        holder.fragment.resultImage.setVisibility(View.GONE);
        // Cleared before hiding so the waiting animation does not keep running on a hidden view.
        holder.fragment.dnieImage.clearAnimation();
        holder.fragment.dnieImage.setVisibility(View.GONE);
    }
}
