/*
 * Hosts NFCCommunicationFragment on a Robolectric activity with faked NFC hardware and pushes
 * reader states and signature steps into it through updateInfo and doNotify. The first test uses
 * the fragment's inline progress bar and text views; the second hands it a ProgressDialogUI so
 * progress and text go to a dialog while the inline bar is hidden; the third checks the alert for
 * a disabled reader. Updates reach the views through the main looper, so each call is followed by
 * Ui.idle before the views are read.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import static es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification.sign_callback_notify;
import es.gob.torlelor.dniedroid.gui.Ui;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;
import es.pelterix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NFCCommunicationFragmentTest {

    private NFCCommunicationFragment f;

    @Before
    public void setUp() {
        // NFC hardware is faked before the fragment is created, so the fragment finds an NFC
        // adapter.
        Ui.nfcHardware();
        f = new NFCCommunicationFragment();
    }

    private String text(TextView v) {
        return v.getText().toString();
    }

    @Test
    public void inlineBarFollowsStatesAndSignatureSteps() {
        Ui.add(Ui.activity(), f);
        // Before any update the message view shows the prompt to bring the card close.
        assertEquals(f.getString(R.string.lib_nfc_device_close), text(f.messageView));
        ProgressBar bar = f.getView().findViewById(R.id.progressRead);

        f.updateInfo(NFC_TASK_INIT);
        Ui.idle();
        assertEquals(f.getString(R.string.lib_process_title), text(f.titleView));
        assertEquals(f.getString(R.string.lib_process_msg_read), text(f.messageView));
        // After NFC_TASK_INIT the inline bar's maximum is 30, and a single NFC_TASK_UPDATE is
        // expected to move it to 15.
        assertEquals(30, bar.getMax());
        // With two strings the update sets title and message; with one, as in the dialog test,
        // only the message.
        f.updateInfo(NFC_TASK_UPDATE, "T", "I");
        Ui.idle();
        assertEquals("T", text(f.titleView));
        assertEquals("I", text(f.messageView));
        assertEquals(15, bar.getProgress());
        f.updateInfo(FINAL_TASK_INIT, "fin");
        Ui.idle();
        assertEquals("fin", text(f.messageView));

        String[] texts = {f.getString(R.string.lib_sign_process_init), f.getString(R.string.lib_sign_process_update),
                f.getString(R.string.lib_sign_process_start), f.getString(R.string.lib_sign_process_done)};
        // The expected texts are indexed by ordinal, so this relies on sign_callback_notify
        // declaring INIT, UPDATE, START and DONE in that order.
        for (sign_callback_notify step : sign_callback_notify.values()) {
            f.doNotify(step);
            Ui.idle();
            assertEquals(texts[step.ordinal()], text(f.messageView));
        }

        // No default messages: the PIN-locked code becomes its text and the missing title is hidden.
        f.updateInfo(ERROR, NFCCommReaderFragment.ERROR_PIN_LOCKED);
        assertEquals(f.getString(R.string.lib_dni_password_error_pin_locked), text(f.messageView));
        assertEquals(View.GONE, f.titleView.getVisibility());
        assertEquals(View.VISIBLE, f.resultImage.getVisibility());
        assertNotNull(f.resultImage.getDrawable());
    }

    @Test
    public void progressDialogWithDefaultMessages() {
        Activity activity = Ui.activity();
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog is set before the fragment is added, and the test then expects updates to
        // drive it instead of the inline bar.
        f.setDialog(ProgressDialogUI.getBuilder(pd).build(), true);
        Ui.add(activity, f);

        f.updateInfo(NFC_TASK_INIT);
        Ui.idle();
        assertTrue(pd.isShowing());
        // NFC_TASK_INIT sets the dialog maximum to the default size plus two default jumps, and
        // each update advances the progress by one jump.
        assertEquals(ProgressDialogUI.DEFAULT_MAX_PROGRESS_SIZE + 2 * ProgressDialogUI.DEFAULT_JUMP_PROGRESS_SIZE, pd.getMax());
        f.updateInfo(NFC_TASK_UPDATE, "I");
        Ui.idle();
        assertEquals("I", shadowOf(pd).getMessage().toString());
        assertEquals(ProgressDialogUI.DEFAULT_JUMP_PROGRESS_SIZE, pd.getProgress());
        assertEquals(View.GONE, f.getView().findViewById(R.id.progressRead).getVisibility());
        f.updateInfo(FINAL_TASK_INIT);
        Ui.idle();
        assertEquals(f.getString(R.string.lib_final_process), shadowOf(pd).getTitle().toString());

        // ERROR is expected to dismiss the dialog and, with no message given, write the default
        // fail title and description into the fragment's own views.
        f.updateInfo(ERROR);
        assertFalse(pd.isShowing());
        assertEquals(f.getString(R.string.lib_result_fail_title), text(f.titleView));
        assertEquals(f.getString(R.string.lib_result_fail_description), text(f.messageView));
    }

    @Test
    public void enableNfcReaderAsksToSwitchNfcOn() {
        Ui.add(Ui.activity(), f);
        f.updateInfo(ENABLE_NFC_READER);
        Ui.idle();
        assertEquals(f.getString(R.string.lib_nfc_disabled_warn), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
