/*
 * Base for table contracts: a subclass names a path and a table, and the uris and MIME type are
 * derived from the path. Content uris need BaseContentProvider.baseUri to be set; the MIME type
 * uses this class's own static authority.
 */
package app.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class ContentContract implements BaseColumns {
    public static String authority;

    public android.net.Uri getContentUri() {
        return BaseContentProvider.baseUri.buildUpon().appendPath(getPath()).build();
    }

    public abstract String getTableName();

    public abstract String getPath();

    public String getMimeType() {
        return "vnd.android.cursor.dir/vnd." + authority + "." + getPath();
    }

    public android.net.Uri getSyncUri() {
        // For example, path "watchlists" gives baseUri/watchlists?syncableOperation=true;
        // getLocalUri gives the same uri with false.
        return getContentUri().buildUpon().appendQueryParameter("syncableOperation", "true").build();
    }

    public android.net.Uri getLocalUri() {
        return getContentUri().buildUpon().appendQueryParameter("syncableOperation", "false").build();
    }

    /**
     * The local uri, as the mappers' getTableUri gives it.
     */
    public android.net.Uri getTableUri() {
        return getLocalUri();
    }

}
