/*
 * Shows a modal password dialog and hands the typed text to a waiting thread through a shared
 * StringBuilder. run() inflates the entry layout and styles it from the caller's colors and
 * typeface. It wires OK, Cancel and a show/hide checkbox, then creates the dialog, stores it in
 * caller.dialog and shows it. Both buttons rewrite the buffer while holding the lock and then wake
 * every thread waiting on that lock. Failures while building the dialog are logged and not
 * rethrown.
 */
package es.gob.torlelor.dniedroid.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import es.pelterix.R;

//Run Authentication Dialog
class AuthPasswordDialogTask implements Runnable {
    final LayoutInflater inflater;
    final AlertDialog.Builder alert;
    final int  retries;
    /**
     * Monitor shared with the waiting side; the buttons write the buffer and notify only while
     * holding it.
     */
    final PasswordUI lock;
    final PasswordUI caller;
    /**
     * Output buffer read by the waiting side; the buttons overwrite its contents rather than
     * append to it.
     */
    final StringBuilder password;

    AuthPasswordDialogTask(PasswordUI caller, LayoutInflater inflater, AlertDialog.Builder builder, int retries, PasswordUI lock, StringBuilder password) {
        this.caller = caller;
        this.inflater = inflater;
        this.alert = builder;
        this.retries = retries;
        this.lock = lock;
        this. password = password;
    }

    public void run() {
        try {

            // this is set the view from xml inflate
            View view = inflater.inflate(R.layout.lib_password_entry, null);
            view.setBackgroundColor(caller.backgroundColor);

            EditText editText = view.findViewById(R.id.password_edit);

            // The prompt depends on the retry count, which is fixed for this task;
            // setCancelable(false) means only the two buttons can close the dialog.
            alert.setMessage(PasswordUI.getPasswordMessage(caller, this.retries))
                    .setCancelable(false)
                    .setPositiveButton(R.string.lib_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            synchronized (lock) {
                                // Clearing first makes the buffer hold exactly the latest entry,
                                // even when the same buffer is reused across attempts.
                                password.delete(0, password.length());
                                password.append(editText.getText().toString());
                                lock.notifyAll();
                            }
                        }
                    })
                    .setNegativeButton(R.string.lib_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            synchronized (lock) {
                                // Cancel leaves the buffer empty, the same result as OK pressed
                                // with nothing typed.
                                password.delete(0, password.length());
                                lock.notifyAll();
                            }
                        }
                    });

            final TextView pwView = view.findViewById(R.id.password_view);
            final CheckBox checkBoxShow = view.findViewById(R.id.checkBoxShow);

            Typeface typeFace = caller.textTypeface;
            // With no typeface configured on the caller, a normal sans-serif face is used for
            // every view in the dialog.
            if (typeFace == null)
                typeFace = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

            pwView.setTypeface(typeFace);
            pwView.setTextColor(caller.textColor);
            editText.setTypeface(typeFace);
            editText.setTextColor(caller.textColor);
            checkBoxShow.setTypeface(typeFace);
            checkBoxShow.setTextColor(caller.textColor);
            editText.requestFocus();

            checkBoxShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Checked reveals the text and relabels the box as hide; unchecked masks it
                    // again and relabels it as show.
                    if(isChecked) {
                        editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        checkBoxShow.setText(DialogStyle.appContext.getString(R.string.lib_psswd_dialog_hide));
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        checkBoxShow.setText(DialogStyle.appContext.getString(R.string.lib_psswd_dialog_show));
                    }
                }
            });

            alert.setView(view);

            // caller.dialog is replaced on each run so the caller holds the dialog that is
            // currently shown.
            caller.dialog = alert.create();

            // -1 is the unset default in DialogStyle and keeps the window's own background.
            if (DialogStyle.backgroundResource != -1)
                caller.dialog.getWindow().setBackgroundDrawableResource(DialogStyle.backgroundResource);

            caller.dialog.getWindow().setGravity(Gravity.CENTER);

            caller.dialog.show();

        }
        catch (Exception e) {
            // Exception and Error are logged separately with different messages; on this path the
            // lock is not notified.
            caller.logger.error(DialogStyle.appContext.getString(R.string.lib_psswd_dialog_error_auth_exception) + e.getMessage());
        }
        catch (Error e) {
            caller.logger.error(DialogStyle.appContext.getString(R.string.lib_psswd_dialog_error_auth_error) + e.getMessage());
        }
    }
}
