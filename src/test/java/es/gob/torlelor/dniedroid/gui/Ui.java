/*
 * Helpers for driving a Robolectric activity from the test thread while library code blocks on
 * another thread. call starts the work on a new thread, waits for each new dialog in turn and
 * hands it to the next user consumer, then waits for the work to end and rethrows its failure
 * unwrapped. await keeps idling the main looper, where dialogs are shown and background results
 * are posted, until a condition holds or 30 seconds pass. The remaining helpers build an activity,
 * attach a fragment and fake NFC hardware.
 */
package es.gob.torlelor.dniedroid.gui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Test helper: an app's host Activity and a user answering the library's blocking dialogs. */
public final class Ui {

    private Ui() {
    }

    public static Activity activity() {
        // setup runs the activity through its start-up lifecycle, so it is ready to host dialogs
        // and fragments.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static <F extends Fragment> F add(Activity activity, F fragment) {
        // commitNow attaches the fragment synchronously, and idling afterwards runs whatever its
        // lifecycle posted to the main looper.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    /** A device with NFC hardware (the fragments' adapter). */
    public static void nfcHardware() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void await(BooleanSupplier done) {
        // The deadline is wall-clock time; each round idles before checking, so work already
        // posted runs first, and sleeps 5 ms so the worker thread can progress.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The dialog that is showing now, other than the given one. */
    public static AlertDialog dialogOtherThan(Dialog old) {
        Dialog[] d = new Dialog[1];
        await(() -> {
            d[0] = ShadowDialog.getLatestDialog();
            // Requiring a dialog different from the previous one and still showing means a
            // consumer only ever receives a new, visible dialog.
            return d[0] != null && d[0] != old && d[0].isShowing();
        });
        return (AlertDialog) d[0];
    }

    /** Runs work on another thread as the library requires, answering each dialog it opens with a user action. */
    @SafeVarargs
    public static <T> T call(Callable<T> work, Consumer<AlertDialog>... user) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        // Whatever dialog was latest before the work starts is the baseline, so a leftover dialog
        // from an earlier call is not taken as the first one.
        Dialog last = ShadowDialog.getLatestDialog();
        for (Consumer<AlertDialog> u : user) {
            // Consumers are matched to dialogs strictly in order; if the work opens fewer dialogs
            // than consumers given, the wait fails with a timeout.
            AlertDialog d = dialogOtherThan(last);
            u.accept(d);
            last = d;
        }
        // Waiting through await rather than task.get keeps the main looper running, which the
        // worker may still need for a dialog or a posted result.
        await(task::isDone);
        try {
            return task.get();
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwrapping ExecutionException lets tests catch the library's own exceptions, such as
            // CancelledOperationException, directly.
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw (Error) e.getCause();
        }
    }
}
