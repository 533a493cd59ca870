package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * <pre>
 * Runnable for viewing progress update.
 * </pre>
 */
class NetProgressRunnable implements Runnable
{
    final NetworkCommunicationFragment.UiHelper holder;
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
    NetProgressRunnable(NetworkCommunicationFragment.UiHelper holder, String title, String message)
    {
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
    public void run()
    {
        // The display mode is read when the runnable executes, so it reflects the fragment's
        // current setting.
        if (this.holder.fragment.progressBarEnabled)
        {
            // UPDATE ACTIVITY STATUS MESSAGES
            if (title != null) {
                holder.fragment.title.setText(title);
                holder.fragment.title.setVisibility(View.VISIBLE);
            }

            if (message != null)
            {
                holder.fragment.description.setText(message);
                holder.fragment.description.setVisibility(View.VISIBLE);
            }

            // Shows progress bar.
            if (!holder.progressBar.isShown())
            {
                // Only made visible here; hideProgress hides it again.
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }
        else if (this.holder.fragment.progressDialog != null)
        {
            // Shown only if not already showing, so repeated status posts do not reopen the
            // dialog.
            if (!holder.fragment.progressDialog.isShowing())
            {
                holder.fragment.progressDialog.show();
            }

            // Without defaultMessages, only the dialog's visibility is handled here.
            if (this.holder.fragment.defaultMessages)
            {
                // UPDATE ACTIVITY STATUS MESSAGES
                if (title != null) holder.fragment.progressDialog.setTitle(title);
                // Unlike the title, the message is passed on even when null.
                holder.fragment.progressDialog.setMessage(message);
            }
        }
    }
}
