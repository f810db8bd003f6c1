/*
 * Queues inserts and deletes as ContentProviderOperations and sends them in one batch on flush,
 * while reads query the ContentResolver directly and skip rows whose deleted column isn't 0.
 * Entities are turned into values and back by the EntityMapper found in the static
 * EntityMapper.mappersByClass map under the entity class, so every class passed in needs a mapper
 * there. The static context is set by init, which must run before any query, observer registration
 * or flush. Except for deleteWhere and queryFirstFrom, useContentUri decides whether each call
 * targets the mapper's content URI or its table URI.
 */
package at.elsatro.persistence;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import app.provider.BaseContentProvider;
import schema.SearchSchema;

import java.util.ArrayList;
import java.util.List;

public class ContentRepository<T>
{    private static Context context;
    /**
     * Filled by deleteWhere, deleteAllOf and insert; nothing reaches the provider until flush,
     * which also empties it.
     */
    private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList();
    /**
     * Holds every observer passed to registerObserver so finalize can unregister them.
     */
    private final ArrayList<ContentObserver> observers = new ArrayList();
    /**
     * Fixed at construction and read by resolveUri on every call.
     */
    private final boolean useContentUri;


    /**
     * Defaults to the mapper's table URI.
     */
    public ContentRepository() {
        this.useContentUri = false;
    }

    public ContentRepository(boolean useContentUri) {
        this.useContentUri = useContentUri;
    }

    private Uri resolveUri(EntityMapper mapper){
        if (this.useContentUri) {
            return mapper.getContentUri();
        } else {
            return mapper.getTableUri();
        }
    }

    public static void init(Context ctx) {
        context = ctx;
        SearchSchema.initialize();
    }

    /**
     * Binds the value as an argument but concatenates the column name into the SQL: col "uid" and
     * value "42" give selection "uid == ?" with args ["42"]. The target is the example entity's
     * own URI, not a mapper URI.
     */
    public void deleteWhere(SyncEntity example, String col, String value) {
        String where = col + " == ?";
        String[] args = {value};
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(example.getContentUri())
                .withSelection(where, args);
        this.pendingOperations.add(builder.build());
    }

    /**
     * No selection is set, so flushing this deletes every row under the resolved URI.
     */
    public void deleteAllOf(Class clazz) {
        EntityMapper mapper = EntityMapper.mappersByClass.get(clazz);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(resolveUri(mapper));
        this.pendingOperations.add(builder.build());
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows. A where of "price >
     * 5" becomes "deleted == ? AND price > 5" with args ["0"], so where can't carry its own ?
     * placeholders. Any failure is rethrown as a RuntimeException, and the cursor is closed in
     * every case.
     */
    public List<T> queryList(Class clazz, String where, String orderBy)
    {
        Cursor cursor = null;

        try
        {
            String updatedWhere = "deleted == ?";
            if (where != null) {
                updatedWhere = "deleted == ? AND " + where;
            }
            String[] args = {"0"};

            EntityMapper mapper = EntityMapper.mappersByClass.get(clazz);
            cursor = context.getContentResolver().query(resolveUri(mapper), mapper.getProjection(), updatedWhere, args, orderBy);
            if ((cursor != null) && (cursor.getCount() >= 1))
            {
                List entities = new ArrayList();

                while (cursor.moveToNext())
                {
                    // Every entity gets the same resolved mapper URI, not a per-row URI.
                    Uri contentUri = resolveUri(mapper);
                    T entity = (T)(SyncEntity)mapper.buildEntity(cursor, contentUri);
                    entities.add(entity);
                }
                return entities;
            }
            return null;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Queries the caller's baseUri, yet the entity is built with the mapper's resolved URI.
     */
    public T queryFirstFrom(Uri baseUri, Class clazz, String name, String value)
    {
        Cursor cursor = null;
        try
        {
            String where = "deleted == ?";
            String[] args = {"0"};
            // Both name and value are needed to filter: name "uid" and value "7" give "deleted ==
            // ? AND uid == ?" with ["0", "7"]. If either is null, only the deleted filter applies
            // and the first row returned is used.
            if ((name != null) && (value != null))
            {
                where = where + " AND " + name + " == ?";
                args = new String[] { "0", value };
            }
            EntityMapper mapper = EntityMapper.mappersByClass.get(clazz);
            cursor = context.getContentResolver().query(baseUri, mapper.getProjection(), where, args, null);
            if ((cursor != null) && (cursor.getCount() >= 1))
            {
                cursor.moveToFirst();
                return (T)mapper.buildEntity(cursor, resolveUri(mapper));
            }
            return null;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same as queryFirstFrom, except that the query also goes to the resolved URI.
     */
    public T queryFirst(Class clazz, String name, String value)
    {
        Cursor cursor = null;
        try
        {
            String where = "deleted == ?";
            String[] args = {"0"};
            if ((name != null) && (value != null))
            {
                where = where + " AND " + name + " == ?";
                args = new String[] { "0", value };
            }
            EntityMapper mapper = EntityMapper.mappersByClass.get(clazz);
            cursor = context.getContentResolver().query(resolveUri(mapper), mapper.getProjection(), where, args, null);
            if ((cursor != null) && (cursor.getCount() >= 1))
            {
                cursor.moveToFirst();
                return (T) mapper.buildEntity(cursor, resolveUri(mapper));
            }
            return null;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Errors while unregistering are swallowed so that super.finalize still runs.
     */
    @Override
    protected void finalize()
            throws Throwable
    {
        try
        {
            for (ContentObserver o : this.observers) {
                context.getContentResolver().unregisterContentObserver(o);
            }

            this.observers.clear();
        }
        catch (Throwable ignored) {}
        super.finalize();
    }

    /**
     * The mapper is picked by the entity's runtime class.
     */
    public void insert(SyncEntity entity)
    {
        EntityMapper mapper = EntityMapper.mappersByClass.get(entity.getClass());
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(resolveUri(mapper));
        ContentValues contentValues = mapper.toContentValues(entity);
        builder.withValues(contentValues);
        this.pendingOperations.add(builder.build());
    }

    public void registerObserver(Class c, ContentObserver cObserver)
    {
        EntityMapper mapper = EntityMapper.mappersByClass.get(c);
        // Passing true for notifyForDescendants means changes to URIs below the resolved one, such
        // as single-row URIs, reach the observer too.
        context.getContentResolver().registerContentObserver(resolveUri(mapper), true, cObserver);
        this.observers.add(cObserver);
    }

    /**
     * Everything queued is sent as one batch to BaseContentProvider.authority. The queue is
     * cleared either way; if applyBatch throws, the failure is thrown on to the caller.
     */
    public void flush()
    {
        try
        {
            // An empty queue skips applyBatch; any batch failure is wrapped in
            // IllegalStateException.
            if (this.pendingOperations.size() > 0)
            {
                context.getContentResolver().applyBatch(BaseContentProvider.authority, this.pendingOperations);
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
        finally
        {
            this.pendingOperations.clear();
        }
    }
}
