/*
 * Opens the database through DatabaseHelper on the Robolectric application and checks it with raw
 * SQL. One test checks the geographic tables after creation, sets the schema back to version 6 by
 * hand, reopens it and checks the upgrade to version 8. The other writes a watchlist row through
 * EstateTable and builds an entity back from it.
 */
package at.elsatro.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.db.search.Contracts;
import app.db.search.EstateTable;
import at.elsatro.model.EstateDraft;
import at.elsatro.persistence.provider.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The database as the provider opens it: created with the geographic data, upgraded from older
 * versions, and watchlist rows read back as they were written.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns column 0 of the first row as a string; the finally closes the cursor even when
     * moveToFirst finds no row and getString throws.
     */
    private static String first(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Joins three counts with slashes so that one assertion compares them all: subcountries,
     * districts, and municipalities matching one district and zip, as in 9/116/1.
     */
    private static String geographicCounts(SQLiteDatabase db) {
        return first(db, "select count(*) from elsatro_subcountry") + "/"
                + first(db, "select count(*) from elsatro_district") + "/"
                + first(db, "select count(*) from elsatro_municipality where district = 601 and zip = '8010'");
    }

    @Test
    public void createdWithGeographicDataAndUpgradedToVersion8() {
        // The first open creates the schema, and the counts right after it show that the
        // geographic rows are already loaded.
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals("9/116/1", geographicCounts(db));

        // A database of version 6: profiles still name the Styrian districts merged since.
        db.execSQL("ALTER TABLE elsatro_search_result DROP COLUMN hostallowlinklistingdetailpage");
        db.execSQL("ALTER TABLE elsatro_watchlist DROP COLUMN hostallowlinklistingdetailpage");
        ContentValues old = new ContentValues();
        old.put("districts", "602, 100, 605, 613");
        old.put("municipalities", "60201");
        // This becomes row _id 1, with a spaced district list and an old municipality; the second
        // row has no districts and must come through unchanged.
        db.insert("elsatro_search_profile", null, old);
        ContentValues untouched = new ContentValues();
        untouched.put("districts", "");
        untouched.put("municipalities", "60101");
        db.insert("elsatro_search_profile", null, untouched);
        // Setting version 6 and closing makes the next helper open run the upgrade from 6 to 8.
        db.setVersion(6);
        db.close();

        db = new DatabaseHelper(context).getWritableDatabase();
        assertEquals(8, db.getVersion());
        // Worked example of the expected rewrite: 602 and 613 both become 621, 605 becomes 622,
        // 100 stays, the spaces go, and municipality 60201 is dropped, leaving nothing after the
        // slash.
        assertEquals("621,100,622,621/", first(db, "select districts || '/' || municipalities from elsatro_search_profile where _id = 1"));
        assertEquals("/60101", first(db, "select districts || '/' || municipalities from elsatro_search_profile where _id = 2"));
        // The counts must equal those of the fresh database, so the upgrade neither loses nor
        // duplicates geographic rows.
        assertEquals("9/116/1", geographicCounts(db));
        // count(column) counts only non-null values, so 0 shows that the column exists again and
        // no row holds a value in it.
        assertEquals("0", first(db, "select count(hostallowlinklistingdetailpage) from elsatro_watchlist"));
        assertEquals("0", first(db, "select count(hostallowlinklistingdetailpage) from elsatro_search_result"));
        db.close();
    }

    @Test
    public void watchlistRowReadsBackWhatWasWritten() {
        EstateDraft draft = new EstateDraft();
        draft.setUid("4711");
        draft.setFreeOfCommission(true);
        draft.setHostAllowLinkListingDetailPage(false);
        draft.setPostingDate(1700000000000L);
        draft.setInsertTime(1700000500000L);
        draft.setMarkingDate("2024-03-05T10:15:00.000+0100");
        EstateTable table = new EstateTable();
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        // toContentValues maps the draft to columns, and buildEntity maps the cursor back; the
        // assertions check that the two directions agree.
        db.insert(Contracts.watchlist.getTableName(), null, table.toContentValues(draft));

        Cursor c = db.query(Contracts.watchlist.getTableName(), EstateTable.columns, null, null, null, null, null);
        c.moveToFirst();
        EstateDraft read = table.buildEntity(c, Uri.parse("content://at.elsatro.provider/watchlists"));
        c.close();
        db.close();
        assertTrue(read.isFreeOfCommission());
        assertFalse(read.isHostAllowLinkListingDetailPage());
        // The draft's posting date is expected to read back as the creation time, and its insert
        // time as the posting time.
        assertEquals(1700000000000L, read.getCreationTime());
        assertEquals(1700000500000L, read.getPostingTime());
        // Both sides are compared after parsing, so any stored form that parses to the same value
        // passes.
        assertEquals(draft.getParsedCreationDate(), read.getParsedCreationDate());
    }
}
