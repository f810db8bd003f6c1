/*
 * Runs each sync the platform requests for the app. A run needs a network connection and a server
 * answer that this client version is still supported, and a rejected version logs the user out.
 * Two Bundle flags then pick a full sync, a push of pending watchlist and search-profile changes,
 * or a routine refresh. Each branch is followed by tag sync, and the outcome is reported through
 * the SyncResult's databaseError flag.
 */
package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import at.elsatro.R;
import at.elsatro.persistence.provider.ELSATROContentProvider;

import app.ui.LogUtils;
import app.ui.NetworkMonitor;

import at.elsatro.service.SessionStore;
import at.elsatro.service.server.ServerClient;
import at.elsatro.service.server.SyncServerClient;
import at.elsatro.service.server.TagSyncManager;

import java.text.MessageFormat;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Bundle key for the change-push branch; like fullSync below, the canonical class name prefix
     * keeps it apart from other extras keys.
     */
    public static final String syncChanges =SyncAdapter.class.getCanonicalName()+".syncChanges";

    public static final String fullSync =SyncAdapter.class.getCanonicalName()+".fullSync";
    static{
        // Runs once at class load, so the provider URIs exist before any sync uses them.
        ELSATROContentProvider.initUris();
    }


    public SyncAdapter(Context context, boolean autoInitialize) {

        super(context, autoInitialize);
    }

    /**
     * Method called in order to perform a sync
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Offline runs end without contacting the server and are not flagged as errors.
        if (!NetworkMonitor.getInstance().isConnected()){
            syncResult.databaseError=false;
            return;
        }
        // String.valueOf makes MessageFormat insert the version as-is, not as a number with
        // grouping separators.
        String supportsUrl = MessageFormat.format("https://ws.homeapp.example/api/supports/{0}/2", String.valueOf(getContext().getResources().getInteger(R.integer.clientVersion)));
        ServerClient.Response response = SyncServerClient.getInstance().getJsonSync(supportsUrl,null);// check that this client version is still supported
        // Any status of 300 or more ends the run before syncing; a null response lets the sync go
        // ahead.
        if (response!=null && response.statusCode>=300){
            if (SessionStore.getInstance()!=null){
                SessionStore.getInstance().logout();
            }
            return;
        }
        boolean explicitlyAskedForChangeSync=extras.getBoolean(syncChanges,false);
        // The full-sync flag is tested first, so it wins when both flags are set.
        boolean fullSync=extras.getBoolean(SyncAdapter.fullSync, false);
        try {
            if (fullSync){
                LogUtils.logInfo("xxxxxx start full sync");
                SyncManager syncManager=new SyncManager();
                syncManager.sync();
                LogUtils.logInfo("xxxxxx  full sync finished");
            }
            else if (explicitlyAskedForChangeSync){
                LogUtils.logInfo("xxxxxx start sync changes");
                WatchlistSync.getInstance().pushPendingChanges();
                SearchProfileSync.getInstance().pushPendingChanges();
                LogUtils.logInfo("xxxxxx sync changes finished");
            }
            else{
                LogUtils.logInfo("xxxxxx start sync");
                WatchlistSync.getInstance().syncWatchlist();
                SearchProfileSync.getInstance().checkNewEntries();
                if (SessionStore.getInstance().isLoggedIn()){
                    SyncManager syncManager=new SyncManager();
                    syncManager.syncIfNeeded();
                }
                LogUtils.logInfo("xxxxxx sync finished");
            }
            TagSyncManager.getInstance().syncTags();
            syncResult.databaseError = false;
        }
        catch (Exception e) {
            // Exceptions from any branch or from tag sync are logged and reported as a database
            // error.
            LogUtils.logError("xxxxxx sync error: " + e.getMessage(), e);
            syncResult.databaseError = true;
        }
    }
}
