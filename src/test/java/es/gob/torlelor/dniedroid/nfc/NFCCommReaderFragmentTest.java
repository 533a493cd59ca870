/*
 * Runs NFCCommReaderFragment inside a Robolectric host Activity whose NFC adapter is shadowed,
 * with ShadowSimIsoDep registered so that a dispatched tag is answered by a SimCard. Each test
 * builds the fragment from a Bundle of CAN and keystore-type arguments and attaches a listener
 * before adding it. That listener records every notification, its message, and the thread that
 * sent NFC_TASK_INIT. The test then either drives the lifecycle or dispatches a card from a
 * background thread and waits for the last expected event. Assertions check the order of
 * notifications, the loaded KeyStore and the CAN row the fragment wrote to the cans database.
 */
package es.gob.torlelor.dniedroid.nfc;

import static es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import cardsim.ShadowSimIsoDep;
import cardsim.SimCard;

import de.lormevex.androsmex.data.CANSpecDO;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.torlelor.dniedroid.gui.Ui;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener;
import es.pelterix.R;

import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The reader fragment in a host Activity, with the stand-in card dispatched as a tag. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class NFCCommReaderFragmentTest {

    private static final String CAN = "123456";

    /**
     * Reads dispatch the tag from a new thread, so the listener may write these lists off the test
     * thread while Ui.await reads them on it.
     */
    private final List<NFCCommReaderFragmentListener.NFC_callback_notify> events = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private String typeSeen;
    private Thread initThread;
    private ActivityController<Activity> host;
    private NFCCommReaderFragment fragment;
    private NfcAdapter adapter;

    private final NFCCommReaderFragmentListener listener = new NFCCommReaderFragmentListener() {
        public void doNotify(NFC_callback_notify event, String msg) {
            // Only the NFC_TASK_INIT thread is kept; tagLoadsKeyStoreAndStoresTheListenersCan
            // expects the main looper thread there even though the tag arrives on another thread.
            if (event == NFC_TASK_INIT) initThread = Thread.currentThread();
            events.add(event);
            messages.add(msg);
        }

        public CANSpecDO getCanToStore(KeyStore ks, String can, MrtdCard card, String type) {
            typeSeen = type;
            // Whatever CAN the fragment passes is returned with fixed holder data, which the
            // database query in the second test reads back; the keystore type passed in is kept in
            // typeSeen for comparison.
            return new CANSpecDO(can, "MARIA", "99999999R");
        }
    };

    @Before
    public void setUp() {
        Ui.nfcHardware();
        host = Robolectric.buildActivity(Activity.class).setup();
        adapter = NfcAdapter.getDefaultAdapter(host.get());
        // NFC is on before each test so that resume enters reader mode; the first test switches it
        // off afterwards to reach the ENABLE_NFC_READER path.
        shadowOf(adapter).setEnabled(true);
    }

    private void start(Bundle args) {
        fragment = new NFCCommReaderFragment();
        fragment.setArguments(args);
        fragment.setReaderListener(listener);
        // The listener is set before the fragment is added, because resume can already notify
        // (ENABLE_NFC_READER when NFC is off).
        Ui.add(host.get(), fragment);
    }

    private static Bundle args(Object can, String type) {
        Bundle b = new Bundle();
        // A String goes in as a single CAN and anything else is cast to String[], so any other
        // type throws ClassCastException.
        if (can instanceof String) b.putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, (String) can);
        else b.putStringArray(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, (String[]) can);
        // With a null type the key is left out of the Bundle entirely.
        if (type != null) b.putString(NFCCommReaderFragment.KEYSTORETYPE_ARGUMENT_KEY_STRING, type);
        return b;
    }

    /** Dispatches the card as the platform does, from another thread, and waits for the listener's last notification. */
    private void read(SimCard card, NFCCommReaderFragmentListener.NFC_callback_notify last) {
        final android.nfc.Tag tag = ShadowSimIsoDep.insert(card);
        // Ui.await stops on ERROR as well as on the expected last event, so a failed read ends the
        // wait and is reported by the test's assertions.
        new Thread(() -> shadowOf(adapter).dispatchTagDiscovered(tag)).start();
        Ui.await(() -> events.contains(last) || events.contains(ERROR));
    }

    @Test
    public void resumeEnablesReaderModeAndNfcOffAsksToEnableIt() {
        start(args(CAN, null));
        assertTrue(shadowOf(adapter).isInReaderMode());
        // The presence-check delay in the reader-mode extras must be 1000 ms.
        assertEquals(1000, shadowOf(adapter).getReaderModeExtras().getInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY));
        assertTrue(events.isEmpty());
        shadowOf(adapter).setEnabled(false);
        host.pause().resume();
        // Pause then resume with NFC disabled must give exactly one notification,
        // ENABLE_NFC_READER.
        assertEquals(List.of(ENABLE_NFC_READER), events);
    }

    @Test
    public void tagLoadsKeyStoreAndStoresTheListenersCan() throws Exception {
        // The CAN array holds a non-matching value followed by the card's CAN, and index 2 of
        // KEYSTORE_TYPE_AVAILABLE must come back unchanged in getCanToStore.
        start(args(new String[] {"000000", CAN}, DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(2)));
        read(new SimCard(CAN, "1234"), NFC_TASK_FINISHED);
        assertEquals(List.of(NFC_TASK_INIT, NFC_TASK_UPDATE, NFC_TASK_DONE, NFC_TASK_FINISHED), events);
        assertEquals(android.os.Looper.getMainLooper().getThread(), initThread);
        // Index 1 is the message sent with NFC_TASK_UPDATE.
        assertEquals(fragment.getString(R.string.lib_nfc_device_access), messages.get(1));
        assertEquals(2, fragment.getKeyStore().size());
        assertEquals(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(2), typeSeen);
        // The row is read straight from cans.db by CAN, proving the name from the listener's
        // CANSpecDO was written.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.get().getDatabasePath("cans.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT name FROM cans WHERE can = ?", new String[] {CAN})) {
            assertTrue(c.moveToFirst());
            assertEquals("MARIA", c.getString(0));
        }
    }

    @Test
    public void finalTaskRunsAfterTheRead() {
        // Index 0 is set by doFinalTask and index 1 by finalTaskDone; an array is used because the
        // anonymous class can only capture effectively final locals.
        boolean[] done = new boolean[2];
        start(args(CAN, null));
        fragment.setFinalTask(new NFCCommReaderFragment.FinalTaskListener() {
            public void doFinalTask() {
                done[0] = true;
            }

            public void finalTaskDone() {
                done[1] = true;
            }
        });
        read(new SimCard(CAN, "1234"), FINAL_TASK_DONE);
        // With a final task, FINAL_TASK_INIT and FINAL_TASK_DONE follow NFC_TASK_DONE, and
        // NFC_TASK_FINISHED must not appear.
        assertEquals(List.of(NFC_TASK_INIT, NFC_TASK_UPDATE, NFC_TASK_DONE, FINAL_TASK_INIT, FINAL_TASK_DONE), events);
        assertTrue(done[0] && done[1]);
    }

    @Test
    public void wrongCanGivesPaceError() {
        start(args("000000", null));
        // The fragment's CAN 000000 does not match the card's 123456, so PACE cannot agree on
        // keys.
        read(new SimCard(CAN, "1234"), ERROR);
        // Only the fourth notification is checked; the three before it are not asserted.
        assertEquals(ERROR, events.get(3));
        assertEquals(fragment.getString(R.string.lib_nfc_device_error_pace), messages.get(3));
    }
}
