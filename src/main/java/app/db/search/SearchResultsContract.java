package app.db.search;

/**
 * Defines the table for search results.
 */
public class SearchResultsContract {

    /**
     * Shared descriptor that SearchResultTable uses for its local and sync URIs.
     */
    public static SearchResultsDescriptor descriptor = new SearchResultsDescriptor();

    /**
     * Describes the search results table.
     */
    public static class SearchResultsDescriptor extends ProviderTableDescriptor {

        /**
         * URI path segment; it differs from the table name.
         */
        @Override
        public String getPath() {
            return "searchresults";
        }

        @Override
        public String getTableName() {
            return "elsatro_search_result";
        }

    }
}
