/*
 * Routes content uris to table contracts and runs query, insert, update and delete on the matching
 * SQLite table. Each contract is registered in a static UriMatcher under a collection path and an
 * item path ending in "/#". Each match code maps to its contract and its path, and the path
 * decides whether the row id in the uri or the caller's selection chooses the rows. Writes send
 * change notifications through notifyChange, which toNotificationUri lets subclasses rewrite.
 * Inside applyBatch, notifications are collected per thread and sent once after the transaction
 * ends.
 */
package app.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.ui.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class BaseContentProvider extends ContentProvider {

    /**
     * The matcher and the two maps are static, so all providers in the process share them; the
     * codes come from the per-instance lastCode.
     */
    protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    protected static final Map<Integer, ContentContract> contracts = new HashMap<Integer, ContentContract>();
    protected static final Map<Integer, String> contractPaths = new HashMap<Integer, String>();

    protected int lastCode = 0;
    /**
     * authority must be set before any contract is registered, since registerPath passes it to
     * addURI. ContentContract builds its uris from baseUri.
     */
    public static String authority;
    public static android.net.Uri baseUri;

    protected abstract SQLiteOpenHelper createDbHelper();

    protected SQLiteOpenHelper dbHelper;
    /**
     * Thread-local, so a batch on one thread does not defer notifications for writes made on other
     * threads.
     */
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();

    private final ThreadLocal<HashSet<Uri>> pendingNotifications = new ThreadLocal<HashSet<Uri>>();

    protected void registerContract(ContentContract contract) {
        // Each contract gets two codes. For example, the first contract, with path "watchlists",
        // gets 1 for "watchlists" and 2 for "watchlists/#".
        registerPath(contract, contract.getPath());
        registerPath(contract, contract.getPath() + "/#");
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // All operations run in one transaction. If any operation throws, setTransactionSuccessful
        // is skipped, endTransaction rolls everything back, and the exception reaches the caller.
        inBatch.set(true);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int numOperations = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation receives the results so far, so later operations can refer back
                // to rows inserted earlier in the batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            inBatch.set(false);
            // The flag is cleared before flushing so that notifyChange sends directly instead of
            // queuing again.
            flushNotifications();
            // Clearing after the flush leaves this thread's set empty for the next batch; the
            // flush also runs when the batch failed.
            if (pendingNotifications != null && pendingNotifications.get() != null) {
                pendingNotifications.get().clear();
            }
        }
    }

    private void flushNotifications() {

        if (pendingNotifications == null || pendingNotifications.get() == null) {
            return;
        }

        for (Uri uri : pendingNotifications.get()) {
            notifyChange(uri);
        }
    }

    protected void registerPath(ContentContract contract, String path) {
        lastCode++;

        uriMatcher.addURI(authority, path, lastCode);
        contracts.put(Integer.valueOf(lastCode), contract);
        contractPaths.put(Integer.valueOf(lastCode), path);
    }

    protected Uri toNotificationUri(Uri uri) {
        // The base form returns the uri unchanged; subclasses may rewrite it before it is queued
        // or sent.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int uriCode = uriMatcher.match(uri);
        ContentContract contract = contracts.get(uriCode);

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        String path = contractPaths.get(uriCode);
        QueryBuilder builder = new QueryBuilder();

        int rowsAffected;
        // An item path ignores the caller's selection and deletes only the row whose _id equals
        // the last path segment; for example, .../watchlists/7 deletes _id 7.
        if (path.endsWith("/#")) {
            String id = uri.getLastPathSegment();
            rowsAffected = builder.table(contract.getTableName())
                    .where(ContentContract._ID + " = ?", new String[] { id })
                    .delete(db);
        } else {
            rowsAffected = builder.table(contract.getTableName()).where(selection, selectionArgs).delete(db);
        }

        // Observers are notified through the contract's sync uri, not through the uri that was
        // passed in.
        notifyChange(contract.getSyncUri());

        return rowsAffected;
    }

    // while a batch runs, notifications are collected and sent once it ends
    protected void notifyChange(Uri uri) {
        if (isInBatch()) {
            // The set is a HashSet, so repeated changes to the same uri within one batch send a
            // single notification.
            if (pendingNotifications.get() == null) {
                pendingNotifications.set(new HashSet<Uri>());
            }
            pendingNotifications.get().add(toNotificationUri(uri));
        } else {
            // The final false notifies observers without asking for a network sync.
            getContext().getContentResolver().notifyChange(toNotificationUri(uri), null, false);
        }
    }

    protected boolean isInBatch() {
        return inBatch != null && inBatch.get() != null && inBatch.get();
    }

    @Override
    public String getType(Uri uri) {
        int uriCode = uriMatcher.match(uri);
        ContentContract contract = contracts.get(uriCode);

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Collection and item uris get the same MIME type.
        return contract.getMimeType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int uriCode = uriMatcher.match(uri);
        ContentContract contract = contracts.get(uriCode);

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // insertOrThrow raises an SQLException instead of returning -1 when the insert fails.
        long rowId = db.insertOrThrow(contract.getTableName(), null, values);
        // The returned uri is the contract's content uri plus the new row id, with no query
        // parameters.
        Uri contentUri = Uri.parse(contract.getContentUri() + "/" + rowId);

        notifyChange(contract.getSyncUri());
        return contentUri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = createDbHelper();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        QueryBuilder builder = new QueryBuilder();
        int uriCode = uriMatcher.match(uri);
        ContentContract contract = contracts.get(uriCode);
        String path = contractPaths.get(uriCode);

        if (contract == null || path == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (path.endsWith("/#")) {
            String id = uri.getLastPathSegment();
            builder.table(contract.getTableName()).where(ContentContract._ID + " = ?", new String[] { id });
        } else {
            builder.table(contract.getTableName()).where(selection, selectionArgs);
        }

        Cursor cursor = builder.query(db, projection, sortOrder);
        // The cursor observes the uri it was queried with, so notifications sent to that uri
        // refresh it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        QueryBuilder builder = new QueryBuilder();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int uriCode = uriMatcher.match(uri);
        ContentContract contract = contracts.get(uriCode);

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        String path = contractPaths.get(uriCode);

        int rowsAffected;
        // Same rule as in delete: for an item path, the last segment selects the row by _id and
        // the caller's selection is ignored.
        if (path.endsWith("/#")) {
            String id = uri.getLastPathSegment();
            rowsAffected = builder.table(contract.getTableName())
                    .where(ContentContract._ID + " = ?", new String[] { id })
                    .update(db, values);
        } else {
            rowsAffected = builder.table(contract.getTableName()).where(selection, selectionArgs).update(db, values);
        }

        // Both the given uri and the sync uri are notified; inside a batch the set stops
        // duplicates from being sent twice.
        notifyChange(uri);
        notifyChange(contract.getSyncUri());

        return rowsAffected;
    }
}
