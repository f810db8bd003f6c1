/*
 * Extends SyncContentProvider, registering its contracts in onCreate and special-casing insert and
 * delete for search profiles, watchlist and search results, while other contracts fall through to
 * the superclass. A watchlist insert copies the matching search result row into the watchlist
 * table and flags that result with on_watchlist. A watchlist delete either marks rows deleted
 * (when logged in) or removes them outright; either way, image metadata rows whose real_estate_id
 * no longer matches a search result are pruned. Changes notify both the requested URI and related
 * sync URIs, and user-visible edits call SyncHelper.requestSyncChanges.
 */
package at.elsatro.persistence.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import at.elsatro.service.SessionStore;
import app.provider.BaseContentProvider;
import app.provider.ContentContract;
import app.provider.SyncContentProvider;
import app.db.search.BaseTables;
import app.db.search.Contracts;
import app.db.search.SearchResultTable;
import app.db.search.SearchResultsContract;
import app.db.search.TagsContract;
import app.sync.SyncHelper;
import app.ui.ContentValuesHelper;
import app.ui.DateUtils;
import app.ui.QueryBuilder;
import app.ui.StringUtil;

import java.util.Date;

public class ELSATROContentProvider extends SyncContentProvider
{
    // Removes the oldest implicit search profile once five or more exist.
    private void pruneImplicitRecords(SQLiteDatabase db) {
        String[] projection = { "_id" };
        String where = "is_implicit = ?";
        String[] conditions = { "1" };

        String orderBy = "last_modified_date ASC";

        String tableName = BaseTables.searchProfileTable.getTableName();
        Cursor c = db.query(tableName, projection, where, conditions, null, null, orderBy);

        // Ascending order by last_modified_date puts the oldest row first. Only one row goes per
        // call: with five implicit profiles, one is deleted before the insert, leaving five again.
        if (c != null && c.getCount() >= 5) {
            c.moveToFirst();
            db.delete(BaseTables.searchProfileTable.getTableName(), "_id" + " = ?", new String[]{"" + c.getInt(0)});
            c.close();
        } else if (c != null) {
            c.close();
        }
    }

    // Copies the search result named by the uri into the watchlist table, overlaid with the given values.
    private long copyRecord(Uri uri, ContentValues values, SQLiteDatabase db){
        // The last path segment is taken as the uid of the search result to copy.
        String id = uri.getLastPathSegment();
        QueryBuilder query = new QueryBuilder();
        query.table(SearchResultsContract.descriptor.getTableName())
                .where("uid = ?", id);

        Cursor c = query.query(db, SearchResultTable.projection, null);
        c.moveToFirst();

        // With no matching search result nothing is inserted and 0 is returned.
        if(c.getCount() == 0) {
            c.close();
            return 0;
        }

        SearchResultTable mapper = new SearchResultTable();
        // The row is rebuilt through the SearchResultTable mapper, so the copy holds exactly the
        // columns its mapping produces.
        ContentValues newContentValues = mapper.toContentValues(mapper.buildEntity(c, SearchResultsContract.descriptor.getSyncUri()));
        c.close();

        // Caller values override the copied columns, but is_new is written afterwards, so it is 0
        // regardless of the caller.
        if(values != null)
            newContentValues.putAll(values);

        newContentValues.put("is_new", 0);

        return db.insert(Contracts.watchlist.getTableName(), null, newContentValues);
    }

    /**
     * Sets the static authority and base URI that ContentRepository.flush also uses when batching.
     */
    public static void initUris(){
        BaseContentProvider.authority = "at.elsatro.provider";
        BaseContentProvider.baseUri = Uri.parse("content://" + BaseContentProvider.authority);
    }

    /**
     * The selection is applied to the search results table, so its columns must exist there.
     */
    private void setOnWatchlist(boolean value, String where, String[] selectionArgs, SQLiteDatabase db){
        ContentValues onWatchlist = new ContentValues();
        onWatchlist.put("on_watchlist", value ? 1 : 0);
        db.update(SearchResultsContract.descriptor.getTableName(), onWatchlist, where, selectionArgs);
    }

    @Override
    public SQLiteOpenHelper createDbHelper() {
        return new DatabaseHelper(getContext());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentContract contract;
        //let's see if this Uri matches any registered Uri
        int uriType = BaseContentProvider.uriMatcher.match(uri);
        // A URI matching no registered contract is rejected with UnsupportedOperationException.
        contract = BaseContentProvider.contracts.get(uriType);

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (contract == Contracts.watchlist && isSyncOperation(uri)) {
            // Logged in, rows are only marked deleted and a sync is requested; logged out, they
            // are deleted for good and no sync is requested.
            if (SessionStore.getInstance().isLoggedIn()) {
                int rowsUpdated = markDeleted(uri, selection, selectionArgs, db);
                notifyChange(uri);
                notifyChange(SearchResultsContract.descriptor.getSyncUri());
                // Drops image metadata for any real estate id no longer present among search
                // result uids.
                String imageWhere = "real_estate_id not in (select uid from " + SearchResultsContract.descriptor.getTableName() + ")";
                db.delete(ImageMetaTables.imageMetaTable.getTableName(), imageWhere, null);
                // The watchlist selection is reused to clear on_watchlist on the matching search
                // results.
                setOnWatchlist(false, selection, selectionArgs, db);
                SyncHelper.requestSyncChanges();
                return rowsUpdated;
            } else {
                int nrDeleted = new QueryBuilder().table(contract.getTableName())
                        .where(selection, selectionArgs)
                        .delete(db);
                String imageWhere = "real_estate_id not in (select uid from " + SearchResultsContract.descriptor.getTableName() + ")";
                db.delete(ImageMetaTables.imageMetaTable.getTableName(), imageWhere, null);
                setOnWatchlist(false, selection, selectionArgs, db);
                notifyChange(uri);
                notifyChange(SearchResultsContract.descriptor.getSyncUri());
                return nrDeleted;
            }
        } else if(contract == Contracts.watchlist){
            // A watchlist URI that isn't a sync operation goes to the superclass; search result
            // observers are still notified.
            int deleted= super.delete(uri, selection, selectionArgs);
            notifyChange(SearchResultsContract.descriptor.getSyncUri());
            return deleted;
        } else if(contract == SearchResultsContract.descriptor){
            // The selection is ignored, so the whole search results table is cleared; image
            // metadata survives only for watchlist rows whose deleted is 0.
            int nrDeleted = db.delete(SearchResultsContract.descriptor.getTableName(), null, null);
            String imageWhere = "real_estate_id not in (select uid from " + Contracts.watchlist.getTableName() + " where deleted = 0)";
            db.delete(ImageMetaTables.imageMetaTable.getTableName(), imageWhere, null);
            notifyChange(uri);
            notifyChange(SearchResultsContract.descriptor.getSyncUri());
            return nrDeleted;
        } else {
            return super.delete(uri, selection, selectionArgs);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentContract contract;
        //let's see if this Uri matches any registered Uri
        int uriType = BaseContentProvider.uriMatcher.match(uri);
        contract = BaseContentProvider.contracts.get(uriType);

        if (contract == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (contract == BaseTables.searchProfileTable && isSyncOperation(uri)) {
            // An implicit profile prunes the oldest implicit one first and requests no sync; an
            // explicit one gets transactional_state 0 and rest_method 1 and triggers a sync.
            if(ContentValuesHelper.getBoolean("is_implicit", values))
                pruneImplicitRecords(db);
            else {
                values.put("transactional_state", 0);
                values.put("rest_method", 1);
            }
            // Every profile inserted here gets a fresh guid; insertOrThrow raises on failure
            // rather than returning -1.
            values.put("guid", StringUtil.generateGuid());
            long rowId = db.insertOrThrow(BaseTables.searchProfileTable.getTableName(), null, values);
            Uri insertedId = Uri.parse(BaseTables.searchProfileTable.getContentUri() + "/" + rowId);

            notifyChange(uri);
            notifyChange(contract.getSyncUri());

            if(!ContentValuesHelper.getBoolean("is_implicit", values))
                SyncHelper.requestSyncChanges();

            return  insertedId;
        }

        if (contract == Contracts.watchlist && isSyncOperation(uri)) {
            values.put("transactional_state", 0);
            values.put("rest_method", 1);
            values.put("last_modified_date", DateUtils.toMillis(new Date()));
            values.put("marking_date", DateUtils.formatIsoDate(new Date()));
            values.put("on_watchlist", 1);

            // When copyRecord finds no search result it returns 0, so the returned URI ends in /0,
            // and the on_watchlist update matches no row.
            long rowId = copyRecord(uri, values, db);
            setOnWatchlist(true, "uid = ?", new String[]{uri.getLastPathSegment()}, db);
            Uri insertedId = Uri.parse(Contracts.watchlist.getContentUri() + "/" + rowId);
            notifyChange(SearchResultsContract.descriptor.getSyncUri());
            notifyChange(Contracts.watchlist.getSyncUri());
            SyncHelper.requestSyncChanges();
            return insertedId;
        }

        return super.insert(uri, values);
    }

    @Override
    public boolean onCreate() {

        // Sets the authority before any contract is registered.
        initUris();

        registerContract(BaseTables.searchProfileTable);
        registerContract(ProviderTables.subcountryTable);
        registerContract(ProviderTables.municipalityTable);
        registerContract(ProviderTables.districtTable);
        registerContract(SearchResultsContract.descriptor);
        registerContract(Contracts.watchlist);
        registerContract(ImageMetaTables.imageMetaTable);
        registerContract(TagsContract.descriptor);

        return super.onCreate();
    }
}
