/*
 * Synchronises search profiles and watchlist items between the local content provider and the
 * user's account on the server. syncIfNeeded uploads rows in transactional_state 0 to the crud
 * endpoint when any exist, and otherwise fetches the full user data. sync sends every explicit
 * profile and every watchlist item to the merge endpoint when the account service reports stored
 * data, and otherwise also fetches. Either way the response goes to ResponseApplier, which
 * rewrites the local tables from the server's lists in one batch and deletes local rows the server
 * did not return. Rows marked 2 while a request runs are reset to 0 when the response carries an
 * error or the batch fails.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import at.elsatro.ELSATROApplication;
import at.elsatro.model.Estate;
import at.elsatro.model.EstateDraft;
import at.elsatro.model.EstateImage;
import at.elsatro.model.EstateType;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.Tag;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.persistence.provider.DatabaseHelper;
import at.elsatro.persistence.provider.ImageMetaTables;
import at.elsatro.service.SessionStore;
import at.elsatro.service.server.ServerClient;
import at.elsatro.service.server.SyncServerClient;
import app.account.UserAccountService;
import app.db.search.EstateTable;
import app.db.search.BaseTables;
import app.db.search.SearchProfileTable;
import app.db.search.Contracts;
import app.provider.BaseContentProvider;
import app.ui.DateUtils;
import app.ui.LogUtils;
import app.ui.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send all new or updated entries to the server and read all entries from the server.
 */
public class SyncManager {

    /**
     * Raw-typed repository, used only by ResponseApplier.findProfileByGuid to look up a local
     * profile by guid.
     */
    private final ContentRepository repository = new ContentRepository<Object>();

    /**
     * Builds the crud request body from every row in transactional_state 0 of both tables and
     * marks each of those rows 2 as it is read. A table with no pending rows adds no key, so the
     * result can be an empty JSON object.
     */
    private JSONObject buildUploadPayload() {

        JSONObject postWrapper = new JSONObject();
        JSONArray profileEntries = new JSONArray();
        JSONArray itemEntries = new JSONArray();

        // Send all pending search profiles to the server.

        String selection = "transactional_state == ?";
        String[] selectionArgs = { "0" };
        ContentResolver contentResolver = ELSATROApplication.context.getContentResolver();
        Cursor cursor = contentResolver.query(BaseTables.searchProfileTable.getContentUri(),
                SearchProfileTable.projection, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            SearchProfileTable searchProfileTable = new SearchProfileTable();
            while (cursor.moveToNext()) {
                // Implicit profiles are not filtered out here; only the state decides whether a
                // profile is sent.
                SearchProfile profile = searchProfileTable.readEntity(cursor);
                // A deletion starts empty, anything else with the full dataset; both get the
                // operation name below.
                JSONObject profileJson = profile.getRestMethod() == 4 ? new JSONObject() : searchProfileTable.toJson(profile);

                // set state to transactional
                ContentValues contentValues = new ContentValues();
                // State 2 keeps the row out of hasPendingChanges and out of further uploads until
                // ResponseApplier either confirms it with 3 or resets it to 0.
                contentValues.put("transactional_state", 2);
                Uri uri = Uri.withAppendedPath(BaseTables.searchProfileTable.getTableUri(), "" + profile.get_id());
                contentResolver.update(uri, contentValues, null, null);

                try {
                    // Any rest method other than 1, 2 or 4 is sent with an empty operation string.
                    profileJson.put("operation", operationName(profile.getRestMethod()));
                } catch (Exception e) {
                    // Should not happen
                }

                if (profile.getRestMethod() == 4) {
                    // If the search profile is going to be deleted on the server side,
                    // send only the guid and the last modified date.

                    try {
                        profileJson.put("guid", profile.getGuid());
                        profileJson.put("lastModifiedDate", DateUtils.formatIsoDate(profile.getLastModifiedDate()));

                        profileEntries.put(profileJson);
                    } catch (Exception e) {
                        // Can not happen
                    }

                } else {
                   // Send full dataset.

                    profileEntries.put(profileJson);
                }
            }

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // Send all pending watchlist items to the server.

        selection = "transactional_state == ?";
        selectionArgs = new String[] { "0" };
        // Watchlist rows follow the same steps as profiles, but a deletion is identified by
        // realEstateUid instead of a guid.
        cursor = contentResolver.query(Contracts.watchlist.getContentUri(),
                        EstateTable.columns, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            EstateTable estateTable = new EstateTable();
            while (cursor.moveToNext()) {
                EstateDraft item = estateTable.buildEntity(cursor, Contracts.watchlist.getContentUri());
                JSONObject itemJson = item.getRestMethod() == 4 ? new JSONObject() : estateTable.toJson(item);

                ContentValues contentValues = new ContentValues();
                contentValues.put("transactional_state", 2);
                // The watchlist row is marked 2 by its _id before being added, just like the
                // profiles above.
                Uri uri = Uri.withAppendedPath(Contracts.watchlist.getTableUri(), "" + item.get_id());
                contentResolver.update(uri, contentValues, null, null);

                try {
                    itemJson.put("operation", operationName(item.getRestMethod()));
                } catch (Exception e) {
                    // Should not happen
                }

                if (item.getRestMethod() == 4) {
                    // If the watchlist item is going to be deleted on the server side,
                    // send only the uid and the last modified date.

                    try {
                        itemJson.put("realEstateUid", item.getUid());
                        itemJson.put("lastModifiedDate", DateUtils.formatIsoDate(item.getLastModifiedDate()));

                        itemEntries.put(itemJson);
                    } catch (Exception e) {
                       // Should not happen
                    }

                } else {
                    // Send full dataset.

                    itemEntries.put(itemJson);
                }
            }

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // Keys are only added for non-empty arrays, so the server receives no searchProfiles or
        // watchlistItems key when nothing of that kind is pending.
        if (profileEntries.length() > 0) {
            try {
                postWrapper.put("searchProfiles", profileEntries);
            } catch (JSONException e) {
              // Should never happen.
            }
        }

        if (itemEntries.length() > 0) {
            try {
                postWrapper.put("watchlistItems", itemEntries);
            } catch (JSONException e) {
                // Should never happen.
            }
        }

        return postWrapper;
    }

    /**
     * Builds the merge body from every explicit profile (is_implicit 0) and every watchlist item,
     * whatever their transactional state. Unlike the upload body, it leaves row states untouched
     * and sends no operation field.
     */
    private JSONObject buildMergePayload() {

        JSONObject postWrapper = new JSONObject();
        List profileEntries = new ArrayList();
        List itemEntries = new ArrayList();

        ContentResolver contentResolver = ELSATROApplication.context.getContentResolver();

        String selection = "is_implicit == ?";
        String[] selectionArgs = { "0" };
        Cursor cursor = contentResolver.query(BaseTables.searchProfileTable.getContentUri(),
                SearchProfileTable.projection, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                SearchProfileTable searchProfileTable = new SearchProfileTable();
                SearchProfile searchProfile = searchProfileTable.readEntity(cursor);

                // Each profile is sent as its full toJson output, including profiles without a
                // guid.
                profileEntries.add(new SearchProfileTable().toJson(searchProfile));
            }

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // No selection is given, so watchlist rows in any state are sent, including rows pending
        // deletion.
        cursor = contentResolver.query(Contracts.watchlist.getContentUri(),
                EstateTable.columns, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            EstateTable estateTable = new EstateTable();
            while (cursor.moveToNext()) {
                EstateDraft item = estateTable.buildEntity(cursor, Contracts.watchlist.getContentUri());

                itemEntries.add(estateTable.toJson(item));
            }

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }


        if (profileEntries.size() > 0) {
            try {
                // The list of JSONObjects is wrapped into a JSONArray only when it has at least
                // one entry.
                postWrapper.put("searchProfiles", new JSONArray(profileEntries));
            } catch (JSONException e) {
                // Can't happen.
            }
        }

        if (itemEntries.size() > 0) {
            try {
                postWrapper.put("watchlistItems", new JSONArray(itemEntries));
            } catch (JSONException e) {
                // Can't happen.
            }
        }

        return postWrapper;
    }

    /**
     * Returns true as soon as either table has a pending row. Pending implicit profiles are
     * ignored here even though buildUploadPayload would include them, so a pending implicit
     * profile on its own leads to a fetch rather than an upload.
     */
    private boolean hasPendingChanges() {
        // check for pending search profiles or watchlist items
        String selection = "transactional_state == ? AND is_implicit == 0";
        String[] selectionArgs = { "0" };
        ContentResolver contentResolver = ELSATROApplication.context.getContentResolver();
        Cursor cursor = contentResolver.query(BaseTables.searchProfileTable.getContentUri(),
                SearchProfileTable.projection, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }

        if (cursor != null) {
            cursor.close();
        }

        // The watchlist check has no is_implicit condition, so any watchlist row in state 0
        // counts.
        selection = "transactional_state == ?";
        selectionArgs = new String[] { "0" };
        cursor = contentResolver.query(Contracts.watchlist.getContentUri(),
                EstateTable.columns, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }

        if(cursor != null) {
            cursor.close();
        }

        return false;
    }

    /**
     * Sends the upload body with PUT to /user/{userGuid}/crud; building the body has already
     * marked the sent rows 2.
     */
    private ServerClient.Response postUploadRequest() {
        String url = MessageFormat.format("https://ws.estates.example/user/{0}/crud",
                SessionStore.getInstance().getUserGuid());
        JSONObject postWrapper = buildUploadPayload();
        return SyncServerClient.getInstance().putJsonSync(url, postWrapper);
    }

    /**
     * Sends the merge body with PUT to /user/{userGuid}/merge; no row states change on this path
     * before the response arrives.
     */
    private ServerClient.Response postMergeRequest() {
        String url = MessageFormat.format("https://ws.estates.example/user/{0}/merge",
                SessionStore.getInstance().getUserGuid());
        JSONObject postWrapper = buildMergePayload();
        return SyncServerClient.getInstance().putJsonSync(url, postWrapper);
    }


    /*
        Converts a number to a Float, keeping null.
     */
    private Float toFloat(Number number) {
        // A null input stays null, so the column is written as NULL rather than 0.
        if (number == null) {
            return null;
        }
        return number.floatValue();
    }

        /**
         * Send a get user data request to the server.
         */
        private static ServerClient.Response fetchUserData() {
            // Reads the whole user record with GET and no body; applyResponse reads emailAddress,
            // emailAddressUnconfirmed, searchProfiles and watchlistItems from it.
            String url = MessageFormat.format("https://ws.estates.example/user/{0}",
                    SessionStore.getInstance().getUserGuid());
            return SyncServerClient.getInstance().getJsonSync(url, null);
    }

    /**
     * Merges when the account service reports stored data, otherwise only fetches. The response is
     * applied in merge mode and also returned, so the caller can inspect its status and error.
     */
    public ServerClient.Response sync() {
        ResponseApplier responseApplier = new ResponseApplier();

        ServerClient.Response response;

        if (UserAccountService.getInstance().hasStoredData()) {
            response = postMergeRequest();
        } else {
            response = fetchUserData();
        }

        // merge=true only changes which local profiles applyResponse deletes afterwards; watchlist
        // handling is the same in both modes.
        responseApplier.applyResponse(response, true);

        return response;
    }

    /**
     *  Send pending changes to the server, or read all entries from the server
     *  if there are none.
     */
    public void syncIfNeeded() {
        ServerClient.Response response;

        ResponseApplier responseApplier = new ResponseApplier();

        // Pending rows are uploaded and the crud response is applied like a fetch. With nothing
        // pending, the server's data is read and applied, which deletes local rows the server no
        // longer lists.
        if (hasPendingChanges()) {
            response = postUploadRequest();
        } else {
            response = fetchUserData();
        }

        // merge=false: local profiles with a non-blank guid that the server did not return are
        // deleted.
        responseApplier.applyResponse(response, false);
    }

    /**
     * Maps rest_method codes to the operation names sent to the crud endpoint; any other code
     * yields an empty string.
     */
    private String operationName(final int restMethod) {
        switch (restMethod) {
            case 4:
                return "DELETE";
            case 1:
                return "CREATE";
            case 2:
                return "UPDATE";
        }

        return "";
    }

    /**
     * Inner, non-static class, so it can use the outer repository and toFloat; sync and
     * syncIfNeeded each create a new instance per call.
     */
    class ResponseApplier {

        private SearchProfile findProfileByGuid(String guid) {

            // applyResponse treats a null result as no local profile with this guid and inserts a
            // new row.
            return (SearchProfile) repository.queryFirst(
                    SearchProfile.class, "guid", guid);
        }

        /**
         * Returns every row at state 2 in both tables to 0, so rows whose upload failed are picked
         * up again by the next hasPendingChanges and upload.
         */
        private void resetTransactionalState() {
            final String[] selectionArgs = {"2"};
            ContentValues contentValues = new ContentValues();
            contentValues.put("transactional_state", 0);
            ELSATROApplication.context.getContentResolver().update(BaseTables.searchProfileTable.getTableUri(), contentValues,
                    "transactional_state == ?", selectionArgs);
            ELSATROApplication.context.getContentResolver().update(Contracts.watchlist.getTableUri(), contentValues,
                    "transactional_state == ?", selectionArgs);
        }

        /**
         * Reads guids directly from SQLite through DatabaseHelper instead of the provider. The set
         * covers all explicit profiles, including those with blank guids, so the deletion loop in
         * applyResponse can find profiles the server has not assigned a guid to.
         */
        public Set<String> loadSearchGuids() {
            Set<String> searchGuids = new HashSet<String>();
            DatabaseHelper databaseHelper = new DatabaseHelper(ELSATROApplication.context);
            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("select guid from " + BaseTables.searchProfileTable.getTableName()
                            + " where is_implicit == ?",
                    new String[]{"0"});
            // With no cursor, the database is still closed and an empty set is returned.
            if (cursor == null) {
                db.close();
                return searchGuids;
            }
            while (cursor.moveToNext()) {
                searchGuids.add(cursor.getString(0));
            }

            cursor.close();
            db.close();

            return searchGuids;
        }

        public Set<String> loadWatchlistUids() {
            Set<String> watchlistUids = new HashSet<String>();
            DatabaseHelper databaseHelper = new DatabaseHelper(ELSATROApplication.context);
            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            // Collects every uid in the watchlist table with no filter, so the deletion loop in
            // applyResponse can compare all local items against the response.
            Cursor cursor = db.rawQuery("select uid from " + Contracts.watchlist.getTableName(),
                              null);
            if (cursor == null) {
                db.close();
                return watchlistUids;
            }
            while (cursor.moveToNext()) {
                watchlistUids.add(cursor.getString(0));
            }

            cursor.close();
            db.close();

            return watchlistUids;
        }

        public void applyResponse(ServerClient.Response<JSONObject> response, final boolean merge) {

            // Either error field aborts before any table is rewritten, and rows marked 2 for this
            // request go back to 0.
            if (response.error != null || response.errorMessage != null) {
                LogUtils.logError("", response.error);
                resetTransactionalState();
                return;
            }

            JSONObject responseJson = response.body;

            if (responseJson.has("emailAddress")) {
                SessionStore.getInstance().setEmail(responseJson.optString("emailAddress"));
            }
            // org.json's optString returns the text "null" for a JSON null, so that text is
            // treated as absent and clears the stored unconfirmed address.
            if (responseJson.has("emailAddressUnconfirmed")
                    && !responseJson.optString("emailAddressUnconfirmed").equals("null")) {
                SessionStore.getInstance().setUnconfirmedEmail(responseJson.optString("emailAddressUnconfirmed"));
            } else {
                SessionStore.getInstance().setUnconfirmedEmail(null);
            }
            // Local guids are read before any operation is built, so the deletion decisions
            // compare against the table as it was before this response.
            Set<String> searchGuids = loadSearchGuids();
            Set<String> receivedSearchGuids = new HashSet<String>();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            if (responseJson.has("searchProfiles") && !responseJson.isNull("searchProfiles")) {
                JSONArray jsonSearchProfiles = responseJson.optJSONArray("searchProfiles");
                SearchProfileTable searchProfileTable = new SearchProfileTable();
                // create/update all received search profiles
                for (int i = 0; i < jsonSearchProfiles.length(); i++) {
                    SearchProfile searchProfile = searchProfileTable.fromJson(jsonSearchProfiles.optJSONObject(i));
                    receivedSearchGuids.add(searchProfile.getGuid());

                    ContentProviderOperation.Builder profileOpBuilder;
                    // The guid lookup decides between insert and update; any local profile with
                    // the same guid is updated in place.
                    SearchProfile localProfile = findProfileByGuid(searchProfile.getGuid());
                    if (localProfile == null) {
                        // A new profile gets last_new_data_check -1, so checkNewEntries searches
                        // it on its next run, and has_new_entries 1. last_open_date is written
                        // only on insert, so an existing local value survives an update.
                        profileOpBuilder = ContentProviderOperation.newInsert(BaseTables.searchProfileTable.getTableUri())
                                .withValue("last_new_data_check", -1)
                                .withValue("has_new_entries", 1)
                                .withValue("last_open_date", DateUtils.toMillis(searchProfile.getLastOpenDate()))
                                .withValue("guid", searchProfile.getGuid());
                    } else {
                        final String[] selectionArgs = {searchProfile.getGuid()};
                        profileOpBuilder = ContentProviderOperation.newUpdate(BaseTables.searchProfileTable.getTableUri())
                                .withSelection("guid == ?", selectionArgs);
                    }
                    String tags = Tag.getTagsAsString(searchProfile.getEstateTypes(),
                            searchProfile.getTags());
                    // Applied to inserts and updates alike. Setting state 3 and rest_method -1
                    // marks the row as in sync, which also overwrites a pending local change to a
                    // profile with the same guid.
                    profileOpBuilder.withValue("name", searchProfile.getName())
                            .withValue("is_implicit", 0)
                            .withValue("creation_date", DateUtils.toMillis(searchProfile.getCreationDate()))
                            .withValue("last_modified_date", DateUtils.toMillis(searchProfile.getLastModifiedDate()))
                            .withValue("legal_form", searchProfile.getLegalForm().getValue())
                            .withValue("keywords", searchProfile.getKeywords())
                            .withValue("municipalities", StringUtil.joinList(searchProfile.getMunicipalities()))
                            .withValue("districts", StringUtil.joinList(searchProfile.getDistricts()))
                            .withValue("sort_direction", searchProfile.getSortDirection().getValue())
                            .withValue("sort_order", searchProfile.getSortOrder().getValue())
                            .withValue("amount_to", toFloat(searchProfile.getAmountTo()))
                            .withValue("amount_from", toFloat(searchProfile.getAmountFrom()))
                            .withValue("freeofcommission", (searchProfile.isFreeOfCommission() ? 1 : 0))
                            .withValue("from_date", DateUtils.toMillis(searchProfile.getFromDate()))
                            .withValue("num_rooms_to", toFloat(searchProfile.getNumRoomsTo()))
                            .withValue("num_rooms_from", toFloat(searchProfile.getNumRoomsFrom()))
                            .withValue("size_to", toFloat(searchProfile.getSizeTo()))
                            .withValue("size_from", toFloat(searchProfile.getSizeFrom()))
                            .withValue("sub_countries", StringUtil.joinList(searchProfile.getSubCountries()))
                            .withValue("estate_types", EstateType.getCommaSeparatedInt(searchProfile.getEstateTypes()))
                            .withValue("guid", searchProfile.getGuid())
                            .withValue("rest_method", -1)
                            .withValue("transactional_state", 3)
                            .withValue("tags", tags);
                    ops.add(profileOpBuilder.build());
                }
            }

            // delete local search profiles: when merging, those without a guid,
            // otherwise those that don't exist anymore on server side
            for (String guid : searchGuids) {
                // Example: local guids {"a", "b", ""} and received {"a"}. With merge false, only
                // "b" is deleted, because blank guids are never deleted in that mode. With merge
                // true, "a" and "b" are kept and the profile with guid "" is deleted.
                if (merge && !StringUtil.isBlank(guid)) {
                    // when merging, keep all profiles that have a guid
                    continue;
                } else if (merge || (!receivedSearchGuids.contains(guid)
                        && !StringUtil.isBlank(guid))) {
                    final String[] selectionArgs = {guid};
                    ops.add(ContentProviderOperation.newDelete(BaseTables.searchProfileTable.getTableUri())
                            .withSelection("guid == ?", selectionArgs).build());
                }
            }

            // do the same thing on watchlist items
            Set<String> existingUids = loadWatchlistUids();
            // Holds every local watchlist uid, so items missing from the response can be deleted
            // below.
            Set<String> receivedWatchlistUids = new HashSet<String>();
            if (responseJson.has("watchlistItems") && !responseJson.isNull("watchlistItems")) {
                JSONArray jsonWatchlistItems = responseJson.optJSONArray("watchlistItems");
                EstateTable estateTable = new EstateTable();
                for (int i = 0; i < jsonWatchlistItems.length(); i++) {
                    EstateDraft item = estateTable.parseJson(jsonWatchlistItems.optJSONObject(i));
                    // Estate.existsByUid decides between update and insert; the uid column is
                    // written only on insert, and an update selects the row by it.
                    boolean isAlreadyAvailable = Estate.existsByUid(item.getUid());

                    receivedWatchlistUids.add(item.getUid());

                    ContentProviderOperation.Builder itemBuilder = null;
                    if (isAlreadyAvailable) {
                        final String[] selectionArgs = {item.getUid()};
                        itemBuilder = ContentProviderOperation.newUpdate(Contracts.watchlist.getTableUri())
                                .withSelection("uid == ?", selectionArgs);
                    } else {
                        itemBuilder = ContentProviderOperation.newInsert(Contracts.watchlist
                                        .getTableUri()).withValue("uid", item.getUid());
                    }

                    // The server's values replace the local ones. The item is stored as not new,
                    // available on the server, on the watchlist and not deleted, with state 3 and
                    // rest_method -1.
                    itemBuilder.withValue("title", item.getTitle())
                            .withValue("zip", item.getZip())
                            .withValue("size", item.getSize())
                            .withValue("num_rooms", item.getRooms())
                            .withValue("amount", item.getAmount())
                            .withValue("region", item.getStreet())
                            .withValue("posting_date", DateUtils.toMillis(item.getCreationDate()))
                            .withValue("subtitle", item.getSubtitle())
                            .withValue("estate_type", item.getEstateType().getValue())
                            .withValue("currency", item.getCurrency())
                            .withValue("raw_description", item.getLegacyDescription())
                            .withValue("markup_description", item.getMarkupDescription())
                            .withValue("hostname", item.getProvider())
                            .withValue("legal_form", item.getLegalForm().getValue())
                            .withValue("insert_time", item.getInsertTime())
                            .withValue("primary_image_name", item.getPrimaryImageName())
                            .withValue("freeofcommission", (item.isFreeOfCommission() ? 1 : 0))
                            .withValue("target_url_string", item.getTargetUrl())
                            .withValue("host_id", item.getHostId())
                            .withValue("price_per_square_meter", item.getPricePerSquareMeter())
                            .withValue("tags", StringUtil.joinList(item.getTags()))
                            .withValue("is_new", 0)
                            .withValue("on_server_available", 1)
                            .withValue("on_watchlist", 1)
                            .withValue("deleted", 0)
                            .withValue("on_watchlist", 1)
                            .withValue("number_of_images", item.getImages().size())
                            .withValue("formatted_address", item.getTitleLine())
                            .withValue("formatted_size_and_num_rooms", item.getSizeAndRooms())
                            .withValue("formatted_tags", item.getHashTags())
                            .withValue("marking_date", DateUtils.formatIsoDate(item.getParsedCreationDate()))
                            .withValue("notice", item.getNotice())
                            .withValue("rest_method", -1)
                            .withValue("transactional_state", 3);
                    // The item operation comes first, then a delete of all image meta rows for its
                    // uid followed by one insert per image. For example, an item with 3 images
                    // adds 1 delete and 3 inserts, which replaces its image list completely.
                    ops.add(itemBuilder.build());

                    // images
                    ops.add(ContentProviderOperation.newDelete(ImageMetaTables.imageMetaTable.getTableUri())
                            .withSelection("real_estate_id = ?", new String[]{item.getUid()}).build());
                    for (EstateImage image : item.getImages()) {
                        ops.add(ContentProviderOperation.newInsert(ImageMetaTables.imageMetaTable.getTableUri())
                                .withValue("real_estate_id", item.getUid())
                                .withValue("name", image.fullName)
                                .withValue("width", image.width)
                                .withValue("height", image.height)
                                .withValue("image_host", image.imageHost).build());
                    }
                }
            }
            // delete all items that don't exist on server side anymore
            for (String uid : existingUids) {
                // Unlike profiles, watchlist deletion ignores the merge flag. For example, local
                // uids {"x", "y"} with received {"x"} delete "y", and a response without
                // watchlistItems deletes every local item.
                if (receivedWatchlistUids.contains(uid)) {
                    continue;
                }
                final String[] selectionArgs = {uid};
                ops.add(ContentProviderOperation.newDelete(Contracts.watchlist.getTableUri())
                        .withSelection("uid == ?", selectionArgs).build());
            }

            // applyBatch runs the operations in list order: profile upserts, profile deletes,
            // watchlist upserts with their image operations, then watchlist deletes. A failure
            // resets rows at state 2 to 0 and ends the method.
            try {
                // An empty list skips the provider call entirely.
                if (ops.size() > 0) {
                    ELSATROApplication.context.getContentResolver().applyBatch(BaseContentProvider.authority, ops);
                }
            } catch (Exception e) {
                resetTransactionalState();
                return;
            }
        }

    }
}
