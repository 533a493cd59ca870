/*
 * Shows a modal confirmation dialog for a signature and reports the answer to a waiting thread.
 * run() sets the title, the given message and OK/Cancel buttons, creates the dialog, stores it in
 * caller.dialog and shows it. OK stores 0 and Cancel stores 1 in caller.selectedResult while
 * holding the lock, then wakes every thread waiting on it.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;

import es.pelterix.R;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

//Run Signature Dialog
class SignaturePasswordDialogTask implements Runnable {
    final StringBuilder message;
    final PasswordUI lock;
    final AlertDialog.Builder alert;
    final PasswordUI caller;

    /**
     * Creates the signature confirmation dialog task.
     *
     * @param caller  the password ui object caller
     * @param builder the dialog builder
     * @param message the message shown in the dialog
     * @param lock    the object notified when the user answers
     */
    SignaturePasswordDialogTask(PasswordUI caller, AlertDialog.Builder builder, StringBuilder message, PasswordUI lock) {
        this.caller = caller;
        this.alert = builder;
        this.message = message;
        this.lock = lock;
    }

    public void run() {
        try {
            // Not cancelable, so the dialog cannot close without one of the buttons setting
            // selectedResult.
            alert.setTitle(DialogStyle.appContext.getString(R.string.lib_psswd_dialog_signature_title))
                    .setMessage(this.message)
                    .setCancelable(false)

                    .setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            synchronized (lock) {
                                caller.selectedResult = 0;
                                lock.notifyAll();
                            }
                        }
                    })

                    .setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            synchronized (lock) {
                                caller.selectedResult = 1;
                                lock.notifyAll();
                            }
                        }
                    });

            caller.dialog = alert.create();

            // -1 means no background resource was configured, so the window keeps its default
            // background.
            if (DialogStyle.backgroundResource != -1)
                caller.dialog.getWindow().setBackgroundDrawableResource(DialogStyle.backgroundResource);

            caller.dialog.getWindow().setGravity(Gravity.CENTER);

            caller.dialog.show();
        }
        catch (CancelledOperationException e) {
            // Only this exception type and Error are caught and logged; any other runtime
            // exception leaves run().
            caller.logger.error(DialogStyle.appContext.getString(R.string.lib_psswd_dialog_error_signature_canceled) + e.getMessage());
        }
        catch (Error e) {
            caller.logger.error(DialogStyle.appContext.getString(R.string.lib_psswd_dialog_error_signature_confirm) + e.getMessage());
        }
    }
}
