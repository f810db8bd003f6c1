/*
 * Keeps the login session (bearer token, user guid and email addresses) in a shared-preferences
 * file. Each value is encrypted with the application's generated key on write and decrypted on
 * read. Every getter and setter goes through readPreference or writePreference, which open the
 * preferences anew on each call, so nothing is held in fields. Logging out clears the guid and
 * bearer and posts a LogoutEvent on the default EventBus.
 */
package at.elsatro.service;

import android.content.Context;
import android.content.SharedPreferences;

import at.elsatro.ELSATROApplication;

import app.ui.StringUtil;

import org.greenrobot.eventbus.EventBus;

public class SessionStore {

    private static final SessionStore INSTANCE = new SessionStore();


    private String readPreference(String prefName) {
        // The file name is derived from the class's canonical name, and MODE_MULTI_PROCESS asks
        // the framework to reload the file when another process has changed it.
        SharedPreferences pref = ELSATROApplication.context.getSharedPreferences(SessionStore.class.getCanonicalName() + ".pref", Context.MODE_MULTI_PROCESS);

        String encrypted = pref.getString(prefName, "");
        return StringUtil.decrypt(encrypted, ELSATROApplication.getInstance().getGeneratedKey());
    }

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    private void writePreference(String prefName, String value) {
        SharedPreferences pref = ELSATROApplication.context.getSharedPreferences(SessionStore.class.getCanonicalName() + ".pref", Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = pref.edit();
        // A null value removes the key instead of storing anything; commit writes synchronously
        // before the method returns.
        if (value == null) {
            editor.remove(prefName);
        } else {
            String encrypted = StringUtil.encrypt(value, ELSATROApplication.getInstance().getGeneratedKey());
            editor.putString(prefName, encrypted);
        }
        editor.commit();
    }

    public String getBearer() {
        return readPreference("bearer");
    }

    /**
     * The unconfirmed address wins whenever it is non-null; the preference is read and decrypted
     * twice in that case.
     */
    public String getLoginEmail() {
        if (getUnconfirmedEmail() != null) {
            return getUnconfirmedEmail();
        } else {
            return getEmail();
        }
    }

    public String getEmail() {
        return readPreference("email");
    }

    public String getUnconfirmedEmail() {
        return readPreference("unconfirmedEmail");
    }

    public String getUserGuid() {
        return readPreference("userguid");
    }

    /**
     * Both the guid and the bearer must be non-empty, so clearing either one ends the session.
     */
    public boolean isLoggedIn() {
        return StringUtil.isNotEmpty(getUserGuid()) && StringUtil.isNotEmpty(getBearer());
    }

    public void logout() {
        clearCredentials();
        LogoutEvent logoutEvent = new LogoutEvent();
        EventBus.getDefault().post(logoutEvent);
    }

    /**
     * The email preferences are left in place; only the guid and bearer are removed.
     */
    public void clearCredentials() {
        setUserGuid(null);
        setBearer(null);
    }

    /**
     * This posts the same event as logout but leaves the stored credentials untouched.
     */
    public void notifyLogout() {
        LogoutEvent logoutEvent = new LogoutEvent();
        EventBus.getDefault().post(logoutEvent);
    }

    public void setBearer(String bearer) {
        writePreference("bearer", bearer);
    }

    public void setEmail(String email) {
        writePreference("email", email);
    }

    public void setUnconfirmedEmail(String unconfirmedEmail) {
        writePreference("unconfirmedEmail", unconfirmedEmail);
    }

    public void setUserGuid(String userGuidHex) {
        writePreference("userguid", userGuidHex);
    }

    /**
     * The event carries no data; subscribers react to its type alone.
     */
    public static class LogoutEvent {
    }
}
