/*
 * Maps Tag entities between cursor rows, ContentValues and a JSON form, using
 * TagsContract.descriptor for the sync and local URIs. buildEntity reads by position in the
 * projection, while toContentValues writes by column name.
 */
package app.db.search;

import android.content.ContentValues;
import android.database.Cursor;

import at.elsatro.model.EstateType;
import at.elsatro.model.Tag;
import at.elsatro.persistence.EntityMapper;

import org.json.JSONObject;

public class TagTable extends EntityMapper<Tag> {

    /**
     * buildEntity reads by position: index 1 is title, 2 is key and 6 is estateType.
     */
    public static final String[] projection = {
            "_id",
            "title",
            "key",
            "rest_method",
            "transactional_state",
            "http_status",
            "estateType"
    };

    @Override
    public android.net.Uri getContentUri() {
        return TagsContract.descriptor.getSyncUri();
    }

    @Override
    public String[] getProjection() {
        return projection;
    }

    @Override
    public android.net.Uri getTableUri() {
        return TagsContract.descriptor.getLocalUri();
    }

    @Override
    public Tag buildEntity(Cursor cursor, android.net.Uri item_uri) {
        Tag tag = new Tag();
        tag.set_id(cursor.getInt(0));
        tag.setKey(cursor.getString(2));
        tag.setTitle(cursor.getString(1));
        tag.setRestMethod(cursor.getInt(3));
        tag.setTransactionalState(cursor.getInt(4));
        tag.setHttpStatus(cursor.getInt(5));
        tag.setEstateType(EstateType.fromInt(cursor.getInt(6)));
        return tag;
    }

    /**
     * Builds a tag from its JSON form.
     */
    public Tag fromJson(JSONObject json) {
        // Only key and title are taken from the JSON, and an absent or null key leaves the
        // matching field unset. The id, sync-state fields and estate type stay at the new Tag's
        // defaults.
        Tag tag = new Tag();
        if (json.has("key") && !json.isNull("key")) {
            tag.setKey(json.optString("key"));
        }
        if (json.has("title")  && !json.isNull("title")) {
            tag.setTitle(json.optString("title"));
        }
        return tag;
    }

    @Override
    public ContentValues toContentValues(Tag entity) {
        // getEstateType must not be null, since getValue is called on it. _id is not written.
        ContentValues values = new ContentValues();
        values.put("title", entity.getTitle());
        values.put("key", entity.getKey());
        values.put("transactional_state", entity.getTransactionalState());
        values.put("http_status", entity.getHttpStatus());
        values.put("rest_method", entity.getRestMethod());
        values.put("estateType", entity.getEstateType().getValue());
        return values;
    }
}
