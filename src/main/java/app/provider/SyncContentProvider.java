/*
 * Adds a sync layer on top of the base provider. Writes through a uri with syncableOperation=true
 * are stamped with sync state and followed by a sync request. Writes through any other uri go
 * straight to the base behaviour. When a user is logged in, sync deletes become updates that flag
 * the rows as deleted.
 */
package app.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.ui.DateUtils;
import app.ui.StringUtil;

import at.elsatro.service.SessionStore;

import java.util.Date;

import app.sync.SyncHelper;

public abstract class SyncContentProvider extends BaseContentProvider {

    // strips the query part so observers of the plain uri are notified
    @Override
    protected Uri toNotificationUri(Uri uri) {
        // For example, .../watchlists?syncableOperation=true becomes .../watchlists, and a uri
        // without the parameter is returned as is. The "false" value is stripped too.
        if (StringUtil.isEmpty(uri.getQueryParameter("syncableOperation"))) {
            return uri;
        }

        String uriString = uri.toString();
        return Uri.parse(uriString.substring(0, uriString.indexOf("?")));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Local and unflagged uris delete rows physically through the base class.
        if (!isSyncOperation(uri)) {
            return super.delete(uri, selection, selectionArgs);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int uriCode = uriMatcher.match(uri);
        ContentContract contract = contracts.get(Integer.valueOf(uriCode));

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        int rowsAffected;

        // Without a logged-in session the rows are removed at once, and no sync is requested.
        if (SessionStore.getInstance().isLoggedIn()) {
            rowsAffected = markDeleted(uri, selection, selectionArgs, db);
            notifyChange(uri);
            notifyChange(contract.getSyncUri());

            SyncHelper.requestSyncChanges();
        } else {
            rowsAffected = super.delete(uri, selection, selectionArgs);
        }

        return rowsAffected;
    }

    protected boolean isSyncOperation(Uri uri) {
        String syncOperation = uri.getQueryParameter("syncableOperation");

        // Only the exact lower-case value "true" counts; "false", "TRUE" or an absent parameter do
        // not.
        return StringUtil.isNotEmpty(syncOperation) && syncOperation.equals("true");
    }

    // rows are only flagged as deleted so the deletion can be synced to the server
    protected int markDeleted(Uri uri, String selection, String[] selectionArgs, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("transactional_state", 0);
        values.put("rest_method", 4);
        values.put("deleted", "1");
        values.put("last_modified_date", DateUtils.toMillis(new Date()));

        // super.update is the base update, so this class's update override does not run and
        // rest_method stays 4 instead of being reset to 1. The base update's item and selection
        // rules still apply.
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!isSyncOperation(uri)) {
            return super.insert(uri, values);
        }

        int uriCode = uriMatcher.match(uri);
        ContentContract contract = contracts.get(Integer.valueOf(uriCode));

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // These puts write into the caller's ContentValues object.
        values.put("transactional_state", Integer.valueOf(0));
        values.put("rest_method", Integer.valueOf(1));
        values.put("last_modified_date", DateUtils.toMillis(new Date()));

        Uri contentUri = super.insert(uri, values);

        // The base insert has already notified this uri. toNotificationUri leaves the stripped uri
        // unchanged, and inside a batch the two notifications collapse into one.
        notifyChange(toNotificationUri(contract.getSyncUri()));
        SyncHelper.requestSyncChanges();

        return contentUri;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isSyncOperation(uri)) {
            return super.update(uri, values, selection, selectionArgs);
        }

        int uriCode = uriMatcher.match(uri);
        ContentContract contract = contracts.get(uriCode);

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Unlike insert, an update does not set last_modified_date here; the column changes only
        // if the caller put it in values.
        values.put("transactional_state", Integer.valueOf(0));
        values.put("rest_method", Integer.valueOf(1));

        int rowsAffected = super.update(uri, values, selection, selectionArgs);

        // The sync is requested after the local write has finished; no notification is sent beyond
        // those of the base update.
        SyncHelper.requestSyncChanges();

        return rowsAffected;
    }
}
