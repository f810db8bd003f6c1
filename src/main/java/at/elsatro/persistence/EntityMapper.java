/*
 * Converts one entity class to and from provider rows and supplies its URIs and projection;
 * ContentRepository finds each mapper in mappersByClass by entity class.
 */
package at.elsatro.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public abstract class EntityMapper<T> {
    public static Map<Class, EntityMapper> mappersByClass = new HashMap<>();

    public abstract ContentValues toContentValues(T t);
    public abstract T buildEntity(Cursor c, Uri uri);
    public abstract Uri getContentUri();
    public abstract String[] getProjection();
    public abstract Uri getTableUri();

    /**
     * Always uses the content URI, whatever a repository's useContentUri says.
     */
    public T readEntity(Cursor c){
        return buildEntity(c, getContentUri());
    }
}
