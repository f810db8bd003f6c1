/*
 * Converts Estate search results between cursor rows and ContentValues for the search-result
 * table, whose URIs come from SearchResultsContract.descriptor. buildEntity reads each value by
 * its index in the projection array, while toContentValues writes by column name, so the two paths
 * meet only through the column names. Booleans are stored as 1 and 0, enums as their numeric
 * values, and tags as one joined string.
 */
package app.db.search;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import app.ui.DateUtils;
import app.ui.StringUtil;

import at.elsatro.model.Estate;
import at.elsatro.model.EstateType;
import at.elsatro.model.LegalForm;
import at.elsatro.persistence.EntityMapper;

/**
 * Maps Estate objects to search result rows. Column names do not match the fields they hold, e.g.
 * "region" stores getStreet and "posting_date" stores getCreationDate. buildEntity and toContentValues must keep
 * the same pairing.
 */
public class SearchResultTable extends EntityMapper<Estate> {


    /**
     * buildEntity reads by position in this array: index 0 is _id, 14 is insert_time, 33 is tags
     * and 35 is hostallowlinklistingdetailpage. Reordering or inserting names shifts those
     * indices, and buildEntity must be changed to match.
     */
    public static final String[] projection = {
                                       "_id",
                                       "title",
                                       "zip",
                                       "size",
                                       "amount",
                                       "num_rooms",
                                       "region",
                                       "posting_date",
                                       "subtitle",
                                       "markup_description",
                                       "uid",
                                       "hostname",
                                       "target_url_string",
                                       "is_new",
                                       "insert_time",
                                       "estate_type",
                                       "currency",
                                       "raw_description",
                                       "legal_form",
                                       "notice",
                                       "primary_image_name",
                                       "freeofcommission",
                                       "host_id",
                                       "price_per_square_meter",
                                       "on_server_available",
                                       "rest_method",
                                       "transactional_state",
                                       "http_status",
                                       "last_modified_date",
                                       "number_of_images",
                                       "formatted_address",
                                       "formatted_size_and_num_rooms",
                                       "formatted_tags",
                                       "tags",
                                       "on_watchlist",
                                       "hostallowlinklistingdetailpage"
    };

    @Override
    public android.net.Uri getContentUri() {
        return SearchResultsContract.descriptor.getSyncUri();
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public android.net.Uri getTableUri() {
        return SearchResultsContract.descriptor.getLocalUri();
    }

    @Override
    public Estate buildEntity(Cursor cursor, android.net.Uri item_uri) {
        Estate estate = new Estate();
        estate.set_id(cursor.getInt(0));
        estate.setTitle(cursor.getString(1));
        estate.setZip(cursor.getString(2));
        estate.setSize(cursor.getString(3));
        estate.setAmount(cursor.getString(4));
        estate.setRooms(cursor.getString(5));
        estate.setStreet(cursor.getString(6));
        long posting_date = cursor.getLong(7);
        estate.setCreationTime(posting_date);
        estate.setSubtitle(cursor.getString(8));
        estate.setMarkupDescription(cursor.getString(9));
        estate.setUid(cursor.getString(10));
        estate.setProvider(cursor.getString(11));
        estate.setTargetUrl(cursor.getString(12));
        estate.setNew(cursor.getInt(13) == 1);
        // Runs after set_id because it appends get_id(); for example, id 42 gives item_uri
        // followed by /42.
        estate.setContentUri(ContentUris.withAppendedId(item_uri, estate.get_id()).toString());

        // A NULL insert_time becomes a posting time of -1.
        if(cursor.isNull(14)) {
            estate.setPostingTime(-1L);
        } else {
            estate.setPostingTime(cursor.getLong(14));
        }

        estate.setEstateType(EstateType.fromInt(cursor.getInt(15)));
        // currency
        estate.setCurrency(cursor.getString(16));
        // raw description
        estate.setLegacyDescription(cursor.getString(17));
        // Index 19, notice, is skipped, and primary_image_name is read from index 20.
        estate.setLegalForm(LegalForm.fromInt(cursor.getInt(18)));
        estate.setPrimaryImageName(cursor.getString(20));
        estate.setFreeOfCommission(cursor.getInt(21) == 1);
        estate.setHostId(cursor.getString(22));
        estate.setPricePerSquareMeter(cursor.getString(23));
        estate.setOnServerAvailable(cursor.getInt(24) == 1);
        estate.setRestMethod(cursor.getInt(25));
        estate.setTransactionalState(cursor.getInt(26));
        estate.setHttpStatus(cursor.getInt(27));
        estate.setLastModifiedTime(cursor.getLong(28));
        estate.setImageCount(cursor.getInt(29));
        estate.setTitleLine(cursor.getString(30));
        estate.setSizeAndRooms(cursor.getString(31));
        estate.setHashTags(cursor.getString(32));
        // tags
        String raw_tags = cursor.getString(33);
        // A NULL tags column leaves the estate's tags untouched. A non-null string is split on
        // commas into the tag list.
        if(raw_tags != null) {
            estate.setTags(StringUtil.splitByComma(raw_tags));
        }
        // on watchlist
        estate.setNoteFlag(cursor.getInt(34) == 1);
        // hostallowlinklistingdetailpage
        estate.setHostAllowLinkListingDetailPage(cursor.getInt(35) == 1);
        return estate;
    }

    @Override
    public ContentValues toContentValues(Estate entity) {
        ContentValues values = new ContentValues();
        values.put("title", entity.getTitle());
        values.put("zip", entity.getZip());
        values.put("size", entity.getSize());
        values.put("num_rooms", entity.getRooms());
        values.put("amount", entity.getAmount());
        values.put("region", entity.getStreet());
        values.put("posting_date", DateUtils.toMillis(entity.getCreationDate()));
        values.put("subtitle", entity.getSubtitle());
        values.put("uid", entity.getUid());
        // The stored number goes back through EstateType.fromInt in buildEntity, so getValue and
        // fromInt must stay inverse for the round trip.
        values.put("estate_type", entity.getEstateType().getValue());
        values.put("currency", entity.getCurrency());
        values.put("raw_description", entity.getLegacyDescription());
        values.put("markup_description", entity.getMarkupDescription());
        values.put("hostname", entity.getProvider());
        values.put("legal_form", entity.getLegalForm().getValue());
        values.put("insert_time", entity.getPostingTime());
        values.put("primary_image_name", entity.getPrimaryImageName());
        // buildEntity treats any stored value other than 1 as false.
        values.put("freeofcommission", entity.isFreeOfCommission() ? 1: 0);
        values.put("target_url_string", entity.getTargetUrl());
        values.put("host_id", entity.getHostId());
        values.put("price_per_square_meter", entity.getPricePerSquareMeter());
        values.put("number_of_images", entity.getImageCount());
        values.put("tags",StringUtil.join(entity.getTags()));
        values.put("is_new", entity.isNew() ? 1 : 0);
        values.put("on_watchlist",entity.hasNote() ? 1 : 0);
        values.put("hostallowlinklistingdetailpage", entity.isHostAllowLinkListingDetailPage()? 1 : 0);
        values.put("on_server_available", entity.isOnServerAvailable() ? 1 : 0);
        values.put("transactional_state", entity.getTransactionalState());
        values.put("http_status", entity.getHttpStatus());
        values.put("rest_method", entity.getRestMethod());
        return values;
    }
}
