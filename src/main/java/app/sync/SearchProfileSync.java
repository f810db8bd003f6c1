/*
 * Finds, for each stored search profile, whether a server search has new results, and sends
 * locally changed profiles to the server one request at a time. checkNewEntries walks every
 * profile row and skips those checked within the last hour. For each remaining profile it starts a
 * search whose callback writes the check time and result count back through the content provider.
 * pushPendingChanges walks rows whose transactional_state is 0 and marks each row 2 before its
 * request, then deletes, resets or overwrites the row depending on the server response. Both
 * methods reach the database only through the application's content resolver, and callers share
 * one instance obtained from getInstance.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import at.elsatro.ELSATROApplication;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.EstateType;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.Tag;
import at.elsatro.service.ResultCallback;
import at.elsatro.service.SearchServiceHelper;
import at.elsatro.service.SessionStore;
import at.elsatro.service.server.ServerClient;
import at.elsatro.service.server.SyncServerClient;
import app.db.search.BaseTables;
import app.db.search.SearchProfileTable;
import app.provider.BaseContentProvider;
import app.ui.DateUtils;
import app.ui.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Check for new search profile results and push search profile changes to the server.
 */
public class SearchProfileSync {

    /**
     * Created eagerly and returned by getInstance; the class declares no other fields, so the
     * shared instance carries no state between calls.
     */
    private static final SearchProfileSync INSTANCE = new SearchProfileSync();

    /*
        Converts a number to a Float, keeping null.
     */
    private Float toFloat(Number number) {
        // A null input stays null, so ContentValues stores SQL NULL instead of 0; a non-null value
        // is narrowed, for example an Integer 3 becomes 3.0f.
        if (number == null) {
            return null;
        }
        return number.floatValue();
    }

    public static SearchProfileSync getInstance() {
        return INSTANCE;
    }

    /**
     * Check for new results of all search profiles.
     */

    public void checkNewEntries() {

        // No selection is given, so every profile row is considered, whatever its is_implicit or
        // transactional state.
        Cursor cursor = ELSATROApplication.context.getContentResolver().query(BaseTables.searchProfileTable.getContentUri(), SearchProfileTable.projection, null, null, null);
        // A missing or empty result ends the method here, and the cursor is closed on this path
        // because the close at the end is never reached.
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }


        ResultCallback searchCallback = null;
        // One list is shared by every callback created in this loop: each callback appends its own
        // update to it and then submits the whole list in one batch.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        while (cursor.moveToNext()) {
            final SearchProfileTable searchProfileTable = new SearchProfileTable();
            final SearchProfile searchProfile = searchProfileTable.readEntity(cursor);
            // lastNewDataCheck holds epoch milliseconds; profiles inserted from the server by
            // SyncManager start at -1.
            final Date lastNewDataCheckDate = new Date(searchProfile.getLastNewDataCheck());
            final long msSinceCheck =  (new Date()).getTime() - lastNewDataCheckDate.getTime();
            final long msCheckInterval =  3600 * 1000;
            // Skips profiles checked within the last 3,600,000 ms. For example, a check 30 minutes
            // ago gives msSinceCheck 1,800,000, which does not exceed the interval, so no search
            // runs. A stored value of -1 bypasses the time test and is always searched.
            if (searchProfile.getLastNewDataCheck() != -1 && msSinceCheck <= msCheckInterval) {
                // last check was less than one hour ago
                continue;
            }

            // One callback per due profile; it captures that profile so its update row is selected
            // by the matching _id.
            searchCallback = new ResultCallback() {

                @Override
                public void onResult(int resultCode, Bundle data) {
                    ContentValues values = new ContentValues();
                    // The check time is stored as the decimal string of the current epoch
                    // milliseconds, which the next run reads back through getLastNewDataCheck.
                    values.put("last_new_data_check", "" + new Date().getTime());
                    // A missing result bundle is handled like zero results and clears the
                    // new-entries flag.
                    if (data == null) {
                        values.put("has_new_entries", 0);
                    } else {
                        final int numberOfAvailableRows = data.getInt(
                                EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY);
                        // A count of 5, for example, sets has_new_entries to 1 and
                        // number_of_new_entries to 5. Zero or a negative count only clears the
                        // flag and leaves the stored count as it was.
                        if (numberOfAvailableRows <= 0) {
                            values.put("has_new_entries", 0);
                        } else {
                            values.put("has_new_entries", 1);
                            values.put("number_of_new_entries", numberOfAvailableRows);
                        }
                    }
                    ops.add(ContentProviderOperation.newUpdate(BaseTables.searchProfileTable.getTableUri())
                            .withSelection("_id" + " = ?",
                                    new String[] {"" + searchProfile.get_id()} )
                            .withValues(values).build());

                    // A failing batch is dropped without logging; the row then keeps its previous
                    // last_new_data_check, so the profile is due again on the next run.
                    try {
                        ELSATROApplication.context.getContentResolver().applyBatch(
                                BaseContentProvider.authority, ops);
                    } catch (Exception e) {
                        return;
                    }
                }

            };

            // Starts the search with the profile's last open date; the database is only written
            // when the service invokes the callback.
            SearchServiceHelper.getInstance().search(searchProfile, 0, searchCallback,
                            searchProfile.getLastOpenDate());
         }

        cursor.close();
    }


    /**
     * Sends one profile for the current session's user, serialized by SearchProfileTable.toJson,
     * and returns the client response without inspecting it.
     */
    private ServerClient.Response postSearchProfile(SearchProfile searchProfile) {
        String userGuid = SessionStore.getInstance().getUserGuid();
        SearchProfileTable searchProfileTable = new SearchProfileTable();
        JSONObject postWrapper = searchProfileTable.toJson(searchProfile);
        // A profile whose guid is null or blank is treated as new and POSTed to the collection
        // URL. A profile with a guid is PUT to its own URL, /user/{userGuid}/searchprofile/{guid}.
        if(searchProfile.getGuid() == null || StringUtil.isBlank(searchProfile.getGuid())) {
            String url = MessageFormat.format("https://ws.estates.example/user/{0}/searchprofile", userGuid );
            return SyncServerClient.getInstance().postJsonSync(url, postWrapper);
        } else {
            String url = MessageFormat.format("https://ws.estates.example/user/{0}/searchprofile/{1}", userGuid, searchProfile.getGuid());
            return SyncServerClient.getInstance().putJsonSync(url, postWrapper);
        }
    }

    /**
     * Issues a DELETE for the profile's guid with no body; pushPendingChanges decides from the
     * returned status what happens to the local row.
     */
    private ServerClient.Response deleteSearchProfile(SearchProfile searchProfile) {
        String userGuid = SessionStore.getInstance().getUserGuid();
        String url = MessageFormat.format("https://ws.estates.example/user/{0}/searchprofile/{1}", userGuid, searchProfile.getGuid());
        return SyncServerClient.getInstance().deleteJsonSync(url, null);
    }

    /**
     * Push pending search profile changes to the server.
     */
    public void pushPendingChanges() {
        // Only rows in state 0 are pending. State 2 marks a row whose request is in flight, and
        // state 3 marks one confirmed by the server, as set further down.
        String selection = "transactional_state == ?";
        String[] selectionArgs = { "0" };
        ContentResolver contentResolver = ELSATROApplication.context.getContentResolver();
        Cursor cursor = contentResolver.query(BaseTables.searchProfileTable.getContentUri(),
                SearchProfileTable.projection, selection, selectionArgs, null);
        if (cursor == null || cursor.getCount() < 0) {
            return;
        }
        final SearchProfileTable searchProfileTable = new SearchProfileTable();

        while (cursor.moveToNext()) {
            final SearchProfile searchProfile = searchProfileTable.readEntity(cursor);

            // set state to transactional
            ContentValues values = new ContentValues();
            // Marking the row 2 before the network call keeps it out of later queries for state 0
            // while its request is running.
            values.put("transactional_state", 2);
            Uri uri = Uri.withAppendedPath(BaseTables.searchProfileTable.getTableUri(),
                    "" + searchProfile.get_id());
            contentResolver.update(uri, values, null, null);

            // rest_method 4 is a pending deletion, and 1 and 2 are creation and update;
            // SyncManager.operationName maps the same codes to DELETE, CREATE and UPDATE.
            if(searchProfile.getRestMethod() == 4) {
                ServerClient.Response response = deleteSearchProfile(searchProfile);
                uri = Uri.withAppendedPath(BaseTables.searchProfileTable.getTableUri(),
                        "" + searchProfile.get_id());
                // The 409 status is tested before the generic error check, so a conflict on
                // deletion still removes the local row instead of returning it to state 0.
                if (response.statusCode == 409) {
                    // 409 CONFLICT: remove the local entry
                    contentResolver.delete(uri, null, null);
                } else if (response.error != null) {
                    // On any other error the row goes back to state 0 with the HTTP status
                    // recorded, so the deletion is attempted again on the next push.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("transactional_state", 0);
                    contentValues.put("http_status", response.statusCode);
                    contentResolver.update(uri, contentValues, null, null);
                } else {
                    // A successful server deletion removes the local row as well.
                    contentResolver.delete(uri, null, null);
                }
            } else if((searchProfile.getRestMethod() == 1)
                    || (searchProfile.getRestMethod() == 2)){
                // Creation and update share one path; postSearchProfile picks POST or PUT from
                // whether the profile already has a guid.
                ServerClient.Response response = postSearchProfile(searchProfile);
                ContentValues contentValues = new ContentValues();
                // The status is recorded whether or not the request failed.
                contentValues.put("http_status", response.statusCode);

                // After a failed request the row goes back to state 0, so it is sent again on the
                // next push.
                if (response.error != null) {
                    contentValues.put("transactional_state", 0);
                    contentResolver.update(Uri.withAppendedPath(BaseTables.searchProfileTable.getTableUri(),
                            "" + searchProfile.get_id()), contentValues, null, null);
                } else {
                    // The response body is read as the server's copy of the profile. Its values,
                    // including its guid, replace the local columns, so a later change to this
                    // profile is sent with PUT to its own URL.
                    SearchProfile modifiedSearchProfile = searchProfileTable
                            .fromJson((JSONObject)response.body);

                    // sync arrived
                    contentValues.put("name", modifiedSearchProfile.getName());
                    // Profiles confirmed by the server are stored as explicit, with is_implicit 0.
                    contentValues.put("is_implicit", 0);
                    contentValues.put("creation_date",
                            DateUtils.toMillis(modifiedSearchProfile.getCreationDate()));
                    contentValues.put("last_modified_date",
                            DateUtils.toMillis(modifiedSearchProfile.getLastModifiedDate()));
                    contentValues.put("legal_form",
                            modifiedSearchProfile.getLegalForm().getValue());
                    contentValues.put("keywords", modifiedSearchProfile.getKeywords());
                    contentValues.put("municipalities",
                            StringUtil.joinList(modifiedSearchProfile.getMunicipalities()));
                    contentValues.put("districts",
                            StringUtil.joinList((modifiedSearchProfile.getDistricts())));
                    contentValues.put("sort_direction", modifiedSearchProfile.getSortDirection().getValue());
                    contentValues.put("sort_order", modifiedSearchProfile.getSortOrder().getValue());
                    contentValues.put("amount_to", toFloat(modifiedSearchProfile.getAmountTo()));
                    contentValues.put("amount_from", toFloat(modifiedSearchProfile.getAmountFrom()));
                    contentValues.put("freeofcommission",
                            (modifiedSearchProfile.isFreeOfCommission() ? 1 : 0));

                    contentValues.put("from_date",
                            DateUtils.toMillis(modifiedSearchProfile.getFromDate()));
                    contentValues.put("num_rooms_to",
                                        toFloat(modifiedSearchProfile.getNumRoomsTo()));
                    contentValues.put("num_rooms_from",
                                        toFloat(modifiedSearchProfile.getNumRoomsFrom()));
                    contentValues.put("size_to", toFloat(modifiedSearchProfile.getSizeTo()));
                    contentValues.put("size_from", toFloat(modifiedSearchProfile.getSizeFrom()));
                    contentValues.put("sub_countries",
                            StringUtil.joinList(modifiedSearchProfile.getSubCountries()));
                    contentValues.put("estate_types",
                            EstateType.getCommaSeparatedInt(modifiedSearchProfile.getEstateTypes()));
                    contentValues.put("tags", Tag.getTagsAsString(searchProfile.getEstateTypes(),
                            searchProfile.getTags()));
                    contentValues.put("guid", modifiedSearchProfile.getGuid());
                    // State 3 together with rest_method -1 marks the row as confirmed with no
                    // pending operation, so neither this method nor SyncManager's upload selects
                    // it again.
                    contentValues.put("transactional_state", 3);
                    contentValues.put("rest_method", -1);
                    uri = Uri.withAppendedPath(BaseTables.searchProfileTable.getTableUri(),
                            "" + searchProfile.get_id());
                    contentResolver.update(uri, contentValues, null, null);
                }

            } else {
                // Rows with any other rest method get no request and keep the state 2 set above.
                continue;
            }
        }

        cursor.close();
    }

}
