/*
 * Stores CAN entries in the cans table of cans.db with the CAN as primary key. Saving twice with
 * one CAN keeps only the latest name and number, and deletion matches on the CAN alone.
 */
package de.lormevex.androsmex.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps CANSpecDO entries in an SQLite table, one row per CAN.
 */
public class CANSpecDOStore extends SQLiteOpenHelper {

    private static final String TABLE = "cans";

    public CANSpecDOStore(final Context context) {
        // Version 1 with no cursor factory; onCreate runs when the database is first created.
        super(context, "cans.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (can TEXT PRIMARY KEY, name TEXT, number TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // A single version exists.
    }

    /** Inserts the entry, or replaces the one with the same CAN. */
    public void save(final CANSpecDO spec) {
        // Values are bound as arguments rather than joined into the SQL text.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO " + TABLE + " (can, name, number) VALUES (?, ?, ?)",
                new Object[] { spec.can, spec.name, spec.number });
    }

    /** Deletes the entry with the same CAN. */
    public void delete(final CANSpecDO spec) {
        // Only spec.can is used; name and number play no part in the match.
        getWritableDatabase().delete(TABLE, "can = ?", new String[] { spec.can });
    }
}
