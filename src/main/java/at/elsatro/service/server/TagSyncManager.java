package at.elsatro.service.server;

import android.content.Context;
import android.content.SharedPreferences;

import at.elsatro.ELSATROApplication;
import at.elsatro.model.EstateType;
import at.elsatro.model.Tag;
import at.elsatro.persistence.ContentRepository;

import app.db.search.TagTable;
import app.ui.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagSyncManager {

    private static final TagSyncManager instance = new TagSyncManager();

    public static TagSyncManager getInstance() {
        return instance;
    }

    /**
     * Deletes every stored Tag before parsing, then inserts per estate type. Any exception is
     * logged and returns false, and a failure after the delete leaves just the entries flushed
     * before it.
     */
    private boolean storeTags(JSONObject json) {

        try {
            ContentRepository repo = new ContentRepository(false);

            // Delete all
            repo.deleteAllOf(Tag.class);

            JSONArray array = json.getJSONArray("entries");

            // iterate all estate types
            for (int x = 0; x < array.length(); x++) {

                JSONObject entry = array.getJSONObject(x);
                int estateType = entry.getInt("estateType");

                JSONArray tagsArray = entry.getJSONArray("tags");

                // iterate tags
                TagTable table = new TagTable();
                for (int y = 0; y < tagsArray.length(); y++) {
                    JSONObject tagJson = tagsArray.getJSONObject(y);
                    Tag tag = table.fromJson(tagJson);
                    tag.setEstateType(EstateType.fromInt(estateType));
                    repo.insert(tag);
                }

                // Flushes once per estate-type entry, after all of its tags are inserted.
                repo.flush();
            }
            return true;
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            return false;
        }

    }

    public void syncTags() {
        final SharedPreferences prefs = ELSATROApplication.context.getSharedPreferences("TagService", Context.MODE_MULTI_PROCESS);
        // A stored 0 means tags were never synced, so the first call always syncs. Otherwise it
        // syncs only once more than 86,400,000 ms (24 h) have passed.
        long lastUpdate = prefs.getLong("lastTagUpdateTimestamp", 0);
        // Sync at most once a day
        if (lastUpdate == 0 || (System.currentTimeMillis() - lastUpdate) > (24 * 60 * 60 * 1000)) {
            LogUtils.logInfo("xxxxxx start tags sync");

            // Read tags
            ServerClient.Response jsonResponse = SyncServerClient.getInstance().getJsonSync("https://ws.service.example/tagsmodel", null);

            if (jsonResponse.error != null || jsonResponse.body == null) {
                LogUtils.logError("tags couldn't be read", jsonResponse.error);
            } else {
                // The new timestamp is committed only when storeTags succeeds, so a failed attempt
                // is tried again on the next sync.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastTagUpdateTimestamp", System.currentTimeMillis());
                if (storeTags((JSONObject) jsonResponse.body)) {
                    editor.commit();
                }
            }

            LogUtils.logInfo("xxxxxx tags sync finished");
        }
    }

}
