/*
 * Queues search requests to SearchService so that queued searches run one at a time, and hands
 * each result to its caller on the main thread. search and restartSearch build an intent that
 * carries the profile, page and a ResultReceiver; pendingIntents keeps these intents with the
 * running one at its head. When a receiver fires, it stops the service, removes the head, starts
 * the next queued intent and then calls the caller's ResultCallback. reportOriginalAdOpened
 * bypasses the queue, and clearEstates deletes the stored search results through the content
 * resolver.
 */
package at.elsatro.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import at.elsatro.ELSATROApplication;
import at.elsatro.model.SearchProfile;
import at.elsatro.service.server.SearchService;
import app.db.search.SearchResultsContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchServiceHelper {

    private static final SearchServiceHelper INSTANCE = new SearchServiceHelper();

    /**
     * The head is the intent whose service is running and later entries wait their turn; an empty
     * list means no search is running.
     */
    private final List<Intent> pendingIntents = new ArrayList<Intent>();

    public static SearchServiceHelper getInstance() {
        return INSTANCE;
    }

    private synchronized void startSearchService(SearchProfile profile, int page, final ResultCallback callback, boolean countOnly, Date from) {

        final Intent searchIntent = new Intent(ELSATROApplication.context, SearchService.class);
        searchIntent.putExtra(SearchService.EXTRA_CRITERIA, profile);
        searchIntent.putExtra(SearchService.EXTRA_PAGE, page);
        // Both search variants send operation 0, while reportOriginalAdOpened sends 2.
        searchIntent.putExtra(SearchService.EXTRA_OPERATION, 0);
        searchIntent.putExtra(SearchService.EXTRA_COUNT_ONLY, countOnly);
        // The timestamp may be null, which is what restartSearch passes.
        searchIntent.putExtra(SearchService.EXTRA_SINCE_TIMESTAMP, from);

        // Binding the handler to the main looper makes onReceiveResult, and with it the caller's
        // callback, run on the main thread.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ELSATROApplication.context.stopService(searchIntent);

                // The size check keeps remove(0) from running on an empty list.
                if (pendingIntents.size() > 0) {
                    // drop the finished head and start the next queued search
                    pendingIntents.remove(0);
                    if (pendingIntents.size() > 0) {
                        Intent pendingIntent = pendingIntents.get(0);
                        ELSATROApplication.context.startService(pendingIntent);
                    }

                }
                // The caller's callback runs only after the next queued search has been started.
                callback.onResult(resultCode, resultData);
            }
        };
        // The receiver is attached after it is built because it refers to searchIntent itself.
        searchIntent.putExtra(SearchService.EXTRA_RESULT_RECEIVER, receiver);

        // Example: the first call finds the list empty, so it adds and starts its intent. A second
        // call while that search runs only appends. When the first search reports, it is removed
        // and the second is started.
        if (pendingIntents.size() == 0) {
            pendingIntents.add(searchIntent);
            ELSATROApplication.context.startService(searchIntent);
        } else {
            pendingIntents.add(searchIntent);
        }
    }

    /**
     * This runs a count-only search limited to entries since the given date.
     */
    public synchronized void search(SearchProfile profile, int page, ResultCallback callback, Date from) {
        startSearchService(profile, page, callback, true, from);
    }

    /**
     * This method will clear the pending searches and restart the specified search profile
     */
    public synchronized void restartSearch(SearchProfile profile, int page, ResultCallback callback) {
        // Queued searches are dropped before this one is added. A running search stays at the
        // head, so this one starts as soon as it reports, or at once when none runs.
        this.pendingIntents.subList(Math.min(1, pendingIntents.size()), pendingIntents.size()).clear();
        // Unlike search, this requests full results (countOnly false) with no since-timestamp.
        startSearchService(profile, page, callback, false, null);
    }

    /**
     * This intent is not queued: it starts at once, even while searches are pending, and its
     * receiver only stops the service.
     */
    public synchronized void reportOriginalAdOpened(String hostId, String targetUrl) {
        final Intent intent = new Intent(ELSATROApplication.context, SearchService.class);
        intent.putExtra(SearchService.EXTRA_OPERATION, 2);
        intent.putExtra(SearchService.EXTRA_HOST_ID, hostId);
        intent.putExtra(SearchService.EXTRA_TARGET_URL, targetUrl);
        // The user id is attached only when both the user guid and the bearer are present.
        if (SessionStore.getInstance().isLoggedIn()) {
            intent.putExtra(SearchService.EXTRA_ELSATRO_USER_ID, SessionStore.getInstance().getUserGuid());
        }

        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                ELSATROApplication.context.stopService(intent);
            }
        };
        intent.putExtra(SearchService.EXTRA_RESULT_RECEIVER, receiver);

        ELSATROApplication.context.startService(intent);
    }

    public void clearEstates() {
        // The null selection deletes every row behind the search-results URI.
        ELSATROApplication.context.getContentResolver().delete(SearchResultsContract.descriptor.getContentUri(), null, null);
    }
}
