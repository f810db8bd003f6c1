/*
 * Describes the image-metadata table for the content-provider layer: its URI path segment and the
 * SQLite table name that DatabaseHelper creates.
 */
package at.elsatro.persistence.provider;

import app.provider.ContentContract;

public class ImageMetaTables {

    public static ImageMetaTable imageMetaTable = new ImageMetaTable();

    public static class ImageMetaTable extends ContentContract {

        @Override
        public String getPath() {
            return "imagemetainfos";
        }

        @Override
        public String getTableName() {
            return "elsatro_image_meta_infos";
        }

    }
}
