/*
 * Converts SearchProfile objects between a ContentValues map read by column name, a cursor row
 * read by position in the projection, and a JSON object whose criteria sit under
 * detailSearchCriteria. Region and estate type lists are stored as comma-separated integer strings
 * and decoded by the shared parse helpers. Tags are stored as semicolon-separated segments of the
 * form type:key,key, and each key is resolved to a Tag entity through one ContentRepository query.
 * Writing to ContentValues is left to the entity's own getContentValues, and both URIs come from
 * BaseTables.searchProfileTable.
 */
package app.db.search;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.ui.DateUtils;
import app.ui.StringUtil;

import at.elsatro.model.EstateType;
import at.elsatro.model.LegalForm;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.SortDirection;
import at.elsatro.model.SortOrder;
import at.elsatro.model.Tag;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.persistence.EntityMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchProfileTable extends EntityMapper<SearchProfile> {

    /**
     * Column order is a contract, because buildEntity reads cursor values by their index in this
     * array: index 0 is legal_form, 14 is sub_countries and 30 is number_of_new_entries.
     * Inserting, removing or reordering a name here shifts every later index, and buildEntity must
     * be changed to match.
     */
    public static String[] projection = {
            "legal_form",
            "keywords",
            "municipalities",
            "districts",
            "sort_direction",
            "sort_order",
            "amount_to",
            "amount_from",
            "freeofcommission",
            "from_date",
            "num_rooms_to",
            "num_rooms_from",
            "size_to",
            "size_from",
            "sub_countries",
            "estate_types",
            "with_images_only",
            "name",
            "_id",
            "last_open_date",
            "has_new_entries",
            "last_new_data_check",
            "rest_method",
            "transactional_state",
            "http_status",
            "guid",
            "is_implicit",
            "creation_date",
            "last_modified_date",
            "tags",
            "number_of_new_entries"
    };

    /**
     * Decodes the stored tag string, which is a list of segments separated by ";". Each segment is
     * an estate type number, a colon and comma-separated tag keys. For "3:garden, balcony;5:pool"
     * the profile gets the tags keyed garden and balcony under EstateType.fromInt(3), and pool
     * under EstateType.fromInt(5). Each key costs one repository query, and keys with no stored
     * Tag are silently dropped.
     */
    private void parseTags(String raw_tags, SearchProfile profile) {
        ContentRepository repo = new ContentRepository();
        String[] tags_by_estatetype = StringUtil.split(raw_tags, ";");
        for (String tag_for_etype : tags_by_estatetype) {
            // A segment without a colon carries no estate type, so it is skipped rather than
            // failing.
            if(tag_for_etype.indexOf(":") == -1) {
                continue;
            }
            // split estate type by ":"
            String estate_type_id = tag_for_etype.split(":")[0];
            String tags = tag_for_etype.split(":")[1];
            // Integer.valueOf throws NumberFormatException if the part before the colon is not a
            // whole number, which stops the whole decode.
            EstateType type = EstateType.fromInt(Integer.valueOf(estate_type_id));
            // split tags by comma
            Iterator<String> tag_iterator = StringUtil.splitByComma(tags).iterator();
            while (tag_iterator.hasNext()) {
                // Keys are trimmed, so "garden, balcony" matches the stored key balcony without
                // its leading space.
                String tag_key = tag_iterator.next().trim();
                Tag tag = (Tag) repo.queryFirst(Tag.class, "key", tag_key);
                if (tag != null) {
                    profile.addTagsForEstateType(type, tag);
                }
            }
        }
    }

    @Override
    public Uri getContentUri() {
        return BaseTables.searchProfileTable.getSyncUri();
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public Uri getTableUri() {
        return BaseTables.searchProfileTable.getLocalUri();
    }

    /**
     * Rebuilds a profile from a ContentValues map by column name, unlike the positional reads in
     * buildEntity. It sets no _id, content URI, guid, implicit flag, new-entry fields or
     * sync-state fields, so a profile built here carries only the search criteria, dates and tags.
     */
    public SearchProfile fromContentValues(ContentValues values) {
        SearchProfile profile = new SearchProfile();
        profile.setName(values.getAsString("name"));
        profile.setLastOpenDate(DateUtils.fromMillis(values.getAsLong("last_open_date")));
        profile.setLegalForm(LegalForm.fromInt(values.getAsInteger("legal_form")));
        profile.setKeywords(values.getAsString("keywords"));
        profile.setSortDirection(SortDirection.fromInt(values.getAsInteger("sort_direction")));
        profile.setSortOrder(SortOrder.fromInt(values.getAsInteger("sort_order")));
        profile.setAmountTo((values.getAsInteger("amount_to")));
        profile.setAmountFrom((values.getAsInteger("amount_from")));
        // The freeofcommission value must be present, because comparing the returned Integer with
        // 1 unboxes it and a missing key throws NullPointerException. Any stored value other than
        // 1 reads as false.
        profile.setFreeOfCommission(values.getAsInteger("freeofcommission") == 1);
        profile.setFromDate(DateUtils.fromMillis(values.getAsLong("from_date")));
        profile.setNumRoomsTo(values.getAsInteger("num_rooms_to"));
        profile.setNumRoomsFrom(values.getAsInteger("num_rooms_from"));
        profile.setSizeTo(values.getAsInteger("size_to"));
        profile.setSizeFrom(values.getAsInteger("size_from"));
        String municipalities = values.getAsString("municipalities");
        parseMunicipalities(profile, municipalities);
        String districts = values.getAsString("districts");
        parseDistricts(profile, districts);
        String sub_countries = values.getAsString("sub_countries");
        parseSubCountries(profile, sub_countries);
        String estate_types = values.getAsString("estate_types");
        // Estate types are stored as comma-separated numbers. For example, "1, 4" is trimmed per
        // entry and adds EstateType.fromInt(1) and EstateType.fromInt(4) to the profile's existing
        // set.
        if (StringUtil.isNotEmpty(estate_types)) {

            List<String> types = StringUtil.splitByComma(estate_types);
            for (String one : types) {
                EstateType t = EstateType.fromInt(Integer.valueOf(one.trim()));
                profile.getEstateTypes().add(t);
            }

        }

        profile.setCreationDate(DateUtils.fromMillis(values.getAsLong("creation_date")));
        profile.setLastModifiedDate(DateUtils.fromMillis(values.getAsLong("last_modified_date")));

        String raw_tags = values.getAsString("tags");
        // An empty tag string skips parseTags and its repository setup entirely.
        if (StringUtil.isNotEmpty(raw_tags)) {
            parseTags(raw_tags, profile);
        }
        return profile;
    }

    @Override
    public SearchProfile buildEntity(Cursor cursor, Uri item_uri) {
        SearchProfile profile = new SearchProfile();
        profile.setLegalForm(LegalForm.fromInt(cursor.getInt(0)));
        String keywords = cursor.getString(1);
        // Keywords are set only when non-empty, so an empty column leaves the profile's default in
        // place instead of an empty string.
        if (StringUtil.isNotEmpty(keywords)) {
            profile.setKeywords(keywords);
        }
        String municipalities = cursor.getString(2);
        parseMunicipalities(profile, municipalities);
        String districts = cursor.getString(3);
        parseDistricts(profile, districts);
        // sub_countries sits at index 14, after the range columns, so it is read outside the
        // sequence from 0 to 3.
        String sub_countries = cursor.getString(14);
        parseSubCountries(profile, sub_countries);
        profile.setSortDirection(SortDirection.fromInt(cursor.getInt(4)));
        profile.setSortOrder(SortOrder.fromInt(cursor.getInt(5)));
        float amountTo = cursor.getFloat(6);
        // Only a positive bound is set; 0 or a negative value leaves amountTo at the profile's
        // default. The float is widened to double before BigDecimal wraps it, so 1500.5 becomes
        // exactly 1500.5.
        if (amountTo > 0f) {
            profile.setAmountTo(new BigDecimal(amountTo));
        }
        float amountFrom = cursor.getFloat(7);
        if (amountFrom > 0f) {
            profile.setAmountFrom(new BigDecimal(amountFrom));
        }
        profile.setFreeOfCommission(cursor.getInt(8) == 1);
        // from_date has three outcomes: SQL NULL sets the date to null explicitly, 0 leaves it
        // untouched, and any other value goes through DateUtils.fromMillis.
        if (!cursor.isNull(9)) {
            long fromDateTimestamp = cursor.getLong(9);
            if (fromDateTimestamp != 0) {
                Date from_date = DateUtils.fromMillis(fromDateTimestamp);
                profile.setFromDate(from_date);
            }
        } else {
            profile.setFromDate(null);
        }

        // Room and size bounds follow the same positive-only rule as the amounts.
        float numberRoomsTo = cursor.getFloat(10);
        if (numberRoomsTo > 0f) {
            profile.setNumRoomsTo(new BigDecimal(numberRoomsTo));
        }
        float numberRoomsFrom = cursor.getFloat(11);
        if (numberRoomsFrom > 0f) {
            profile.setNumRoomsFrom(new BigDecimal(numberRoomsFrom));
        }
        float sizeTo = cursor.getFloat(12);
        if (sizeTo > 0f) {
            profile.setSizeTo(new BigDecimal(sizeTo));
        }
        float sizeFrom = cursor.getFloat(13);
        if (sizeFrom > 0f) {
            profile.setSizeFrom(new BigDecimal(sizeFrom));
        }
        String estate_types = cursor.getString(15);
        if (StringUtil.isNotEmpty(estate_types)) {
            List<String> types = StringUtil.splitByComma(estate_types);
            for (String one : types) {
                EstateType t = EstateType.fromInt(Integer.valueOf(one.trim()));
                profile.getEstateTypes().add(t);
            }

        }
        // Index 16, with_images_only, is not read here; name is at index 17.
        profile.setName(cursor.getString(17));

        // _id must be set before the next line, which appends get_id() to the sync URI. For
        // example, id 42 gives the sync URI followed by /42.
        profile.set_id(cursor.getInt(18));
        profile.setContentUri(ContentUris.withAppendedId(BaseTables.searchProfileTable.getSyncUri(), profile.get_id()).toString());
        profile.setLastOpenDate(DateUtils.fromMillis(cursor.getLong(19)));
        profile.setHasNewEntries(cursor.getInt(20) == 1);
        // last_new_data_check is read as text and parsed with Long.valueOf, which throws
        // NumberFormatException on non-numeric text. A NULL column becomes -1.
        if(!cursor.isNull(21)) {
            String last_new_date_check_string = cursor.getString(21);
            profile.setLastNewDataCheck(Long.valueOf(last_new_date_check_string));
        } else {
            profile.setLastNewDataCheck(-1L);
        }
        profile.setRestMethod(cursor.getInt(22));
        profile.setTransactionalState(cursor.getInt(23));
        profile.setHttpStatus(cursor.getInt(24));
        profile.setGuid(cursor.getString(25));
        profile.setImplicit(cursor.getInt(26) == 1);
        profile.setCreationDate(DateUtils.fromMillis(cursor.getLong(27)));
        profile.setLastModifiedDate(DateUtils.fromMillis(cursor.getLong(28)));

        // parseTags takes the estate type from each tag segment itself, not from the estate_types
        // column read above.
        String raw_tags = cursor.getString(29);
        if (StringUtil.isNotEmpty(raw_tags)) {
            parseTags(raw_tags, profile);
        }

        int number_of_new_entries = cursor.getInt(30);
        profile.setNumberOfNewEntries(number_of_new_entries);

        return profile;
    }

    @Override
    public ContentValues toContentValues(SearchProfile entity) {
        return entity.getContentValues();
    }

    /**
     * Builds a profile from a JSON object holding name, guid, optional ISO dates and a
     * detailSearchCriteria object. That nested object must be present: optJSONObject returns null
     * for a missing key, and the first has call on it then throws NullPointerException. Criteria
     * left out of the JSON either get fixed defaults or stay unset, as noted per field.
     */
    public SearchProfile fromJson(JSONObject entityAsJson) {
        SearchProfile profile = new SearchProfile();
        // optString yields an empty string when the key is missing.
        profile.setName(entityAsJson.optString("name"));
        profile.setGuid(entityAsJson.optString("guid"));
        // Dates are parsed only when their key exists, so an absent creationDate leaves the
        // profile's creation date unset.
        if(entityAsJson.has("creationDate")) {
            String creation_date = entityAsJson.optString("creationDate");
            profile.setCreationDate(DateUtils.parseIsoDate(creation_date));
        }

        if(entityAsJson.has("lastModifiedDate")) {
            String last_modified_date = entityAsJson.optString("lastModifiedDate");
            profile.setLastModifiedDate(DateUtils.parseIsoDate(last_modified_date));
        }

        // No implicit flag is read from the JSON, so every profile built here is marked not
        // implicit.
        profile.setImplicit(false);
        JSONObject search_criteria = entityAsJson.optJSONObject("detailSearchCriteria");
        if (search_criteria.has("estateTypesAndTags") && !search_criteria.isNull("estateTypesAndTags")) {
            JSONArray estate_types_and_tags = search_criteria.optJSONArray("estateTypesAndTags");
            // The estate type set is replaced rather than merged, and it stays empty if the array
            // is empty. A missing or null estateTypesAndTags key leaves the set as the new profile
            // has it.
            profile.setEstateTypes(new HashSet<EstateType>());
            ContentRepository contentRepository = new ContentRepository();
            for (int i = 0; i < estate_types_and_tags.length(); ++i) {
                JSONObject estate_type_with_tag = estate_types_and_tags.optJSONObject(i);
                // optInt gives 0 when estateType is missing, so such an entry registers
                // EstateType.fromInt(0).
                int estate_type = estate_type_with_tag.optInt("estateType");
                profile.getEstateTypes().add(EstateType.fromInt(estate_type));
                JSONArray tag_keys = estate_type_with_tag.optJSONArray("tags");
                // @Note: first make sure that we set at least an empty set in case no tags are selected
                profile.setTagsForEstateType(EstateType.fromInt(estate_type), new HashSet<Tag>());
                if (tag_keys != null) { // only set if there are any tag keys!
                    for (int j = 0; j < tag_keys.length(); ++j) {
                        String tag_key = tag_keys.optString(j);
                        // One repository query per tag key; as in parseTags, keys with no local
                        // tag are dropped.
                        Tag tag = (Tag) contentRepository.queryFirst(Tag.class, "key", tag_key);
                        if (tag != null) {
                            profile.addTagsForEstateType(EstateType.fromInt(estate_type), tag);
                        }
                    }
                }
            }
        }
        if (search_criteria.has("fromDate") && !search_criteria.isNull("fromDate")) {
            String date_string = search_criteria.optString("fromDate");
            profile.setFromDate(DateUtils.parseIsoDate(date_string));
        }
        // Range fields are set only when present and non-null; otherwise they keep the new
        // profile's defaults. optInt truncates a fractional JSON number, so 2.5 becomes 2.
        if (search_criteria.has("amountFrom") && !search_criteria.isNull("amountFrom")) {
            profile.setAmountFrom(search_criteria.optInt("amountFrom"));
        }
        if (search_criteria.has("amountTo") && !search_criteria.isNull("amountTo")) {
            profile.setAmountTo(search_criteria.optInt("amountTo"));
        }
        if (search_criteria.has("sizeFrom") && !search_criteria.isNull("sizeFrom")) {
            profile.setSizeFrom(search_criteria.optInt("sizeFrom"));
        }
        if (search_criteria.has("sizeTo") && !search_criteria.isNull("sizeTo")) {
            profile.setSizeTo(search_criteria.optInt("sizeTo"));
        }
        if (search_criteria.has("numRoomsFrom") && !search_criteria.isNull("numRoomsFrom")) {
            profile.setNumRoomsFrom(search_criteria.optInt("numRoomsFrom"));
        }
        if (search_criteria.has("numRoomsTo") && !search_criteria.isNull("numRoomsTo")) {
            profile.setNumRoomsTo(search_criteria.optInt("numRoomsTo"));
        }
        // A missing legal form becomes LegalForm.None. toJson writes that value back out, because
        // it only omits LegalForm.Unknown.
        if (search_criteria.has("legalForm") && !search_criteria.isNull("legalForm")) {
            profile.setLegalForm(LegalForm.fromInt(search_criteria.optInt("legalForm")));
        } else {
            profile.setLegalForm(LegalForm.None);
        }
        // An absent value, null and false all give false. This matches toJson, which writes
        // freeOfCommission only when it is true.
        if (search_criteria.has("freeOfCommission") && !search_criteria.isNull("freeOfCommission")) {
            profile.setFreeOfCommission(search_criteria.optBoolean("freeOfCommission", false));
        } else {
            profile.setFreeOfCommission(false);
        }
        // Missing sort settings default to PostingDate and Descending.
        if (search_criteria.has("sortOrder") && !search_criteria.isNull("sortOrder")) {
            profile.setSortOrder(SortOrder.fromInt(search_criteria.optInt("sortOrder")));
        } else {
            profile.setSortOrder(SortOrder.PostingDate);
        }
        if (search_criteria.has("sortDirection") && !search_criteria.isNull("sortDirection")) {
            profile.setSortDirection(SortDirection.fromInt(search_criteria.optInt("sortDirection")));
        } else {
            profile.setSortDirection(SortDirection.Descending);
        }
        if (search_criteria.has("keywords") && !search_criteria.isNull("keywords")) {
            profile.setKeywords(search_criteria.optString("keywords"));
        }
        // Each region list is replaced by a fresh list before filling, so absent keys yield empty
        // lists. Non-numeric array elements become 0 through optInt.
        profile.setSubCountries(new ArrayList<Integer>());
        if (search_criteria.has("subCountryUids") && !search_criteria.isNull("subCountryUids")) {
            JSONArray sub_country_uids = search_criteria.optJSONArray("subCountryUids");
            for (int i = 0; i < sub_country_uids.length(); ++i) {
                profile.getSubCountries().add(sub_country_uids.optInt(i));
            }
        }
        profile.setDistricts(new ArrayList<Integer>());
        if (search_criteria.has("districtUids") && !search_criteria.isNull("districtUids")) {
            JSONArray district_uids = search_criteria.optJSONArray("districtUids");
            for (int i = 0; i < district_uids.length(); ++i) {
                profile.getDistricts().add(district_uids.optInt(i));
            }
        }
        profile.setMunicipalities(new ArrayList<Integer>());
        if (search_criteria.has("municipalityUids") && !search_criteria.isNull("municipalityUids")) {
            JSONArray municipality_uids = search_criteria.optJSONArray("municipalityUids");
            for (int i = 0; i < municipality_uids.length(); ++i) {
                profile.getMunicipalities().add(municipality_uids.optInt(i));
            }
        }
        return profile;
    }

    /**
     * Serializes a profile into the JSON form that fromJson reads. Null dates are replaced by the
     * current time, so every output carries all three date fields. Any exception while building,
     * including a JSONException from put, makes the method return null, so callers must check for
     * null.
     */
    public JSONObject toJson(SearchProfile profile) {
        try {
            JSONObject object = new JSONObject();
            if(profile.getLastModifiedDate() != null) {
                object.put("lastModifiedDate", DateUtils.formatIsoDate(profile.getLastModifiedDate()));
            } else {
                object.put("lastModifiedDate", DateUtils.formatIsoDate(new Date()));
            }
            if(profile.getLastOpenDate() != null) {
                object.put("lastAccessedDate", DateUtils.formatIsoDate(profile.getLastOpenDate()));
            } else {
                object.put("lastAccessedDate", DateUtils.formatIsoDate(new Date()));
            }
            if(profile.getCreationDate() != null) {
                object.put("creationDate", DateUtils.formatIsoDate(profile.getCreationDate()));
            } else {
                object.put("creationDate", DateUtils.formatIsoDate(new Date()));
            }
            if(!StringUtil.isEmpty(profile.getGuid())) {
                object.put("guid", profile.getGuid());
            } else {
                // org.json's put with a null value removes the key, so a profile without a guid
                // produces JSON with no guid field at all.
                object.put("guid", null);
            }
            object.put("name", profile.getName());

            JSONObject search_criteria = new JSONObject();
            // add all estatetypes with tags.
            if (profile.getEstateTypes().size() > 0) {
                JSONArray estate_types_with_tags = new JSONArray();
                for (EstateType estateType : profile.getEstateTypes()) {
                    JSONObject estate_type_with_tags = new JSONObject();
                    estate_type_with_tags.put("estateType", estateType.getValue());
                    JSONArray tag_keys = new JSONArray();
                    for (Tag tag : profile.getTagsForEstateType(estateType)) {
                        tag_keys.put(tag.getKey());
                    }
                    estate_type_with_tags.put("tags", tag_keys);
                    estate_types_with_tags.put(estate_type_with_tags);
                }
                search_criteria.putOpt("estateTypesAndTags", estate_types_with_tags);
            }
            if (profile.getFromDate() != null) {
                search_criteria.putOpt("fromDate", DateUtils.formatIsoDate(profile.getFromDate()));
            }
            // putOpt does nothing for a null value, so unset range bounds are left out of the
            // JSON, and fromJson then keeps its own defaults.
            search_criteria.putOpt("amountFrom", profile.getAmountFrom());
            search_criteria.putOpt("amountTo", profile.getAmountTo());
            search_criteria.putOpt("sizeFrom", profile.getSizeFrom());
            search_criteria.putOpt("sizeTo", profile.getSizeTo());
            search_criteria.putOpt("numRoomsFrom", profile.getNumRoomsFrom());
            search_criteria.putOpt("numRoomsTo", profile.getNumRoomsTo());

            if (profile.getLegalForm() != LegalForm.Unknown) {
                search_criteria.putOpt("legalForm", profile.getLegalForm().getValue());
            }
            if (profile.isFreeOfCommission()) {
                search_criteria.putOpt("freeOfCommission", profile.isFreeOfCommission());
            }
            // Sort order and direction are always written. A null sort order or direction throws
            // here, which makes toJson return null.
            search_criteria.putOpt("sortOrder", profile.getSortOrder().getValue());
            search_criteria.putOpt("sortDirection", profile.getSortDirection().getValue());
            // Region lists are written only when non-empty. An empty list and an absent key both
            // read back as an empty list in fromJson.
            if (0 != profile.getDistricts().size()) {
                search_criteria.putOpt("districtUids", new JSONArray(profile.getDistricts()));
            }
            if (0 != profile.getMunicipalities().size()) {
                search_criteria.putOpt("municipalityUids", new JSONArray(profile.getMunicipalities()));
            }
            if (0 != profile.getSubCountries().size()) {
                search_criteria.putOpt("subCountryUids", new JSONArray(profile.getSubCountries()));
            }
            if (StringUtil.isNotEmpty(profile.getKeywords())) {
                search_criteria.putOpt("keywords", profile.getKeywords());
            }
            object.putOpt("detailSearchCriteria", search_criteria);
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the district list with the ids in a comma-separated string; for example, "12, 7"
     * gives [12, 7]. Clearing first makes repeated calls replace rather than append, and an empty
     * string leaves the list empty. A non-numeric entry throws NumberFormatException after the
     * earlier ids have already been added.
     */
    public void parseDistricts(SearchProfile profile, String districts) {
        profile.getDistricts().clear();
        if (StringUtil.isNotEmpty(districts)) {
            List<String> ids = StringUtil.splitByComma(districts);
            for (String one : ids) {
                profile.getDistricts().add(Integer.valueOf(one.trim()));
            }
        }
    }

    /**
     * Same decoding as parseDistricts, applied to municipality ids.
     */
    public void parseMunicipalities(SearchProfile profile, String municipalities) {
        profile.getMunicipalities().clear();
        if (StringUtil.isNotEmpty(municipalities)) {
            List<String> ids = StringUtil.splitByComma(municipalities);
            for (String one : ids) {
                profile.getMunicipalities().add(Integer.valueOf(one.trim()));
            }
        }
    }

    /**
     * Same decoding again, for sub-country ids; buildEntity reads this column from index 14.
     */
    public void parseSubCountries(SearchProfile profile, String subcountries) {
        profile.getSubCountries().clear();
        if (StringUtil.isNotEmpty(subcountries)) {
            List<String> ids = StringUtil.splitByComma(subcountries);
            for (String one : ids) {
                profile.getSubCountries().add(Integer.valueOf(one.trim()));
            }
        }
    }
}
