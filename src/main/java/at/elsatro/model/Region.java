/*
 * Models a region row read from the subcountry table through the content provider. Lookups return
 * every region, or a single one by _id or by uidPk, and each is built from a cursor whose column
 * order follows COLUMNS.
 */
package at.elsatro.model;

import android.database.Cursor;
import android.net.Uri;

import at.elsatro.ELSATROApplication;
import at.elsatro.persistence.provider.ProviderTables;

import java.util.ArrayList;
import java.util.List;

public class Region {
    private final int id;
    private final String name;
    private final int sortWeight;
    private final int uidPk;

    /**
     * The cursor must be positioned on a row and use the column order in COLUMNS. Index 2,
     * num_districts, is read and discarded.
     */
    public Region(Cursor cursor) {
        this.id = cursor.getInt(0);
        this.name = cursor.getString(1);

        cursor.getInt(2);
        this.uidPk = cursor.getInt(3);
        sortWeight = cursor.getInt(4);

    }

    private static final String[] COLUMNS = {
            "_id",
            "name",
            "num_districts",
            "uidPk",
            "sort_weight"
    };


    /**
     * Returns an empty list rather than null when nothing matches. Rows keep the provider's
     * default order because no sort order is passed.
     */
    public static List<Region> findAll() {
        final Uri contentUri = ProviderTables.subcountryTable.getContentUri();
        Cursor c = ELSATROApplication.context.getContentResolver().query(contentUri, COLUMNS, null, null, null);
        try {
            if (c == null || c.getCount() < 1) {
                return new ArrayList<Region>();
            }
            List<Region> result = new ArrayList<Region>();
            while (c.moveToNext()) {
                result.add(new Region(c));
            }
            return result;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    public static Region findById(int id) {
        return findBy("_id", id);
    }

    public static Region findByUidPk(int uidPk) {
        return findBy("uidPk", uidPk);
    }

    /**
     * The column name is placed in the clause directly and the value is passed as a bound
     * argument. Only the first matching row is used, and null is returned when there is none.
     */
    private static Region findBy(String column, int value) {
        String filter = column + " = ?";
        String[] filterValues = new String[]{"" + value};
        final Uri contentUri = ProviderTables.subcountryTable.getContentUri();
        Cursor c = ELSATROApplication.context.getContentResolver().query(contentUri, COLUMNS, filter, filterValues, null);
        try {
            if (c == null || c.getCount() < 1) {
                return null;
            }
            c.moveToFirst();
            return new Region(c);

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUidPk() {
        return uidPk;
    }

    public int getSortWeight() {
        return sortWeight;
    }

    /**
     * Suggestions are ordered by the sort weight.
     */
    public int getSortOrder() {
        return sortWeight;
    }
}
