/*
 * Holds a table name and an optional selection with its arguments, set through the chained table
 * and where calls, and passes them unchanged to SQLiteDatabase query, update or delete. table must
 * be called before any of the three runs; without where, the selection stays null and the
 * operation covers all rows.
 */
package app.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Collects a table and a selection, then runs a query, update or delete with them.
 */
public class QueryBuilder {

    private String table;
    private String selection;
    private String[] selectionArgs;

    public QueryBuilder table(String table) {
        this.table = table;
        return this;
    }

    /**
     * The array is stored as given, and each "?" in the selection is bound to the next argument in
     * order.
     */
    public QueryBuilder where(String selection, String... selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        return this;
    }

    /**
     * groupBy and having are always null, so only filtering and ordering are available.
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
        return db.query(table, projection, selection, selectionArgs, null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, selection, selectionArgs);
    }
}
