/*
 * Checks how saved CANs end up in the cans table of cans.db. Saving through Loader replaces any
 * row with the same CAN, and the store's delete followed by save replaces it as well. The table is
 * always read back through a separate read-only connection.
 */
package de.lormevex.androsmex.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.gob.torlelor.dniedroid.help.Loader;

/** Keeping a CAN as the library does it: Loader.saveCan2DB, then NFCCommReaderFragment's delete + save. */
@RunWith(RobolectricTestRunner.class)
public class CanStoreTest {

    @Test
    public void saveThenDeleteAndSaveChangeTheTable() {
        Context ctx = RuntimeEnvironment.getApplication();
        Loader.saveCan2DB(new CANSpecDO("123456", "ANA", "X1"), ctx);
        Loader.saveCan2DB(new CANSpecDO("654321", "EVA", "X2"), ctx);
        // Same CAN as the first call, so the ANA/X1 row is replaced rather than added, and two
        // rows remain.
        Loader.saveCan2DB(new CANSpecDO("123456", "ANA GIL", "X3"), ctx);
        assertEquals("123456|ANA GIL|X3;654321|EVA|X2;", rows(ctx));

        CANSpecDOStore store = new CANSpecDOStore(ctx);
        // Only the CAN is filled in and the row is still removed, which shows that delete matches
        // by CAN.
        store.delete(new CANSpecDO("123456", "", ""));
        assertEquals("654321|EVA|X2;", rows(ctx));
        store.save(new CANSpecDO("123456", "LUIS", "X4"));
        assertEquals("123456|LUIS|X4;654321|EVA|X2;", rows(ctx));
    }

    /** The table as another connection reads it from cans.db. */
    private static String rows(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // A fresh read-only connection sees only what the code under test has actually written to
        // the file.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("cans.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT can, name, number FROM cans ORDER BY can", null)) {
            while (c.moveToNext()) sb.append(c.getString(0)).append('|').append(c.getString(1)).append('|')
                    .append(c.getString(2)).append(';');
        }
        return sb.toString();
    }
}
