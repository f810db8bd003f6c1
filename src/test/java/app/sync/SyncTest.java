/*
 * Runs syncs the way Android does and checks what reaches the server and the local provider.
 * sync() picks up the last sync the app requested through ShadowContentResolver, starts
 * SyncService's adapter as the system user and runs the app until the adapter reports back.
 * login() sets the session that later syncs push with. freshInstallFullSync() wipes local data and
 * reloads it, showing what the server kept. StandInServer.requests() records every request line,
 * and the tests read it to see which endpoints a sync called. Each test starts from
 * freshProcess(), so static state from an earlier test does not leak in.
 */
package app.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import app.db.search.BaseTables;
import app.db.search.Contracts;
import app.provider.BaseContentProvider;
import app.ui.ActivityTracker;
import app.ui.NetworkMonitor;
import at.elsatro.Start;
import at.elsatro.model.Estate;
import at.elsatro.model.LegalForm;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.SortDirection;
import at.elsatro.model.SortOrder;
import at.elsatro.model.Tag;
import at.elsatro.service.ResultCallback;
import at.elsatro.service.SearchServiceHelper;
import at.elsatro.service.SessionStore;
import at.elsatro.sync.SyncService;
import at.elsatro.ui.navigation.NavigationActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.StandInServer;
import standin.UserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Syncs that the app requests run as Android runs them, through SyncService's adapter,
 * against the stand-in server; the network monitor and the activity tracker post on the EventBus.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * One resolver from the Robolectric application, used by the row helpers and by direct inserts
     * and deletes.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final List<Object> events = new ArrayList<Object>();
    /**
     * Set by login(); the tests build the expected request paths from it.
     */
    private String userGuid;

    @Before
    public void startServer() throws Exception {
        // Starts StandInServer and clears process-wide singletons that Robolectric would otherwise
        // carry from one test to the next.
        Start.freshProcess();
    }

    private void login() throws Exception {
        // A new random guid on each login gives each test its own user path on the server, such as
        // ".../user/<guid>/merge".
        userGuid = UUID.randomUUID().toString();
        SessionStore.getInstance().setUserGuid(userGuid);
        // The bearer comes from UserData for the same guid, so the token and the user id belong
        // together.
        SessionStore.getInstance().setBearer(UserData.bearer(userGuid));
    }

    /** Runs the sync that the app asked for last, as Android does: binds SyncService and starts its adapter. */
    public static boolean sync() throws Exception {
        // The same account the app's SyncHelper uses, so the recorded status is the one the app's
        // requests updated.
        Account account = SyncHelper.getAccount(RuntimeEnvironment.getApplication());
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, BaseContentProvider.authority);
        // No status, or no requests counted, means the app asked for nothing since the last run;
        // tests assert on this false result.
        if (status == null || status.syncRequests == 0) {
            return false;
        }
        // Resetting the count means the next sync() returns false unless the app requests again in
        // between.
        status.syncRequests = 0;
        // A one-element array lets the anonymous ISyncContext hand the result back out of its
        // callback.
        final SyncResult[] result = new SyncResult[1];
        // The system's sync manager calls the adapter; the adapter answers no other caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Binding with the SyncAdapter action returns the adapter's binder; asInterface wraps it
        // as the system would.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            // The adapter reports completion here, possibly from another thread, which is why the
            // loop below polls.
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
            }
        }, BaseContentProvider.authority, account, status.syncExtras);
        // The system uid is needed only for the startSync call; later binder calls in the test see
        // the default uid again.
        ShadowBinder.reset();
        // Up to 1000 rounds of Start.idle, each sleeping at least 10 ms, give the adapter time to
        // finish.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Start.idle();
        }
        // databaseError is the flag the adapter sets on SyncResult when local storage failed
        // during the sync.
        assertFalse(result[0].databaseError);
        return true;
    }

    private void search(SearchProfile profile) throws Exception {
        final boolean[] done = new boolean[1];
        // Restarts the search from page 0; the callback arrives through the receiver's handler, so
        // it needs the idle loop below.
        SearchServiceHelper.getInstance().restartSearch(profile, 0, new ResultCallback() {
            public void onResult(int resultCode, Bundle bundle) {
                done[0] = true;
            }
        });
        // At most 500 rounds; the method returns after them even if no result came.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Start.idle();
        }
    }

    /** Flats, houses and land in Graz: listings 1001, 1002 and 1003. */
    private SearchProfile graz() throws Exception {
        SearchProfile profile = new SearchProfile();
        profile.setName("Graz");
        // Municipality 60101, the same id that ContentProviderTest reads back as Graz.
        profile.setMunicipalities(Arrays.asList(60101));
        // LegalForm.None maps to stored number 0 (see GeographicalsTest).
        profile.setLegalForm(LegalForm.None);
        profile.setSortOrder(SortOrder.PostingDate);
        profile.setSortDirection(SortDirection.Descending);
        // The last-open date decides which listings count as new in the tag and count test.
        profile.setLastOpenDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
        return profile;
    }

    private Estate estate(String uid) {
        Estate estate = new Estate();
        estate.setUid(uid);
        return estate;
    }

    /**
     * Builds one string per row by joining the requested columns with single spaces, ordered by
     * _id so insertion order decides list order.
     */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        Cursor c = resolver.query(uri, columns, null, null, "_id");
        while (c.moveToNext()) {
            String row = c.getString(0);
            for (int i = 1; i < columns.length; i++) {
                // Java string concatenation turns a null value into the word null, so a missing
                // column still shows in the row.
                row += " " + c.getString(i);
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    private List<String> watchlist() {
        // The column order here fixes the order of the parts in
        // mergeAfterLoginComesBackOnAFreshInstall's expected row.
        return rows(Contracts.watchlist.getContentUri(), "uid", "notice", "amount", "region", "target_url_string", "insert_time");
    }

    private List<String> profiles() {
        // Each row reads "name guid"; the tests split on the space, which works for single-word
        // names such as "Graz".
        return rows(BaseTables.searchProfileTable.getContentUri(), "name", "guid");
    }

    /** What the server keeps for the user: a full sync of a fresh install (no local data) loads it. */
    private void freshInstallFullSync() throws Exception {
        // After the wipe, any watchlist or profile rows must come from the server's copy.
        SyncHelper.clearLocalData(true);
        SyncHelper.requestFullSync();
        assertTrue(sync());
    }

    private List<String> userRequests(int from) throws Exception {
        List<String> requests = new ArrayList<String>();
        // Only requests made after index `from` count, and only those whose path contains
        // "/user/", meaning user-specific endpoints.
        for (String request : StandInServer.requests().subList(from, StandInServer.requests().size())) {
            if (request.contains("/user/")) {
                requests.add(request);
            }
        }
        return requests;
    }

    @Test
    public void mergeAfterLoginComesBackOnAFreshInstall() throws Exception {
        // Search results, a note and a profile are all created before login, so they exist only on
        // the device at first.
        search(graz());
        estate("1001").addNote("Besichtigung am Montag");
        graz().insert();
        login();
        SyncHelper.requestFullSync();
        assertTrue(sync());
        // The first sync after login sends the device's data to the user's merge endpoint.
        assertTrue(StandInServer.requests().toString().contains("PUT ws.estates.example/user/" + userGuid + "/merge"));

        freshInstallFullSync();
        // The listing's posting time as epoch milliseconds in the default time zone, compared with
        // the insert_time column.
        String posted = "" + new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-02 08:00").getTime();
        assertEquals(Arrays.asList("1001 Besichtigung am Montag € 780 Graz, Jakoministraße 12 "
                + "https://www.search-portal.example/expose/1001 " + posted), watchlist());
        // The merged profile is the only one and keeps its name after the reload.
        assertEquals("Graz", profiles().get(0).split(" ")[0]);
        assertEquals(1, profiles().size());
    }

    @Test
    public void noticeChangeIsPushedAndRemovalDeletedOnTheServer() throws Exception {
        login();
        search(graz());
        estate("1002").addNote("Balkon prüfen");
        assertTrue(sync());
        // The sync in between uploaded the note, so this is a change to an existing server entry.
        estate("1002").updateNotice("Tiefgarage fragen");
        assertTrue(sync());
        freshInstallFullSync();
        // Compares only uid and notice: 4 + 1 + 10 + 1 + 6 = 22 characters.
        assertEquals("1002 Tiefgarage fragen", watchlist().get(0).substring(0, 22));

        // After the sync, the cleared note removes the entry locally, and the reload shows it is
        // gone on the server too.
        estate("1002").clearNote();
        assertTrue(sync());
        assertEquals(0, watchlist().size());
        freshInstallFullSync();
        assertEquals(0, watchlist().size());
    }

    @Test
    public void profileDeletedOnTheDeviceIsDeletedOnTheServer() throws Exception {
        login();
        Uri uri = graz().insert();
        assertTrue(sync());
        String guid = profiles().get(0).split(" ")[1];
        // Deleting through the sync uri, not the plain one, is what turns the removal into a
        // DELETE request on the next sync.
        resolver.delete(ContentUris.withAppendedId(BaseTables.searchProfileTable.getSyncUri(), ContentUris.parseId(uri)), null, null);
        assertTrue(sync());
        // The DELETE path carries the profile's guid read back before the deletion.
        assertTrue(StandInServer.requests().toString().contains("DELETE ws.estates.example/user/" + userGuid + "/searchprofile/" + guid));
        assertEquals(0, profiles().size());
        freshInstallFullSync();
        assertEquals(0, profiles().size());
    }

    @Test
    public void theRegularSyncUploadsPendingChangesWithTheirOperations() throws Exception {
        login();
        search(graz());
        estate("1001").addNote("Besichtigung am Montag");
        graz().insert();
        // The expedited sync uploads pending rows through the crud endpoint with their recorded
        // operations.
        SyncHelper.requestExpeditedSync();
        assertTrue(sync());
        assertTrue(StandInServer.requests().toString().contains("PUT ws.estates.example/user/" + userGuid + "/crud"));

        freshInstallFullSync();
        assertEquals(1, watchlist().size());
        assertEquals("Graz", profiles().get(0).split(" ")[0]);
    }

    @Test
    public void regularSyncFillsTagsAndStoresTheCountOfNewEntries() throws Exception {
        // No login here: the sync still fills tags and updates listings without a user.
        graz().insert();
        search(graz());
        estate("1001").addNote("Besichtigung am Montag");
        // An entry whose listing the server no longer has.
        ContentValues gone = new ContentValues();
        // A watchlist entry flagged as available whose listing the server does not have; the sync
        // must clear the flag.
        gone.put("uid", "1999");
        gone.put("on_server_available", 1);
        // Inserted on the table uri, so it is not stamped as a pending change.
        resolver.insert(Contracts.watchlist.getTableUri(), gone);
        SyncHelper.requestExpeditedSync();
        assertTrue(sync());
        // 1001 is still offered by the server and keeps 1; 1999 drops to 0.
        assertEquals(Arrays.asList("1001 1", "1999 0"), rows(Contracts.watchlist.getContentUri(), "uid", "on_server_available"));
        // Estate type 2 is EstateType.Haus; column 2 of the tag cursor holds the key.
        Cursor tags = Tag.getTagsForEstateType(2);
        List<String> keys = new ArrayList<String>();
        while (tags.moveToNext()) {
            keys.add(tags.getString(2));
        }
        tags.close();
        assertEquals(Arrays.asList("garten", "garage", "keller"), keys);

        // Listings 1001 and 1002 were posted after the profile was last opened.
        for (int i = 0; i < 500 && !rows(BaseTables.searchProfileTable.getContentUri(), "number_of_new_entries").contains("2"); i++) {
            Start.idle();
        }
        // Count 2 and has_new_entries set to 1 for the single Graz profile.
        assertEquals(Arrays.asList("2 1"), rows(BaseTables.searchProfileTable.getContentUri(), "number_of_new_entries", "has_new_entries"));
    }

    @Test
    public void loggedOutASyncPushesNothing() throws Exception {
        // Snapshot of the request log so that only this test's requests are checked.
        int from = StandInServer.requests().size();
        search(graz());
        estate("1001").addNote("Besichtigung am Montag");
        graz().insert();
        SyncHelper.requestSyncChanges();
        SyncHelper.requestFullSync();
        // Logged out, neither requestSyncChanges nor requestFullSync leaves a sync request.
        assertFalse(sync());
        SyncHelper.requestExpeditedSync();
        // The expedited sync does run, but it calls no user endpoint, and the watchlist entry
        // stays local.
        assertTrue(sync());
        assertEquals(new ArrayList<String>(), userRequests(from));
        assertEquals(1, watchlist().size());
    }

    @Subscribe
    public void onNetworkChanged(NetworkMonitor.NetworkChangedEvent event) {
        events.add("network");
    }

    @Subscribe
    public void onStateChanged(ActivityTracker.StateEvent event) {
        // StateEvent.started tells start from stop; both land in the same list as strings.
        events.add(event.started ? "started" : "stopped");
    }

    @Test
    public void networkMonitorAndActivityTrackerPostTheirEvents() throws Exception {
        // Registering turns on the two @Subscribe methods above; the finally block unregisters, so
        // the default bus does not keep this object for later tests.
        EventBus.getDefault().register(this);
        try {
            // setup() runs the activity's create, start and resume steps; the tracker posts as the
            // activity's state changes.
            ActivityController<NavigationActivity> activity = Robolectric.buildActivity(NavigationActivity.class).setup();
            activity.pause();
            activity.resume();
            // Only the last two events are checked: a start followed by a stop.
            assertEquals(Arrays.asList("started", "stopped"), events.subList(events.size() - 2, events.size()));

            // Cleared so the final assertion sees only network events.
            events.clear();
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity");
            // Kept so the original network can be restored after the offline part.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            assertTrue(NetworkMonitor.getInstance().isConnected());
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // The broadcast reaches the monitor only after Start.idle runs the main looper.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Start.idle();
            assertFalse(NetworkMonitor.getInstance().isConnected());
            // Without a network a sync asks the server nothing.
            int from = StandInServer.requests().size();
            SyncHelper.requestExpeditedSync();
            // A sync was requested and finishes, but the request count is unchanged, so nothing
            // was sent while offline.
            assertTrue(sync());
            assertEquals(from, StandInServer.requests().size());

            shadowOf(connectivity).setActiveNetworkInfo(network);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Start.idle();
            assertTrue(NetworkMonitor.getInstance().isConnected());
            // One network event for each of the two connectivity broadcasts.
            assertEquals(Arrays.asList("network", "network"), events);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
