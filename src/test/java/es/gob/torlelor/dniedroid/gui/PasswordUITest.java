/*
 * Checks the PIN entry and signature confirmation dialogs that DialogHelper opens through the
 * PasswordUI installed in setUp. Each request runs on a worker via Ui.call, while helper consumers
 * type a value or press a button on the dialog. type fills the password field and presses OK,
 * press clicks one button, and message reads the dialog text through the Robolectric shadow. The
 * tests cover the tries-left message, cancelling by an empty PIN or Cancel, the show-PIN check
 * box, the default handler that caches the PIN, and the 0 and 1 results of the confirmation
 * dialog.
 */
package es.gob.torlelor.dniedroid.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.PasswordDialogHolder;
import es.gob.ralmetro.ui.passwordcallback.dialog.DialogHelper;
import es.pelterix.R;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN and confirmation dialogs as the card asks for them (DialogHelper over PasswordUI). */
@RunWith(RobolectricTestRunner.class)
public class PasswordUITest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Ui.activity();
        // The PasswordUI is set statically and redone before every test, so each test's dialogs
        // belong to that test's own activity.
        PasswordUI.setPasswordDialog(new PasswordUI(activity, false));
    }

    static Consumer<AlertDialog> type(String pin) {
        return d -> {
            ((EditText) d.findViewById(R.id.password_edit)).setText(pin);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        };
    }

    static Consumer<AlertDialog> press(int button) {
        return d -> d.getButton(button).performClick();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void pinDialogReturnsTypedPinWithTriesMessage() throws Exception {
        String[] shown = new String[2];
        // getPinCallback(3) builds the callback for three remaining tries; the message is captured
        // before the PIN is typed and OK pressed.
        char[] pin = Ui.call(() -> DialogHelper.getPinCallback(3).getPassword(), d -> {
            shown[0] = message(d);
            type("1234").accept(d);
        });
        assertArrayEquals("1234".toCharArray(), pin);
        Ui.call(() -> DialogHelper.getPinCallback(1).getPassword(), d -> {
            shown[1] = message(d);
            type("9").accept(d);
        });
        // The n-tries string holds a #NUMBER placeholder replaced by the count, here 3, while a
        // count of 1 uses the separate one-left string instead.
        assertEquals(activity.getString(R.string.lib_dni_password_msg_n_tries).replace("#NUMBER", "3"), shown[0]);
        assertEquals(activity.getString(R.string.lib_dni_password_msg_one_left), shown[1]);
    }

    @Test
    public void emptyPinOrCancelIsCancelledOperation() throws Exception {
        // Both an empty PIN confirmed with OK and a Cancel press must end the same way, as a
        // CancelledOperationException rethrown by Ui.call from the worker.
        for (Consumer<AlertDialog> user : java.util.List.of(type(""), press(DialogInterface.BUTTON_NEGATIVE))) {
            try {
                // Here the callable is the no-argument getPinCallback itself, so the test expects
                // both the dialog and the cancellation to come from that call.
                Ui.call(DialogHelper::getPinCallback, user);
                fail();
            } catch (CancelledOperationException expected) {
            }
        }
    }

    @Test
    public void showCheckBoxShowsThePin() throws Exception {
        Ui.call(() -> DialogHelper.getPinCallback().getPassword(), d -> {
            CheckBox box = d.findViewById(R.id.checkBoxShow);
            assertEquals(activity.getString(R.string.lib_psswd_dialog_show), box.getText().toString());
            // Each click swaps the label between show and hide; while shown, the field uses
            // HideReturnsTransformationMethod, which displays the typed characters.
            box.performClick();
            assertEquals(activity.getString(R.string.lib_psswd_dialog_hide), box.getText().toString());
            assertTrue(((EditText) d.findViewById(R.id.password_edit)).getTransformationMethod() instanceof HideReturnsTransformationMethod);
            box.performClick();
            assertEquals(activity.getString(R.string.lib_psswd_dialog_show), box.getText().toString());
            type("1").accept(d);
        });
    }

    @Test
    public void defaultHandlerIsRegisteredAndCachesThePin() throws Exception {
        // The holder starts with no handler, and the app context is set before the first request
        // so the handler can be registered during it.
        PasswordDialogHolder.setHandler(null);
        PasswordUI.setAppContext(activity);
        Ui.call(() -> DialogHelper.getPinCallback().getPassword(), type("5678"));
        assertNotNull(PasswordDialogHolder.getHandler());
        // The second request shows no dialog: the registered handler answers from its cache.
        assertArrayEquals("5678".toCharArray(), Ui.call(() -> DialogHelper.getPinCallback().getPassword()));
    }

    @Test
    public void confirmationReturnsZeroOnOkAndOneOnCancel() throws Exception {
        String[] title = new String[1];
        // showConfirmation returns 0 for OK and 1 for Cancel; the title is checked only for the
        // true case.
        assertEquals(0, (int) Ui.call(() -> DialogHelper.showConfirmation(true), d -> {
            title[0] = shadowOf(d).getTitle().toString();
            press(DialogInterface.BUTTON_POSITIVE).accept(d);
        }));
        assertEquals(activity.getString(R.string.lib_psswd_dialog_signature_title), title[0]);
        assertEquals(1, (int) Ui.call(() -> DialogHelper.showConfirmation(false), press(DialogInterface.BUTTON_NEGATIVE)));
    }
}
