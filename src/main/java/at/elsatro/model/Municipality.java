/*
 * Loads municipality rows from the app's content provider through the application context's
 * content resolver and turns each row into an immutable Municipality. Every query asks for
 * COLUMNS, whose order the cursor constructor relies on. findAll and findByDistrict build lists
 * and close their cursors themselves; findById and findByUidPk share findBy, which takes the first
 * match; queryByDistrict hands the open cursor to its caller.
 */
package at.elsatro.model;

import android.database.Cursor;
import android.net.Uri;

import at.elsatro.ELSATROApplication;
import at.elsatro.persistence.provider.ProviderTables;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only row of the municipality table, loaded through the content resolver.
 */
public class Municipality {

    /**
     * The provider's row id, separate from uidPk; findById and findByUidPk search on these two
     * columns respectively.
     */
    private final int id;
    /**
     * The value stored in the district column, which queryByDistrict filters on.
     */
    private final int district;
    private final int uidPk;
    private final String name;
    private final int sortWeight;

    /**
     * Reads by position, so the order of COLUMNS must match these indexes.
     */
    public Municipality(Cursor cursor) {
        // The cursor must already sit on a row; the constructor never moves it.
        this.id = cursor.getInt(0);
        this.name = cursor.getString(1);
        this.district = cursor.getInt(2);
        this.uidPk = cursor.getInt(3);
        sortWeight = cursor.getInt(4);
    }

    /**
     * Used as the projection of every query in this class.
     */
    public static final String[] COLUMNS = new String[]{
            "_id",
            "name",
            "district",
            "uidPk",
            "sort_weight"
    };

    /**
     * Never returns null; a null cursor or no rows gives an empty list.
     */
    public static List<Municipality> findAll() {
        Uri contentUri = ProviderTables.municipalityTable.getContentUri();
        Cursor c = ELSATROApplication.context.getContentResolver().query(contentUri, COLUMNS, null, null, null);
        try {
            // A cursor with no rows returns early with a fresh empty list.
            if (c == null || c.getCount() < 1) {
                return new ArrayList<Municipality>();
            }
            List<Municipality> result = new ArrayList<Municipality>();
            // A new cursor sits before the first row, so moveToNext visits each row exactly once.
            while (c.moveToNext()) {
                result.add(new Municipality(c));
            }
            return result;
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns an open cursor; the caller must close it.
     */
    public static Cursor queryByDistrict(int district) {
        // The int is bound as a string argument, e.g. district 601 becomes "601" for the "?".
        String[] filterValues = new String[]{"" + district};
        String filter = "district = ?";

        Uri contentUri = ProviderTables.municipalityTable.getContentUri();
        // No sort order is given, so rows come in the provider's default order.
        return ELSATROApplication.context.getContentResolver().query(contentUri, COLUMNS, filter, filterValues, null);
    }

    /**
     * Never returns null; returns an empty list when nothing matches.
     */
    public static List<Municipality> findByDistrict(int district) {
        Cursor c = Municipality.queryByDistrict(district);
        try {
            if (c == null || c.getCount() < 1) {
                return new ArrayList<Municipality>();
            }
            List<Municipality> result = new ArrayList<Municipality>();
            while (c.moveToNext()) {
                result.add(new Municipality(c));
            }
            return result;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * findBy puts the column name straight into the filter text, so only the fixed names "_id" and
     * "uidPk" are passed to it.
     */
    public static Municipality findById(int id) {
        return findBy("_id", id);
    }

    public static Municipality findByUidPk(int uidPk) {
        return findBy("uidPk", uidPk);
    }

    /**
     * Returns null when nothing matches; with several matches only the first row is used.
     */
    private static Municipality findBy(String column, int value) {
        String filter = column + " = ?";
        String[] filterValues = new String[]{"" + value};
        Uri contentUri = ProviderTables.municipalityTable.getContentUri();
        Cursor c = ELSATROApplication.context.getContentResolver().query(contentUri, COLUMNS, filter, filterValues, null);
        try {
            if (c == null || c.getCount() < 1) {
                return null;
            }

            // moveToFirst is needed because a fresh cursor sits before the first row.
            c.moveToFirst();
            return new Municipality(c);

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public int getDistrict() {
        return district;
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
        // Returns the same value as getSortWeight.
        return sortWeight;
    }
}
