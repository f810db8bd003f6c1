/*
 * Converts watchlist estate entries between three forms: cursor rows of the watchlist table, JSON
 * from the server, and ContentValues for writing. buildEntity reads a row by fixed column position
 * from the columns projection. parseJson builds an entity from a server object that has a nested
 * realEstate part, and toContentValues gives the row to store. toJson gives the small object sent
 * back to the server, with uid, notice and modification date. Reads go through the local table
 * uri, while getContentUri returns the sync uri, and the sync provider marks writes made through
 * it for upload.
 */
package app.db.search;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.ui.DateUtils;
import app.ui.StringUtil;

import at.elsatro.model.EstateDraft;
import at.elsatro.model.EstateImage;
import at.elsatro.model.EstateType;
import at.elsatro.model.LegalForm;
import at.elsatro.persistence.EntityMapper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstateTable extends EntityMapper<EstateDraft> {

    /**
     * The order is part of the contract: buildEntity reads by index, so inserting or moving a
     * column here shifts every index used there. For example, index 6 is "region", which is stored
     * into the street field.
     */
    public static final String[] columns = new String[] { "_id", "title", "zip", "size", "amount", "num_rooms", "region",
            "posting_date", "subtitle", "markup_description", "uid", "hostname", "target_url_string", "is_new",
            "insert_time", "estate_type", "currency", "raw_description", "legal_form", "notice", "primary_image_name",
            "freeofcommission", "host_id", "price_per_square_meter", "on_server_available", "rest_method",
            "transactional_state", "http_status", "last_modified_date", "number_of_images", "formatted_address", "formatted_size_and_num_rooms",
            "formatted_tags", "marking_date", "tags", "hostallowlinklistingdetailpage"};

    @Override
    public Uri getContentUri() {
        // Writes through this uri carry syncableOperation=true, so SyncContentProvider stamps them
        // with sync state and requests a sync.
        return Contracts.watchlist.getSyncUri();
    }

    @Override
    public String[] getProjection() {
        return columns;
    }

    @Override
    public Uri getTableUri() {
        // The local uri carries syncableOperation=false, so the provider treats it as plain table
        // access with no sync bookkeeping.
        return Contracts.watchlist.getLocalUri();
    }

    @Override
    public EstateDraft buildEntity(Cursor c, Uri baseUri) {
        EstateDraft estate = new EstateDraft();

        estate.set_id(c.getInt(0));
        estate.setTitle(c.getString(1));
        estate.setZip(c.getString(2));
        estate.setSize(c.getString(3));
        estate.setAmount(c.getString(4));
        estate.setNumRooms(c.getString(5));
        estate.setStreet(c.getString(6));
        estate.setPostingDate(c.getLong(7));
        estate.setSubtitle(c.getString(8));
        estate.setMarkupDescription(c.getString(9));
        estate.setUid(c.getString(10));
        estate.setHostname(c.getString(11));
        estate.setTargetUrl(c.getString(12));
        estate.setNew(c.getInt(13) == 1);
        estate.setInsertTime(c.getLong(14));

        // The item uri is the given base uri plus the row id; for example, a base of
        // .../watchlists and _id 42 give .../watchlists/42.
        Uri estateUri = ContentUris.withAppendedId(baseUri, estate.get_id());
        estate.setContentUri(estateUri.toString());

        estate.setCurrency(c.getString(16));
        estate.setRawDescription(c.getString(17));
        estate.setNotice(c.getString(19));
        estate.setPrimaryImageName(c.getString(20));
        estate.setFreeOfCommission(c.getInt(21) == 1);
        estate.setHostId(c.getString(22));
        estate.setPricePerSquareMeter(c.getString(23));

        estate.setOnServerAvailable(c.getInt(24) == 1);
        estate.setRestMethod(c.getInt(25));
        estate.setTransactionalState(c.getInt(26));
        estate.setHttpStatus(c.getInt(27));
        estate.setLastModifiedTime(c.getLong(28));
        estate.setNumberOfImages(c.getInt(29));

        estate.setFormattedAddress(c.getString(30));
        estate.setFormattedSizeAndNumRooms(c.getString(31));
        estate.setFormattedTags(c.getString(32));
        estate.setMarkingDate(c.getString(33));

        // A null tags column leaves the entity's tags as they were; otherwise the stored text is
        // split on commas.
        String tags = c.getString(34);
        if (tags != null) {
            estate.setTags(StringUtil.splitByComma(tags));
        }

        estate.setHostAllowLinkListingDetailPage(c.getInt(35) == 1);

        return estate;
    }

    /**
     * Reads the top-level watchlist fields first, then the nested "realEstate" object. Keys that
     * are absent or JSON null mostly leave the field unset, but a few fields take defaults: estate
     * type Unknown, legal form None, and false for both flags.
     */
    public EstateDraft parseJson(JSONObject json) {
        EstateDraft estate = new EstateDraft();

        if (json.has("markingDate") && !json.isNull("markingDate")) {
            estate.setMarkingDate(json.optString("markingDate"));
        }
        if (json.has("lastModifiedDate") && !json.isNull("lastModifiedDate")) {
            // Dates arrive as ISO text and are kept as epoch milliseconds.
            Date lastModifiedDate = DateUtils.parseIsoDate(json.optString("lastModifiedDate"));

            estate.setLastModifiedTime(lastModifiedDate.getTime());
        }
        if (json.has("notice") && !json.isNull("notice")) {
            estate.setNotice(json.optString("notice"));
        }
        if (json.has("userGuid") && !json.isNull("userGuid")) {
            estate.setUid(json.optString("userGuid"));
        }

        // optJSONObject returns null when "realEstate" is absent, and the lines below use the
        // result without a check, so the input must contain this object.
        JSONObject jsonEstate = json.optJSONObject("realEstate");

        if (jsonEstate.has("amount") && !jsonEstate.isNull("amount")) {
            estate.setAmount(jsonEstate.optString("amount"));
        }
        // These fields use optString with no presence check, so an absent key gives an empty
        // string rather than leaving the field null.
        estate.setCurrency(jsonEstate.optString("currency"));
        estate.setRawDescription(jsonEstate.optString("description"));
        estate.setMarkupDescription(jsonEstate.optString("descriptionFormatted"));

        // Only presence is checked here, so an explicit JSON null goes through optInt and becomes
        // 0 before fromInt.
        if (jsonEstate.has("estateType")) {
            estate.setEstateType(EstateType.fromInt(jsonEstate.optInt("estateType")));
        } else {
            estate.setEstateType(EstateType.Unknown);
        }

        estate.setHostname(jsonEstate.optString("hostName"));

        // fall back to "host" when no host name is given
        if (StringUtil.isEmpty(estate.getHostname())) {
            estate.setHostname(jsonEstate.optString("host"));
        }

        estate.setHostId(jsonEstate.optString("hostUid"));

        if (jsonEstate.has("images") && !jsonEstate.isNull("images")) {
            // The image list sits one level down: an "images" object that itself holds an "images"
            // array.
            JSONObject jsonImageWrapper = jsonEstate.optJSONObject("images");
            JSONArray jsonImages = jsonImageWrapper.optJSONArray("images");
            estate.setImages(new ArrayList<EstateImage>(jsonImages.length()));

            for (int i = 0; i < jsonImages.length(); i++) {
                JSONObject jsonImage = jsonImages.optJSONObject(i);
                EstateImage image = new EstateImage(jsonImage);
                estate.getImages().add(image);
            }
        }

        if (jsonEstate.has("tags") && !jsonEstate.isNull("tags")) {
            JSONArray jsonTags = jsonEstate.optJSONArray("tags");
            estate.setTags(new ArrayList<String>(jsonTags.length()));

            for (int i = 0; i < jsonTags.length(); i++) {
                String tag = jsonTags.optString(i);
                estate.getTags().add(tag);
            }
        }

        if (jsonEstate.has("insertTime") && !jsonEstate.isNull("insertTime")) {
            Date insertDate = DateUtils.parseIsoDate(jsonEstate.optString("insertTime"));
            estate.setInsertTime(insertDate.getTime());
        }

        if (jsonEstate.has("legalForm") && !jsonEstate.isNull("legalForm")) {
            estate.setLegalForm(LegalForm.fromInt(jsonEstate.optInt("legalForm")));
        } else {
            estate.setLegalForm(LegalForm.None);
        }

        if (jsonEstate.has("numRooms") && !jsonEstate.isNull("numRooms")) {
            estate.setNumRooms(jsonEstate.optString("numRooms"));
        }

        if (jsonEstate.has("postingDate") && !jsonEstate.isNull("postingDate")) {
            // The posting date is parsed with parseDate rather than the ISO parser used for the
            // other dates.
            Date postingDate = DateUtils.parseDate(jsonEstate.optString("postingDate"));
            estate.setPostingDate(postingDate.getTime());
        }

        if (jsonEstate.has("pricePerSquareMeter") && !jsonEstate.isNull("pricePerSquareMeter")) {
            estate.setPricePerSquareMeter(jsonEstate.optString("pricePerSquareMeter"));
        }

        estate.setPrimaryImageName(jsonEstate.optString("primaryImageName"));

        if (jsonEstate.has("freeOfCommission") && !jsonEstate.isNull("freeOfCommission")) {
            // optBoolean also accepts the strings "true" and "false"; any other value falls back
            // to false.
            estate.setFreeOfCommission(jsonEstate.optBoolean("freeOfCommission", false));
        } else {
            estate.setFreeOfCommission(false);
        }

        if (jsonEstate.has("hostAllowLinkListingDetailPage") && !jsonEstate.isNull("hostAllowLinkListingDetailPage")) {
            estate.setHostAllowLinkListingDetailPage(jsonEstate.optBoolean("hostAllowLinkListingDetailPage", false));
        } else {
            estate.setHostAllowLinkListingDetailPage(false);
        }

        if (jsonEstate.has("region") && !jsonEstate.isNull("region")) {
            // The "region" value goes into the street field, which matches buildEntity reading the
            // "region" column at index 6 into setStreet.
            estate.setStreet(jsonEstate.optString("region"));
        }

        if (jsonEstate.has("size") && !jsonEstate.isNull("size")) {
            estate.setSize(jsonEstate.optString("size"));
        }

        if (jsonEstate.has("subTitle") && !jsonEstate.isNull("subTitle")) {
            estate.setSubtitle(jsonEstate.optString("subTitle"));
        }

        if (jsonEstate.has("targetUrl") && !jsonEstate.isNull("targetUrl")) {
            estate.setTargetUrl(jsonEstate.optString("targetUrl"));
        }

        if (jsonEstate.has("title") && !jsonEstate.isNull("title")) {
            estate.setTitle(jsonEstate.optString("title"));
        }

        // When both keys are present, "uidPk" from the realEstate object overwrites the uid taken
        // earlier from "userGuid".
        if (jsonEstate.has("uidPk") && !jsonEstate.isNull("uidPk")) {
            estate.setUid(jsonEstate.optString("uidPk"));
        }
        if (jsonEstate.has("zip") && !jsonEstate.isNull("zip")) {
            estate.setZip(jsonEstate.optString("zip"));
        }
        return estate;
    }

    /**
     * Builds the row for insert or update. _id is left out so inserts get a new row id; dates are
     * written as epoch milliseconds, the marking date as ISO text, and flags as 1 or 0.
     */
    @Override
    public ContentValues toContentValues(EstateDraft estate) {
        ContentValues values = new ContentValues();

        values.put("title", estate.getTitle());
        values.put("zip", estate.getZip());
        values.put("size", estate.getSize());
        values.put("num_rooms", estate.getNumRooms());
        values.put("amount", estate.getAmount());
        values.put("region", estate.getStreet());
        // posting_date is filled from the creation time, and marking_date below from the parsed
        // creation date.
        values.put("posting_date", estate.getCreationTime());
        values.put("subtitle", estate.getSubtitle());
        values.put("uid", estate.getUid());
        // Enums are stored by their integer values, so the entity must have an estate type and a
        // legal form set; parseJson always sets both.
        values.put("estate_type", estate.getEstateType().getValue());
        values.put("currency", estate.getCurrency());
        values.put("raw_description", estate.getRawDescription());
        values.put("markup_description", estate.getMarkupDescription());
        values.put("hostname", estate.getHostname());
        values.put("legal_form", estate.getLegalForm().getValue());
        values.put("insert_time", estate.getInsertTime());
        values.put("marking_date", DateUtils.formatIsoDate(estate.getParsedCreationDate()));
        values.put("primary_image_name", estate.getPrimaryImageName());
        values.put("freeofcommission", estate.isFreeOfCommission() ? 1 : 0);
        values.put("target_url_string", estate.getTargetUrl());
        values.put("host_id", estate.getHostId());
        values.put("price_per_square_meter", estate.getPricePerSquareMeter());
        values.put("number_of_images", estate.getNumberOfImages());
        values.put("notice", estate.getNotice());
        // is_new, on_server_available and the sync fields are written as given. For sync-flagged
        // inserts and updates, SyncContentProvider then overwrites transactional_state and
        // rest_method.
        values.put("is_new", estate.isNew() ? 1 : 0);
        values.put("on_server_available", estate.isOnServerAvailable() ? 1 : 0);
        values.put("transactional_state", estate.getTransactionalState());
        values.put("http_status", estate.getHttpStatus());
        values.put("rest_method", estate.getRestMethod());

        return values;
    }

    /**
     * Builds the object sent to the server for a watchlist entry: the modification date, the
     * notice only when it is non-empty, and the uid under "realEstateUid". Each put catches and
     * ignores its JSONException, so a field that fails is simply absent from the result.
     */
    public JSONObject toJson(EstateDraft estate) {
        JSONObject json = new JSONObject();

        Date lastModifiedDate = estate.getLastModifiedDate();
        try {
            if (lastModifiedDate != null) {
                json.putOpt("lastModifiedDate", DateUtils.formatIsoDate(estate.getLastModifiedDate()));
            } else {
                // With no stored modification date, the current time is sent instead.
                json.putOpt("lastModifiedDate", DateUtils.formatIsoDate(new Date()));
            }
         } catch (JSONException e) { }

        if (StringUtil.isNotEmpty(estate.getNotice())) {
            try { json.putOpt("notice", estate.getNotice()); } catch (JSONException e) { }
        }

        // putOpt skips null values, so a null uid leaves the key out.
        try { json.putOpt("realEstateUid", estate.getUid()); } catch (JSONException e) { }

        return json;
    }
}
