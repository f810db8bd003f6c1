/*
 * Supplies the shared descriptor naming the tag table elsatro_tag and its path tags; TagTable
 * takes its sync and local URIs from it.
 */
package app.db.search;

import app.provider.ContentContract;

/**
 * Contract and table descriptor for 'elsatro_tag' table/ 'tags' path.
 */
public class TagsContract {

    public static TagsDescriptor descriptor = new TagsDescriptor();

    public static class TagsDescriptor extends ContentContract {

        @Override
        public String getPath() {
            return "tags";
        }

        @Override
        public String getTableName() {
            return "elsatro_tag";
        }

    }
}
