/*
 * Shows a non-cancelable alert saying NFC is disabled, with one button that opens the system
 * wireless settings and another that cancels and sends a back press to the fragment's host
 * activity. Its context and strings come from the held ProgressHelper.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import es.pelterix.R;

/**
 * <pre>
 * Runnable for showing a dialog when NFC is disabled.
 * </pre>
 */
class NfcDisabledDialogRunnable implements Runnable
{
    final NFCCommunicationFragment.ProgressHelper holder;

    /**
     * <pre>
     * Class constructor.
     * </pre>
     *
     * @param holder Helper holding the fragment UI elements.
     */
    NfcDisabledDialogRunnable(NFCCommunicationFragment.ProgressHelper holder)
    {
        this.holder = holder;
    }

    /**
     * <pre>
     * Showing the dialog.
     * </pre>
     */
    @Override
    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
        // With setCancelable(false), the back key or an outside touch cannot dismiss the alert, so
        // the user must choose one of the two buttons.
        builder.setMessage(holder.fragment.getString(R.string.lib_nfc_disabled_warn))
                .setCancelable(false)
                .setPositiveButton(holder.fragment.getString(R.string.lib_nfc_configuration),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                // This path only opens settings on top and leaves the fragment's
                                // activity in place.
                                holder.fragment.startActivity(intent);
                            }
                        });
        builder.setNegativeButton(holder.fragment.getString(R.string.lib_dialog_cancel),
                new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancelling closes the alert first, then leaves the host activity through its
                // back-press handling.
                dialog.cancel();
                // Return application if NFC status is incorrect.
                holder.fragment.getActivity().onBackPressed();
            }
        });

        builder.create().show();
    }
}
