/*
 * Exercises TerremotiProvider through the application's ContentResolver under Robolectric. It
 * covers inserts into the terremoti and storico tables, the default newest-first order, the limit
 * URI, and row URIs that keep a caller's selection inside one row. It also covers the rejection of
 * unsupported URIs and the upgrade of a version-4 database file. Every test goes through the
 * insert and eventIds helpers, which share the resolver from setUp. The expected counts and ids
 * assume each test starts with an empty database.
 */
package com.synerex.terremotiitalia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.synerex.terremotiitalia.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TerremotiProviderTest {
    /**
     * Both are set in setUp before each test, and every helper reaches the provider through this
     * resolver.
     */
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Writes only EventId, date, magnitude and the town "T" plus the id into the given table URI,
     * and returns the URI the provider hands back, which is the table URI with the new row's _id
     * appended.
     */
    private Uri insert(Uri table, long eventId, long date, double magnitude) {
        ContentValues values = new ContentValues();
        values.put(TerremotiProvider.EVENTID, eventId);
        values.put(TerremotiProvider.DATE, date);
        values.put(TerremotiProvider.MAGNITUDE, magnitude);
        values.put(TerremotiProvider.TOWN, "T" + eventId);
        return resolver.insert(table, values);
    }

    /**
     * Queries with the given selection and the provider's default order, and joins each row's
     * EventId with single spaces. No rows yield the empty string, which the tests use to check
     * deletions.
     */
    private String eventIds(Uri uri, String selection) {
        StringBuilder ids = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, null, selection, null, null)) {
            while (cursor.moveToNext()) {
                ids.append(cursor.getLong(cursor.getColumnIndexOrThrow(TerremotiProvider.EVENTID))).append(' ');
            }
        }
        // The trim drops the space left after the last id.
        return ids.toString().trim();
    }

    @Test
    public void storesBothTablesAndListsNewestFirst() {
        // Dates 1000, 3000 and 2000 for ids 1, 2 and 3 must list as "2 3 1", so the default order
        // is by date, newest first. The storico row must stay out of the terremoti listing.
        Uri first = insert(TerremotiProvider.TERREMOTI_URI, 1, 1000, 2.0);
        insert(TerremotiProvider.TERREMOTI_URI, 2, 3000, 3.0);
        insert(TerremotiProvider.TERREMOTI_URI, 3, 2000, 4.0);
        insert(TerremotiProvider.STORICO_URI, 9, 500, 5.0);
        assertEquals(ContentUris.withAppendedId(TerremotiProvider.TERREMOTI_URI, 1), first);
        assertEquals("2 3 1", eventIds(TerremotiProvider.TERREMOTI_URI, null));
        assertEquals("9", eventIds(TerremotiProvider.STORICO_URI, null));
    }

    @Test
    public void limitUriAndRowUris() {
        // Builds 105 rows with dates 1000 to 105000, so EventId 105 is the newest and ids 1 to 5
        // are the oldest.
        for (int i = 1; i <= 105; i++) {
            insert(TerremotiProvider.TERREMOTI_URI, i, i * 1000L, 2.0);
        }
        // Android hands a change of the table to observers of its children, the limit URI's too.
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
        // Only the last notification is checked, and it must name the table URI itself rather than
        // the limit URI.
        assertEquals(TerremotiProvider.TERREMOTI_URI, notified.get(notified.size() - 1).uri);
        try (Cursor all = resolver.query(TerremotiProvider.TERREMOTI_URI, null, null, null, null);
                Cursor limited = resolver.query(TerremotiProvider.LIMIT_URI, null, null, null, null)) {
            assertEquals(105, all.getCount());
            // Of the 105 rows the limit URI returns 100, newest first, so its first row is EventId
            // 105.
            assertEquals(100, limited.getCount());
            limited.moveToFirst();
            assertEquals(105, limited.getLong(limited.getColumnIndexOrThrow(TerremotiProvider.EVENTID)));
        }

        // The table started empty and the ids were inserted in order, so _id 7 holds EventId 7.
        Uri row = ContentUris.withAppendedId(TerremotiProvider.TERREMOTI_URI, 7);
        assertEquals("7", eventIds(row, null));
        // The caller's selection stays inside the row: an OR cannot reach other rows.
        assertEquals("7", eventIds(row, "magnitude > 3 OR 1=1"));
        ContentValues values = new ContentValues();
        values.put(TerremotiProvider.MAGNITUDE, 6.0);
        // Update also confines the selection to the row, so OR 1=1 touches only row 7, which ends
        // with magnitude 6.
        assertEquals(1, resolver.update(row, values, "magnitude < 3 OR 1=1", null));
        assertEquals("7", eventIds(TerremotiProvider.TERREMOTI_URI, "magnitude = 6"));
        // For row 7, magnitude > 9 is false but OR 1=1 is true, so the row goes; the count of 1
        // shows nothing outside it was removed.
        assertEquals(1, resolver.delete(row, "magnitude > ? OR 1=1", new String[] {"9"}));
        assertEquals("", eventIds(row, null));
        // Deleting on the table URI with no selection removes every remaining row and returns the
        // count, 105 minus the one already deleted.
        assertEquals(104, resolver.delete(TerremotiProvider.TERREMOTI_URI, null, null));

        // History rows also answer to row URIs for query and delete.
        Uri history = insert(TerremotiProvider.STORICO_URI, 50, 1, 2.5);
        assertEquals("50", eventIds(history, null));
        assertEquals(1, resolver.delete(history, null, null));
    }

    @Test
    public void unsupportedUrisAreRejected() {
        // This URI has the provider's authority but a path that matches no table.
        Uri other = Uri.parse("content://com.synerex.provider.terremoti/altro");
        ContentValues values = new ContentValues();
        values.put(TerremotiProvider.MAGNITUDE, 1.0);
        // Each call must throw IllegalArgumentException or SQLException. The calls are inserts
        // into a row URI and into the limit URI, updates on an unknown URI and on the limit URI, a
        // delete on an unknown URI, and getType on an unknown URI.
        Runnable[] calls = {
            () -> resolver.insert(ContentUris.withAppendedId(TerremotiProvider.TERREMOTI_URI, 1), values),
            () -> resolver.insert(TerremotiProvider.LIMIT_URI, values),
            () -> resolver.update(other, values, null, null),
            () -> resolver.update(TerremotiProvider.LIMIT_URI, values, null, null),
            () -> resolver.delete(other, null, null),
            () -> resolver.getType(other),
        };
        for (int i = 0; i < calls.length; i++) {
            try {
                calls[i].run();
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted call ends the test with its index.
                fail("call " + i + " was accepted");
            } catch (IllegalArgumentException | SQLException expected) {
                // rejected
            }
        }
    }

    @Test
    public void upgradeFromAnOlderVersionDropsTheTables() {
        // Writes a version-4 database under the provider's file name before the provider opens it,
        // with narrower tables and one terremoti row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("terremoti.db"), null);
        old.execSQL("create table terremoti (_id integer primary key autoincrement, EventId INTEGER, date_time INTEGER)");
        old.execSQL("create table storico (_id integer primary key autoincrement, EventId INTEGER)");
        old.execSQL("insert into terremoti (EventId, date_time) values (1, 1)");
        old.setVersion(4);
        old.close();
        String flag = context.getString(R.string.pref_key_dbupgrade);
        // The flag starts unset, so the true value checked later can only come from the upgrade.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(flag, false));

        // The first query opens the database and upgrades it from version 4, so the old terremoti
        // row is gone and the flag is set.
        assertEquals("", eventIds(TerremotiProvider.TERREMOTI_URI, null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(flag, false));
        // Inserting a magnitude into storico works although the old schema had no such column, so
        // the table was recreated with the current columns.
        insert(TerremotiProvider.STORICO_URI, 2, 2, 3.0);
        assertEquals("2", eventIds(TerremotiProvider.STORICO_URI, "magnitude = 3"));
    }
}
