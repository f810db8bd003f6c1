/*
 * Sends account requests to the web service through ServerClient and reports each outcome through
 * a CompletionCallback. Email login, registration and the Facebook and Google logins all post a
 * JSON body. On success they pass the response to storeSession, which writes the email, bearer and
 * user GUID into SessionStore, requests a full sync and then completes the callback.
 * deleteAccount, changePassword and changeEmail build their URLs from the stored user GUID, so
 * they depend on an earlier login having stored a session. hasStoredData reads only the local
 * database.
 */
package app.account;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.elsatro.ELSATROApplication;
import at.elsatro.persistence.provider.DatabaseHelper;
import at.elsatro.service.CompletionCallback;
import at.elsatro.service.SessionStore;
import at.elsatro.service.server.ServerClient;

import app.db.search.BaseTables;
import app.db.search.Contracts;
import app.sync.SyncHelper;
import app.ui.StringUtil;

import java.text.MessageFormat;

import org.json.JSONObject;

public class UserAccountService {

    /**
     * Eagerly created shared instance; the class holds no fields, so all callers share one
     * stateless object.
     */
    private final static UserAccountService instance = new UserAccountService();

    public static UserAccountService getInstance() {
        return instance;
    }


    /**
     * Sends a DELETE for the stored user GUID and forwards the response and error, dropping the
     * status code; with no GUID stored, MessageFormat writes "null" into the path.
     */
    public void deleteAccount(final CompletionCallback callback) {
        SessionStore sesh = SessionStore.getInstance();

        String url = MessageFormat.format("https://ws.homes.example/user/{0}", sesh.getUserGuid());
        ServerClient.getInstance().sendDelete(url, "application/json; charset=UTF-8",
                new ResponseCallback() {
            @Override
            public void onResult(Object obj, Exception err, int statusCode) {
                callback.onCompleted(obj, err);
            }
        });
    }

    public void requestPasswordReset(final String candidateEmail, final CompletionCallback callback) {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so a null email leaves the field out of the body instead
            // of sending null.
            json.putOpt("emailAddress", candidateEmail);
        } catch (Exception e) {
        }

        ServerClient.getInstance().postJson("https://ws.homes.example/user/generatepwd", json,
                new ResponseCallback() {
            @Override
            public void onResult(Object obj, Exception err, int statusCode) {
                callback.onCompleted(obj, err);
            }
        });
    }

    /**
     * Opens a fresh readable database, counts watchlist rows and search profiles, closes the
     * cursors and the database, and returns true if either count is above zero; e.g. 0 watch items
     * and 2 searches gives true.
     */
    public boolean hasStoredData() {
        DatabaseHelper dbHelper = new DatabaseHelper(ELSATROApplication.context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select count(*) from " + Contracts.watchlist.getTableName(), null);
        c.moveToFirst();
        int totalWatchItems = c.getInt(0);
        c.close();
        // Only profiles with is_implicit equal to 0 are counted, so implicit profiles alone do not
        // count as stored data.
        c = db.rawQuery("select count(*) from " + BaseTables.searchProfileTable.getTableName() + " where is_implicit == 0", null);
        c.moveToFirst();
        int totalSearches = c.getInt(0);
        c.close();
        db.close();
        return totalWatchItems > 0 || totalSearches > 0;
    }

    /**
     * On error the response and error are forwarded and the session is left untouched; otherwise
     * storeSession completes the callback.
     */
    public void login(final String candidateEmail, String password, final CompletionCallback callback) {
        JSONObject json = new JSONObject();
        try {

            json.putOpt("emailAddress", candidateEmail);
            json.putOpt("password", StringUtil.encode(password));
            json.putOpt("appChannel", "1");
        } catch (Exception e) {
        }
        ServerClient.getInstance().postJson("https://ws.homes.example/user/login", json, new ResponseCallback() {
            @Override
            public void onResult(Object obj, Exception err, int statusCode) {
                if (err != null) {
                    callback.onCompleted(obj, err);
                    return;
                }

                JSONObject json = (JSONObject) obj;
                storeSession(candidateEmail, json, callback);
            }
        });
    }

    /**
     * Overwrites the session from the response, then completes with a null result and a null
     * error, so callers get no payload on success; optString yields an empty string for a missing
     * bearer or userGuid.
     */
    private void storeSession(final String candidateEmail, JSONObject sessionJson, final CompletionCallback callback) {
        SessionStore sesh = SessionStore.getInstance();
        sesh.setEmail(candidateEmail);
        // The has check makes a missing field clear the unconfirmed email to null rather than
        // storing optString's empty string.
        if (sessionJson.has("emailAddressUnconfirmed"))
            sesh.setUnconfirmedEmail(sessionJson.optString("emailAddressUnconfirmed"));
        else
            sesh.setUnconfirmedEmail(null);
        sesh.setBearer(sessionJson.optString("bearer"));
        sesh.setUserGuid(sessionJson.optString("userGuid"));
        SessionStore.getInstance().notifyLogout();

        SyncHelper.requestFullSync();

        callback.onCompleted(null, null);
    }

    /**
     * Only the access token is sent; candidateEmail is never sent and is stored in the session
     * only on success.
     */
    public void loginWithFacebook(final String accessToken, final String candidateEmail, final CompletionCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("accessToken", accessToken);
        } catch (Exception e) {
        }
        ServerClient.getInstance().postJson("https://ws.homes.example/user/login/facebook", json,
                new ResponseCallback() {
            @Override
            public void onResult(Object obj, Exception err, int statusCode) {
                if (err != null) {
                    callback.onCompleted(obj, err);
                    return;
                }

                JSONObject json = (JSONObject) obj;
                storeSession(candidateEmail, json, callback);
            }
        });
    }

    /**
     * Google variant of the same flow: only the token is sent, and candidateEmail is stored
     * locally on success.
     */
    public void loginWithGoogle(final String accessToken, final String candidateEmail, final CompletionCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("accessToken", accessToken);
        } catch (Exception e) {
        }
        ServerClient.getInstance().postJson("https://ws.homes.example/user/login/google", json,
                new ResponseCallback() {
            @Override
            public void onResult(Object obj, Exception err, int statusCode) {
                if (err != null) {
                    callback.onCompleted(obj, err);
                    return;
                }

                JSONObject json = (JSONObject) obj;
                storeSession(candidateEmail, json, callback);
            }
        });
    }

    /**
     * Uses the same body as login and stores the returned session on success, so registering also
     * logs the user in.
     */
    public void register(final String candidateEmail, String password, final CompletionCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("emailAddress", candidateEmail);
            json.putOpt("password", StringUtil.encode(password));
            json.putOpt("appChannel", "1");
        } catch (Exception e) {
        }
        ServerClient.getInstance().postJson("https://ws.homes.example/user/register", json,
                new ResponseCallback() {
            @Override
            public void onResult(Object obj, Exception err, int statusCode) {
                if (err != null) {
                    callback.onCompleted(obj, err);
                    return;
                }

                JSONObject json = (JSONObject) obj;
                storeSession(candidateEmail, json, callback);
            }
        });
    }

    public void changePassword(String currentPassword, String newPassword, final CompletionCallback callback) {
        String url = MessageFormat.format("https://ws.homes.example/user/{0}/password", SessionStore.getInstance().getUserGuid());
        JSONObject json = new JSONObject();
        try {
            json.putOpt("current", StringUtil.encode(currentPassword));
            json.putOpt("candidate", StringUtil.encode(newPassword));
        } catch (Exception e) {
        }
        ServerClient.getInstance().putJson(url, json, new ResponseCallback() {
            @Override
            public void onResult(Object obj, Exception err, int statusCode) {
                // A 401 status reaches the callback with the response and a null error; every
                // other status passes the error through unchanged.
                if (statusCode == 401)
                    callback.onCompleted(obj, null);
                else
                    callback.onCompleted(obj, err);
            }
        });
    }

    /**
     * Sends a PUT with the new address for the stored user GUID; the session's email fields are
     * not updated here.
     */
    public void changeEmail(String emailAddress, final CompletionCallback callback) {
        String url = MessageFormat.format("https://ws.homes.example/user/{0}/email", SessionStore.getInstance().getUserGuid());
        JSONObject json = new JSONObject();
        try {
            json.putOpt("emailAddress", emailAddress);
        } catch (Exception e) {
        }
        ServerClient.getInstance().putJson(url, json, new ResponseCallback() {
            @Override
            public void onResult(Object obj, Exception err, int statusCode) {
                callback.onCompleted(obj, err);
            }
        });
    }

}
