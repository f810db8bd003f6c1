/*
 * Creates and migrates the app's SQLite database, which holds search results, a watchlist, image
 * metadata, search profiles, tags and three geographical tables (subcountry, district,
 * municipality). A static block builds one CREATE statement per table from shared column lists.
 * onCreate runs these statements, adds indexes and loads the geographical data through
 * clearTables. onUpgrade applies cumulative steps keyed on the stored version: it adds columns,
 * rewrites district codes in saved profiles through convertDistrictCodes, and reloads the
 * geographical tables whenever a step calls for it.
 */
package at.elsatro.persistence.provider;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.db.search.BaseTables;
import app.db.search.Contracts;
import app.db.search.SearchProfileTable;
import app.db.search.SearchResultsContract;
import app.db.search.TagsContract;
import app.ui.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The framework opens the file on first use, calls onConfigure, then onCreate for a new file or
 * onUpgrade for an older version, and finally onOpen.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Each field holds a complete CREATE TABLE IF NOT EXISTS statement built once in the static
     * block; onCreate runs all eight of them, and onUpgrade also reuses tagTableSql.
     */
    final private static String searchResultTableSql;
    final private static String subcountryTableSql;
    private static final String imageMetaTableSql;
    private static final String tagTableSql;
    private static final String districtTableSql;
    private static final String municipalityTableSql;
    private static final String markedEstateTableSql;
    private static final String searchProfileTableSql;

    static {
        // All CREATE statements are built once when the class loads. Each uses IF NOT EXISTS, so
        // running one against an existing table does nothing, and onUpgrade relies on that when it
        // reuses tagTableSql.
        String postfix;
        String table;
        final String syncInfo;
        final String fields;
        final String serverFields;
        String createTable;
        String delimeter;
        String tableName;

        // These are the listing columns shared by the search-result table and the watchlist table,
        // so both tables start with the same schema.
        fields = "_id INTEGER PRIMARY KEY,"
                + "estate_type INTEGER,"
                + "amount TEXT,"
                + "currency TEXT,"
                + "raw_description TEXT,"
                + "markup_description TEXT,"
                + "hostname TEXT,"
                + "legal_form INTEGER,"
                + "notice TEXT,"
                + "num_rooms TEXT,"
                + "posting_date TEXT,"
                + "insert_time TEXT,"
                + "primary_image_name TEXT,"
                + "freeofcommission INTEGER,"
                + "region INTEGER,"
                + "size INTEGER,"
                + "target_url_string TEXT,"
                + "title TEXT,"
                + "subtitle TEXT,"
                + "uid TEXT,"
                + "zip TEXT,"
                + "host_id TEXT,"
                + "is_new INTEGER,"
                + "on_server_available INTEGER,"
                + "price_per_square_meter TEXT,"
                + "formatted_address TEXT,"
                + "formatted_size_and_num_rooms TEXT,"
                + "number_of_images INTEGER,"
                + "tags TEXT,"
                + "on_watchlist INTEGER,"
                + "hostallowlinklistingdetailpage INTEGER,"
                + "formatted_tags TEXT";

        // These sync columns are appended to the search-result, watchlist and image-metadata
        // tables; last_modified_date is stored as TEXT here.
        syncInfo = "deleted INTEGER default 0,"
                + "rest_method INTEGER default -1,"
                + "transactional_state INTEGER default -1,"
                + "http_status INTEGER default 0,"
                + "last_modified_date TEXT";

        // The columns match syncInfo except that last_modified_date is INTEGER; search profiles
        // and tags use this variant.
        serverFields = "deleted INTEGER default 0,"
                + "rest_method INTEGER default -1,"
                + "transactional_state INTEGER default -1,"
                + "http_status INTEGER default 0,"
                + "last_modified_date INTEGER";


        tableName = SearchResultsContract.descriptor.getTableName();
        // The prefix, delimiter and suffix get the same values before every table, so each
        // statement has the shape CREATE TABLE IF NOT EXISTS name (columns).
        createTable = "CREATE TABLE IF NOT EXISTS ";
        delimeter = " (";
        postfix = ")";
        table = fields + "," + syncInfo;

        searchResultTableSql = createTable + tableName + delimeter + table + postfix;

        tableName = Contracts.watchlist.getTableName();
        createTable = "CREATE TABLE IF NOT EXISTS ";
        delimeter = " (";
        postfix = ")";
        // Watchlist rows carry every search-result column plus marking_date. A column added to one
        // of the two tables therefore needs a matching ALTER on the other, as the version 4 and 8
        // steps in onUpgrade do.
        table = fields + "," + syncInfo + ",marking_date TEXT";

        markedEstateTableSql = createTable + tableName + delimeter + table + postfix;

        tableName = ImageMetaTables.imageMetaTable.getTableName();
        createTable = "CREATE TABLE IF NOT EXISTS ";
        delimeter = " (";
        postfix = ")";
        // Image rows have their own _id and refer to a listing through the TEXT column
        // real_estate_id, followed by the sync columns.
        table = "_id INTEGER PRIMARY KEY," + "name TEXT,"
                + "width  REAL,"
                + "height  REAL,"
                + "real_estate_id TEXT,"
                + "image_host TEXT,"
                + syncInfo;

        imageMetaTableSql = createTable + tableName + delimeter + table + postfix;

        tableName = BaseTables.searchProfileTable.getTableName();
        createTable = "CREATE TABLE IF NOT EXISTS ";
        delimeter = " (";
        postfix = ")";

        // This column list defines the saved search filters; the districts column is the list that
        // convertDistrictCodes splits and rewrites, and tags was added to older files by the
        // version 2 upgrade step.
        table = "_id INTEGER PRIMARY KEY," + "name TEXT,"
                + "is_implicit INTEGER,"
                + "creation_date INTEGER,"
                + "last_open_date INTEGER,"
                + "guid TEXT,"
                + "legal_form INTEGER,"
                + "keywords TEXT,"
                + "municipalities TEXT,"
                + "districts TEXT,"
                + "sort_direction INTEGER,"
                + "sort_order INTEGER,"
                + "amount_to  REAL,"
                + "amount_from  REAL,"
                + "freeofcommission INTEGER,"
                + "from_date INTEGER,"
                + "num_rooms_to INTEGER,"
                + "num_rooms_from INTEGER,"
                + "size_to INTEGER,"
                + "size_from INTEGER,"
                + "sub_countries TEXT,"
                + "estate_types TEXT,"
                + "has_new_entries INTEGER,"
                + "last_new_data_check TEXT,"
                + "with_images_only INTEGER,"
                + "tags TEXT,"
                + "number_of_new_entries INTEGER,"
                + serverFields;

        searchProfileTableSql = createTable + tableName + delimeter + table + postfix;

        tableName = ProviderTables.subcountryTable.getTableName();
        createTable = "CREATE TABLE IF NOT EXISTS ";
        delimeter = " (";
        postfix = ")";
        // The three geographical tables each carry uidPk and sort_weight; onCreate indexes uidPk
        // and name on all of them, and clearTables empties and refills them.
        table = "_id INTEGER PRIMARY KEY,"
                + "name TEXT,"
                + "num_districts INTEGER,"
                + "uidPk INTEGER,"
                + "sort_weight INTEGER";

        subcountryTableSql = createTable + tableName + delimeter + table + postfix;

        tableName = ProviderTables.municipalityTable.getTableName();
        createTable = "CREATE TABLE IF NOT EXISTS ";
        delimeter = " (";
        postfix = ")";
        table = "_id INTEGER PRIMARY KEY,"
                + "name TEXT,"
                + "sort_order INTEGER,"
                + "sub_zips TEXT,"
                + "zip TEXT,"
                + "district INTEGER,"
                + "uidPk INTEGER,"
                + "sort_weight";

        municipalityTableSql = createTable + tableName + delimeter + table + postfix;

        tableName = ProviderTables.districtTable.getTableName();
        createTable = "CREATE TABLE IF NOT EXISTS ";
        delimeter = " (";
        postfix = ")";
        table = "_id INTEGER PRIMARY KEY,"
                + "name TEXT,"
                + "num_municipalities INTEGER,"
                + "subCountry INTEGER,"
                + "uidPk INTEGER,"
                + "sort_weight INTEGER";

        districtTableSql = createTable + tableName + delimeter + table + postfix;

        tableName = TagsContract.descriptor.getTableName();
        createTable = "CREATE TABLE IF NOT EXISTS ";
        delimeter = " (";
        postfix = ")";
        // The tag table uses serverFields, and onCreate and the version 2 upgrade step both index
        // its key column.
        table = "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "key TEXT,"
                + "estateType INTEGER,"
                + serverFields;

        tagTableSql = createTable + tableName + delimeter + table + postfix;

        String drop = "DROP TABLE IF EXISTS ";

        drop += SearchResultsContract.descriptor.getTableName();
        drop += ImageMetaTables.imageMetaTable.getTableName();
        drop += Contracts.watchlist.getTableName();
        drop += BaseTables.searchProfileTable.getTableName();
        drop += ProviderTables.subcountryTable.getTableName();
        drop += ProviderTables.districtTable.getTableName();
        drop += ProviderTables.municipalityTable.getTableName();
        drop += TagsContract.descriptor.getTableName();
    }

    public DatabaseHelper(Context context) {
        // The file is database.db at schema version 8. Raising this number makes the framework
        // call onUpgrade with the stored version, so each new version needs its own oldVersion
        // block there.
        super(context, "database.db", null, 8);
    }


    /**
     * The index name is derived from the table and column, for example table x and column uid give
     * x_uid_idx. IF NOT EXISTS lets onCreate and onUpgrade issue the same index without an error.
     */
    private void createIndex(String table, String columnName, SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + columnName + "_idx ON " + table + " (" + columnName + ");");
    }

    /**
     * The geographical data is replaced, never migrated: all rows of the three tables are deleted,
     * and the importer then refills them starting from empty tables.
     */
    private void clearTables(SQLiteDatabase db) {
        db.delete(ProviderTables.subcountryTable.getTableName(), null, null);
        db.delete(ProviderTables.districtTable.getTableName(), null, null);
        db.delete(ProviderTables.municipalityTable.getTableName(), null, null);
        GeographicalImporter.importGeographicals(db);
    }

    /**
     * This rewrites each saved profile's district list by mapping specific codes to new ones. Only
     * profiles whose list actually contains a mapped code are updated.
     */
    private void convertDistrictCodes(SQLiteDatabase db) {
        Cursor cursor = db.query(BaseTables.searchProfileTable.getTableName(), SearchProfileTable.projection, null, null, null, null, null);
        // If there are no profiles, or the query returned no cursor, the method closes what exists
        // and leaves the table untouched.
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        while (cursor.moveToNext()) {
            // Index 3 of SearchProfileTable.projection is read as the district list, so this
            // method depends on the column order of that array.
            String rawDistricts = cursor.getString(3);
            List<Integer> districts = new ArrayList<>();
            boolean changed = false;
            for (String district : StringUtil.split(rawDistricts)) {
                // An item that is not a number makes Integer.valueOf throw, and the exception
                // leaves onUpgrade.
                int d = Integer.valueOf(district.trim());
                // the listed district codes are replaced, all others are kept as they are
                if (d == 602 || d == 613) {
                    // The mapping does not remove duplicates: a list holding both 602 and 613
                    // becomes 621 twice.
                    districts.add(621);
                } else if (d == 605 || d == 607) {
                    districts.add(622);
                } else if (d == 604 || d == 615) {
                    districts.add(623);
                } else {
                    districts.add(d);
                    // Keeping a code unchanged skips the changed flag, so a list such as 100,200
                    // is not written back.
                    continue;
                }

                changed = true;
            }

            if (changed) {
                // Index 18 of the projection is used as the row's _id for the update.
                String id = cursor.getString(18);
                ContentValues values = new ContentValues();
                // For example, a list of 602 and 100 is written back as 621 and 100 joined with
                // commas; the profile's municipalities are cleared in the same update.
                values.put("districts", StringUtil.join(districts, ","));
                values.put("municipalities", "");

                db.update(BaseTables.searchProfileTable.getTableName(), values, "_id=?", new String[]{String.valueOf(id)});
            }
        }
        cursor.close();
    }

    /**
     * onConfigure exists only from API 16 (Jelly Bean) on, hence the annotation; it adds nothing
     * beyond the superclass call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All tables must exist before the index statements and the geographical import below can
        // run against them.
        db.execSQL(searchResultTableSql);
        db.execSQL(imageMetaTableSql);
        db.execSQL(markedEstateTableSql);
        db.execSQL(searchProfileTableSql);
        db.execSQL(municipalityTableSql);
        db.execSQL(subcountryTableSql);
        db.execSQL(districtTableSql);
        db.execSQL(tagTableSql);

        createIndex(SearchResultsContract.descriptor.getTableName(), "uid", db);
        createIndex(ProviderTables.districtTable.getTableName(), "uidPk", db);
        createIndex(ProviderTables.municipalityTable.getTableName(), "uidPk", db);
        createIndex(ProviderTables.subcountryTable.getTableName(), "uidPk", db);
        createIndex(ProviderTables.districtTable.getTableName(), "name", db);
        createIndex(ProviderTables.municipalityTable.getTableName(), "name", db);
        createIndex(ProviderTables.subcountryTable.getTableName(), "name", db);
        createIndex(TagsContract.descriptor.getTableName(), "key", db);

        // A new database gets its geographical rows here and not from any upgrade step.
        clearTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * The steps are cumulative: every block whose bound exceeds oldVersion runs, in order. From
     * version 3 the <4, <7 and <8 blocks run; from version 1 all four run, so the geographical
     * tables are reloaded twice. No block is keyed to versions 5 or 6.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            // The tag table did not exist before version 2, so the shared statement creates it
            // here.
            db.execSQL(tagTableSql);
            createIndex(TagsContract.descriptor.getTableName(), "key", db);
            db.execSQL("ALTER TABLE " + BaseTables.searchProfileTable.getTableName()
                    + " ADD COLUMN tags TEXT DEFAULT ''");
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + SearchResultsContract.descriptor.getTableName()
                    + " ADD COLUMN formatted_tags TEXT DEFAULT ''");

            db.execSQL("ALTER TABLE " + Contracts.watchlist.getTableName()
                    + " ADD COLUMN formatted_tags TEXT DEFAULT ''");

            // The geographical tables get the sort_weight column that onCreate already includes
            // for new files.
            db.execSQL("ALTER TABLE " + ProviderTables.subcountryTable.getTableName()
                    + " ADD COLUMN sort_weight INTEGER DEFAULT ''");

            db.execSQL("ALTER TABLE " + ProviderTables.municipalityTable.getTableName()
                    + " ADD COLUMN sort_weight INTEGER DEFAULT ''");

            db.execSQL("ALTER TABLE " + ProviderTables.districtTable.getTableName()
                    + " ADD COLUMN sort_weight INTEGER DEFAULT ''");

            createIndex(ProviderTables.districtTable.getTableName(), "name", db);
            createIndex(ProviderTables.municipalityTable.getTableName(), "name", db);
            createIndex(ProviderTables.subcountryTable.getTableName(), "name", db);

            db.execSQL("ALTER TABLE " + Contracts.watchlist.getTableName()
                    + " ADD COLUMN freeofcommission INTEGER");

            db.execSQL("ALTER TABLE " + SearchResultsContract.descriptor.getTableName()
                    + " ADD COLUMN freeofcommission INTEGER");

            db.execSQL("ALTER TABLE " + BaseTables.searchProfileTable.getTableName()
                    + " ADD COLUMN freeofcommission INTEGER DEFAULT ''");

            db.execSQL("ALTER TABLE " + BaseTables.searchProfileTable.getTableName()
                    + " ADD COLUMN number_of_new_entries INTEGER");

            // After the geographical tables gain sort_weight, they are emptied and re-imported.
            clearTables(db);
        }

        if (oldVersion < 7) {
            // Saved profiles are remapped first, then the geographical tables are reloaded.
            convertDistrictCodes(db);
            clearTables(db);
        }

        if (oldVersion < 8) {
            // Both listing tables get the column, which keeps them in line with the shared fields
            // list.
            db.execSQL("ALTER TABLE " + SearchResultsContract.descriptor.getTableName()
                    + " ADD COLUMN hostallowlinklistingdetailpage INTEGER");

            db.execSQL("ALTER TABLE " + Contracts.watchlist.getTableName()
                    + " ADD COLUMN hostallowlinklistingdetailpage INTEGER");
        }

    }

}
