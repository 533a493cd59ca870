/*
 * Runs NetworkCommunicationFragment with a listener whose download either succeeds or throws, and
 * checks how the panel looks afterwards. run attaches the fragment, which is expected to call
 * netConnDownload and report through netConnDone, and waits for that report. On success the title,
 * description and bar are hidden, and a later signature step shows the secure-connection title. On
 * failure the fail title and the error plus try-again text stay visible.
 */
package es.gob.torlelor.dniedroid.gui.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import es.gob.torlelor.dniedroid.gui.SignatureNotification.sign_callback_notify;
import es.gob.torlelor.dniedroid.gui.Ui;
import es.pelterix.R;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkCommunicationFragmentTest {

    /** Hosts the fragment with a listener whose download throws the given exception (none: succeeds). */
    private static Boolean[] run(Activity activity, NetworkCommunicationFragment f, IOException failure) {
        // The Boolean stays null until netConnDone runs, so await can tell "no report yet" from a
        // report of false.
        Boolean[] done = new Boolean[1];
        f.setNetListener(new NetworkCommunicationFragment.NetCommFragmentListener() {
            public void netConnDownload() throws IOException {
                if (failure != null) throw failure;
            }

            public void netConnDone(boolean error) {
                done[0] = error;
            }
        });
        Ui.add(activity, f);
        // await keeps idling the main looper until netConnDone has stored the error flag.
        Ui.await(() -> done[0] != null);
        return done;
    }

    @Test
    public void downloadDoneHidesThePanel() {
        NetworkCommunicationFragment f = new NetworkCommunicationFragment();
        assertEquals(false, run(Ui.activity(), f, null)[0]);
        Ui.idle();
        assertEquals(View.GONE, f.title.getVisibility());
        assertEquals(View.GONE, f.description.getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.progressRead).getVisibility());
        // Signature steps go by position: INIT sets the secure-connection title.
        f.doNotify(sign_callback_notify.SIGNATURE_INIT);
        Ui.idle();
        assertEquals(f.getString(R.string.lib_netcomm_secure), f.title.getText().toString());
        assertEquals(f.getString(R.string.lib_sign_process_init), f.description.getText().toString());
    }

    @Test
    public void attemptFailureShowsTryAgainText() {
        NetworkCommunicationFragment f = new NetworkCommunicationFragment();
        assertEquals(true, run(Ui.activity(), f, new IOException("Attempt failed"))[0]);
        assertEquals(View.VISIBLE, f.description.getVisibility());
        // The expected description is the error line and the try-again line joined by the platform
        // line separator.
        assertEquals(f.getString(R.string.lib_netcomm_error) + System.lineSeparator() + f.getString(R.string.lib_netcomm_errorTry),
                f.description.getText().toString());
        assertEquals(f.getString(R.string.lib_result_fail_title), f.title.getText().toString());
    }
}
