/*
 * Runs a ContentResolver query that can be cancelled through an androidx CancellationSignal on any
 * API level. On Jelly Bean and later the wrapper is unwrapped to the platform signal, and a
 * platform cancel exception becomes the androidx one. On older levels the signal can only be
 * checked once, before the query starts.
 */
package app.compat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

public final class ResolverCompat {

    public static Cursor queryWithSignal(ContentResolver contentResolver, Uri uri, String[] projection,
                                         String selection, String[] selectionArgs, String sortOrder,
                                         androidx.core.os.CancellationSignal signal) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // A null wrapper gives a null platform signal, so the query runs without
                // cancellation support.
                CancellationSignal cs = (CancellationSignal) ((signal != null) ? signal.getCancellationSignalObject() : null);
                return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder, cs);
            } catch (Exception e) {
                if (e instanceof OperationCanceledException) {
                    throw new androidx.core.os.OperationCanceledException();
                } else {
                    throw e;
                }
            }
        } else {
            if (signal != null) {
                // On these older levels a cancel that comes after this check cannot stop the
                // running query.
                signal.throwIfCanceled();
            }

            return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }
}
