/*
 * Keeps the local watchlist table in step with the server in both directions. syncWatchlist pulls:
 * at most once an hour it sends every stored uid in an XML load request. It then rewrites the
 * matching rows and their image metadata from the parsed reply and flags uids the server no longer
 * returns. pushPendingChanges pushes each row waiting with transactional_state 0 as a DELETE or a
 * notice PUT to the user's watchlist endpoint. Depending on the response, it advances the row's
 * state, resets it for retry, or removes the row.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import at.elsatro.ELSATROApplication;
import at.elsatro.persistence.provider.DatabaseHelper;
import at.elsatro.persistence.provider.ImageMetaTables;
import at.elsatro.model.Estate;
import at.elsatro.model.EstateDraft;
import at.elsatro.model.EstateImage;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.service.SessionStore;
import at.elsatro.service.server.ServerClient;
import at.elsatro.service.server.SyncServerClient;

import app.db.search.Contracts;
import app.db.search.EstateTable;
import app.provider.BaseContentProvider;
import app.ui.StringUtil;

import app.parser.EstateListParser;

import java.io.EOFException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class WatchlistSync {
    /**
     * Eagerly created singleton with no other fields, shared by every caller.
     */
    private static final WatchlistSync instance=new WatchlistSync();

    public static WatchlistSync getInstance(){
        return instance;
    }
    public void syncWatchlist(){
        // Throttle of 1000 * 60 * 60 = 3,600,000 ms, so a call 59 minutes after the last check
        // returns at once.
        if (new Date().getTime()-ELSATROApplication.getInstance().getLastUpdateWatchListEntriesCheck()<(1000 * 60 * 60)){
            return;
        }
        // The timestamp is stored before the request, so a failed or empty load still blocks the
        // next attempt for an hour.
        ELSATROApplication.getInstance().setLastUpdateWatchListEntriesCheck(new Date().getTime());
        ArrayList<String> uids=new ArrayList<>();
        String[] columns={"uid"};
        // The uids are read straight from the database rather than through the content provider,
        // and the helper is closed once the cursor is drained.
        DatabaseHelper helper=new DatabaseHelper(ELSATROApplication.context);
        SQLiteDatabase db=helper.getReadableDatabase();
        Cursor cursor=db.query(Contracts.watchlist.getTableName(), columns, null, null, null, null, null);
        while (cursor.moveToNext()){
            uids.add(cursor.getString(0));
        }
        cursor.close();
        helper.close();

        StringBuilder xmlSb=new StringBuilder();
        xmlSb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xmlSb.append("<loadrequest>");
        xmlSb.append("<fetchimages>true</fetchimages>");
        xmlSb.append("<realestates>");
        for (String uid : uids) {
            // Each stored uid becomes one uidpk element; an empty watchlist sends an empty
            // realestates list.
            xmlSb.append("<uidpk>"+uid+"</uidpk>");
        }
        xmlSb.append("</realestates>");
        xmlSb.append("</loadrequest>");
        ServerClient.Response response= SyncServerClient.getInstance().postStringSync("https://ws.homeapp.example/load", xmlSb.toString());
        // A 204 reply ends the run with no local change; a reply carrying an error is also left
        // unprocessed.
        if (response.statusCode==204){
            return;// no content
        }
        if (response.error==null){
            EstateListParser parser=new EstateListParser((String) response.body);
            EstateSearchResult searchResult=parser.parse();
            List<String> deletedEntries=new ArrayList<>();

            // Collects uids that were sent but are missing from the reply. For example, stored A,
            // B and C with a reply holding A and C gives deletedEntries = [B].
            for (String uid : uids) {
                 Estate foundEntry= null;
                for (Estate entry : searchResult.getEstates()) {
                    if (entry.getUid().equals(uid)){
                        foundEntry=entry;
                        break;
                    }

                }
                if (foundEntry==null){
                    deletedEntries.add(uid);
                }
            }
            ArrayList<ContentProviderOperation> ops=new ArrayList<>();
            for (Estate newEntry : searchResult.getEstates()) {
                // deletedEntries contains uids which could not be loaded from server
                boolean onServerAvailable=!deletedEntries.contains(newEntry.getUid());
                // Updates the existing row with the same uid rather than inserting. Because
                // deletedEntries holds only uids absent from the reply, every returned entry gets
                // on_server_available 1, and each refreshed row is flagged is_new and
                // on_watchlist.
                ContentProviderOperation op = ContentProviderOperation.newUpdate(Contracts.watchlist.getTableUri())
                        .withValue("title", newEntry.getTitle())
                        .withValue("zip", newEntry.getZip())
                        .withValue("size", newEntry.getSize())
                        .withValue("num_rooms", newEntry.getRooms())
                        .withValue("amount", newEntry.getAmount())
                        .withValue("region", newEntry.getStreet())
                        .withValue("posting_date", newEntry.getCreationTime())
                        .withValue("subtitle", newEntry.getSubtitle())
                        .withValue("uid", newEntry.getUid())
                        .withValue("estate_type", newEntry.getEstateType().getValue())
                        .withValue("currency", newEntry.getCurrency())
                        .withValue("raw_description",newEntry.getLegacyDescription())
                        .withValue("markup_description", newEntry.getMarkupDescription())
                        .withValue("hostname", newEntry.getProvider())
                        .withValue("legal_form", newEntry.getLegalForm().getValue())
                        .withValue("insert_time", newEntry.getPostingTime())
                        .withValue("primary_image_name", newEntry.getPrimaryImageName())
                        .withValue("freeofcommission", newEntry.isFreeOfCommission()?1:0)
                        .withValue("target_url_string", newEntry.getTargetUrl())
                        .withValue("host_id", newEntry.getHostId())
                        .withValue("price_per_square_meter", newEntry.getPricePerSquareMeter())
                        .withValue("tags", StringUtil.join(newEntry.getTags()))

                        .withValue("is_new", 1)
                        .withValue("on_server_available", onServerAvailable ? 1 : 0)
                        .withValue("on_watchlist", 1)
                        .withValue("number_of_images", newEntry.getImages().size())
                        .withValue("formatted_address", newEntry.getTitleLine())
                        .withValue("formatted_size_and_num_rooms", newEntry.getSizeAndRooms())
                        .withValue("formatted_tags", newEntry.getHashTags())

                        .withSelection("uid = ?", new String[]{newEntry.getUid()})
                        .build();
                ops.add(op);
                // Adds one image-metadata insert per image, keyed by the estate uid;
                // number_of_images above records the same count.
                for (EstateImage image : newEntry.getImages()) {
                ContentProviderOperation.Builder imageOpBuilder= ContentProviderOperation.newInsert(ImageMetaTables.imageMetaTable.getTableUri())
                        .withValue("real_estate_id", newEntry.getUid())
                        .withValue("name", image.fullName)
                        .withValue("width", image.width)
                        .withValue("height", image.height)
                        .withValue("image_host", image.imageHost);
                    ops.add(imageOpBuilder.build());
                }
            }
            // Entries the server no longer returns are marked as no longer available there.
            for (String uid : deletedEntries) {
                // In the example, B gets only on_server_available set to 0, and its other columns
                // are kept.
                ops.add(ContentProviderOperation.newUpdate(Contracts.watchlist.getTableUri())
                        .withValue("on_server_available", 0)
                        .withSelection("uid = ?", new String[]{uid})
                        .build());
            }


            try {
                // All updates and inserts go to the provider in one applyBatch call; if it throws,
                // the exception is dropped and the method returns normally.
                ELSATROApplication.context.getContentResolver().applyBatch(BaseContentProvider.authority, ops);
            }
            catch (Exception e) {
            }
        }


    }

    /**
     * Sends the draft's notice as a JSON PUT to the user's watchlist entry; putOpt skips a null
     * notice, which leaves an empty object.
     */
    private ServerClient.Response pushNotice(Estate draft){
        String editEndpointForGuid=MessageFormat.format("https://ws.homeapp.example/user/{0}/watchlist/{1}",
                SessionStore.getInstance().getUserGuid(),draft.getUid());
        String noticeText=draft.getNotice();


        JSONObject json=new JSONObject();
        try {
            json.putOpt("notice",noticeText);
        }
        catch (Exception e) {
        }

        return SyncServerClient.getInstance().putJsonSync(editEndpointForGuid, json);
    }

    private ServerClient.Response deleteWatchlistEntry(Estate draft){
        String deleteEndpointForWatchlistEntry=MessageFormat.format("https://ws.homeapp.example/user/{0}/watchlist/{1}",
                SessionStore.getInstance().getUserGuid(), draft.getUid());
        // Uses the same endpoint as pushNotice, but as an HTTP DELETE with no body.
        return SyncServerClient.getInstance().deleteJsonSync(deleteEndpointForWatchlistEntry, null);
    }

    public void pushPendingChanges() {

        // State 0 selects rows waiting to be pushed. The code below sets 2 while a request is in
        // flight and 3 after a successful notice push.
        String where = "transactional_state == ?";
        String[] args = {"0"};
        ContentResolver resolver = ELSATROApplication.context.getContentResolver();
        Cursor cursor = resolver.query(Contracts.watchlist.getContentUri(), EstateTable.columns, where, args, null);

        if (cursor != null && cursor.getCount() >= 0) {
            while (cursor.moveToNext()) {
                EstateDraft draft = new EstateTable().buildEntity(cursor,Contracts.watchlist.getContentUri());

                // mark the entry as processing before the request
                ContentValues values = new ContentValues();
                values.put("transactional_state", 2);
                Uri requestedUri=Uri.withAppendedPath(Contracts.watchlist.getTableUri(), "" + draft.get_id());

                // The row is marked 2 before the network call, so it drops out of the state-0
                // selection until the outcome resets or removes it. Rows whose rest_method is
                // neither 4, 1 nor 2 keep state 2.
                resolver.update(requestedUri, values,null, null);

                // rest_method 4 asks for the server entry to be deleted.
                if (draft.getRestMethod()== 4) {
                    ServerClient.Response deletionResponse = deleteWatchlistEntry(draft);
                    Uri uri = Uri.withAppendedPath(Contracts.watchlist.getTableUri(), "" + draft.get_id());
                    // A 409 removes the local row and ends the whole run; rows still left in the
                    // cursor are handled on a later run.
                    if (deletionResponse.statusCode==409){
                        resolver.delete(uri,null,null);
                        cursor.close();
                        return;
                    }
                    // An error caused by an EOFException keeps the row for retry, with state back
                    // at 0 and the status saved. Any other error, or success, deletes the local
                    // row.
                    if (deletionResponse.error != null && (deletionResponse.error.getCause() == null || !(deletionResponse.error.getCause() instanceof EOFException))) {
                        resolver.delete(uri,null,null);
                    } else if (deletionResponse.error != null) {
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("transactional_state", 0);
                        updateValues.put("http_status",deletionResponse.statusCode);
                        resolver.update(uri, updateValues,null, null);
                    } else {
                        resolver.delete(uri,null,null);
                    }
                }
                else if (draft.getRestMethod() == 1 || draft.getRestMethod() == 2){
                    ServerClient.Response noticeUpdateResponse=pushNotice(draft);
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("http_status", noticeUpdateResponse.statusCode);

                    // An error puts the row back to state 0 so the next run retries it. Success
                    // sets state 3 and rest_method -1, which the state-0 query no longer selects.
                    if (noticeUpdateResponse.error != null ) {
                        updateValues.put("transactional_state", 0);

                    } else {
                        updateValues.put("transactional_state", 3);
                        updateValues.put("rest_method", -1);
                    }
                    Uri updateUri=Uri.withAppendedPath(Contracts.watchlist.getTableUri(), "" + draft.get_id());
                    resolver.update(updateUri, updateValues, null, null);
                }
            }
            // The cursor is closed here on the normal path; the 409 branch closes it itself before
            // returning.
            cursor.close();
        }
    }
}
