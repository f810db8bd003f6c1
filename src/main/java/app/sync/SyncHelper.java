/*
 * Static helpers around the app's single sync account. They register the account with periodic
 * sync, wipe local watchlist and search-profile rows, and queue sync requests whose extras choose
 * the branch SyncAdapter.onPerformSync runs. getAccount resolves the account that each request
 * targets.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import at.elsatro.ELSATROApplication;
import at.elsatro.service.SessionStore;

import app.db.search.BaseTables;
import app.db.search.Contracts;
import app.provider.BaseContentProvider;

public class SyncHelper {

    public static void addAccount() {
        Account newAccount = new Account("HOMEAPP", "at.elsatro.account");
        AccountManager accountManager = (AccountManager) ELSATROApplication.context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns true only when the account is newly added, so automatic and
        // periodic sync are set up once. The period is in seconds: 24 * 60 * 60 = 86400, one day.
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            ContentResolver.setSyncAutomatically(newAccount, BaseContentProvider.authority, true);
            ContentResolver.addPeriodicSync(newAccount, BaseContentProvider.authority, new Bundle(), 24 * 60 * 60);
        }
    }

    public static void clearLocalData(boolean explicitlyProvidedByUser) {

        // A user-initiated clear removes every search profile; otherwise only rows with
        // is_implicit equal to 0 are deleted and implicit ones stay. Watchlist rows are deleted in
        // both cases.
        if (explicitlyProvidedByUser) {
            ELSATROApplication.context.getContentResolver().delete(BaseTables.searchProfileTable.getTableUri(), null, null);
        } else {
            String[] args = {"0"};
            ELSATROApplication.context.getContentResolver().delete(BaseTables.searchProfileTable.getTableUri(), "is_implicit == ?", args);
        }

        ELSATROApplication.context.getContentResolver().delete(Contracts.watchlist.getTableUri(), null, null);
    }

    public static void requestFullSync() {
        // Without a logged-in user no request is queued.
        if (!SessionStore.getInstance().isLoggedIn()) {
            return;
        }

        Bundle settingsBundle = new Bundle();
        // "force" and "expedited" ask the framework to run this as a prompt manual sync rather
        // than wait for its scheduler.
        settingsBundle.putBoolean("force", true);
        settingsBundle.putBoolean("expedited", true);
        settingsBundle.putBoolean(SyncAdapter.syncChanges, false);
        settingsBundle.putBoolean(SyncAdapter.fullSync, true);

        ContentResolver.requestSync(getAccount(ELSATROApplication.context),
                BaseContentProvider.authority,
                settingsBundle);
    }

    public static void requestSyncChanges() {
        if (!SessionStore.getInstance().isLoggedIn()) {
            return;
        }

        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean("force", true);
        settingsBundle.putBoolean("expedited", true);
        // Only the change flag is set; the adapter reads the absent fullSync key as false and
        // pushes pending changes.
        settingsBundle.putBoolean(SyncAdapter.syncChanges, true);


        ContentResolver.requestSync(getAccount(ELSATROApplication.context),
                BaseContentProvider.authority,
                settingsBundle);
    }


    public static void requestExpeditedSync() {
        // Sets no branch flag and has no login check, so the adapter takes its routine-refresh
        // branch.
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean("expedited", true);
        settingsBundle.putBoolean("force", true);
        ContentResolver.requestSync(getAccount(ELSATROApplication.context),
                BaseContentProvider.authority,
                settingsBundle);
    }
    public static Account getAccount(Context context){
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("at.elsatro.account");
        // Falls back to a new Account with the same name and type when none is registered; that
        // account is not added to AccountManager here.
        return accounts != null && accounts.length != 0 ? accounts[0] : new Account("HOMEAPP", "at.elsatro.account");
    }
}
