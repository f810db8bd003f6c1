package app.db.search;

import app.provider.ContentContract;

/**
 * Contract of the search profile table. The provider compares contracts by identity, so every
 * caller uses this one instance.
 */
public class BaseTables {

    public static SearchProfileContract searchProfileTable = new SearchProfileContract();

    public static class SearchProfileContract extends ContentContract {
        @Override
        public String getPath() {
            return "searchprofiles";
        }

        @Override
        public String getTableName() {
            return "elsatro_search_profile";
        }
    }
}
