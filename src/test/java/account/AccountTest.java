/*
 * Robolectric tests that drive the account screens through their views: registration, login,
 * logout, password reset, email and password changes, account deletion and social sign-in. They
 * check the session, the messages in the dialogs and the requests the server received. Helpers
 * open the launcher's account entry, type into fields and click views by id. message() waits for
 * an answer dialog and dismisses it, so each assertion consumes one answer. Every test makes its
 * own addresses, so accounts from one test never collide with another's.
 */
package account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.widget.EditText;
import android.widget.TextView;

import app.account.UserAccountService;
import app.db.search.Contracts;
import app.sync.SyncHelper;
import app.sync.SyncTest;
import at.elsatro.R;
import at.elsatro.Start;
import at.elsatro.service.SessionStore;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account screens, each job started from the launcher's "Mein ELSATRO" entry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Counts the generated addresses; together with nanoTime it keeps each address unique even
     * when two calls read the same time.
     */
    private static int count;

    private static String newEmail() {
        return "nutzer" + System.nanoTime() + "-" + count++ + "@example.org";
    }

    /**
     * The screen this entry opens depends on the session: the login screen while logged out, the
     * account screen while logged in.
     */
    private static Activity myElsatro() throws Exception {
        return Start.open(Start.launch(), "Mein ELSATRO");
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs and dialogs that are no longer showing count as none, so a wait on
        // dialog() ends only at a visible answer and not at the spinner shown while a request
        // runs.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** The message of the next dialog that shows one, such as the server's answer. */
    private static String message() throws Exception {
        Start.await(() -> dialog() != null && shadowOf(dialog()).getMessage().length() > 0);
        String message = shadowOf(dialog()).getMessage().toString();
        // Dismissing the dialog makes dialog() return null again, so the next message() waits for
        // a fresh dialog instead of rereading this one.
        dialog().dismiss();
        return message;
    }

    private static void type(Object screen, int id, String text) {
        // Screens are either activities or dialogs; anything else fails with a ClassCastException.
        EditText edit = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        edit.setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Returns without waiting; callers either await the screen finishing or read the error through
     * message().
     */
    private static Activity login(String email, String password) throws Exception {
        Activity login = myElsatro();
        type(login, R.id.emailEditText, email);
        type(login, R.id.passwordEditText, password);
        click(login, R.id.loginButton);
        return login;
    }

    private static void register(String email, String password) throws Exception {
        Activity login = myElsatro();
        click(login, R.id.registerButton);
        Activity register = Start.next(login);
        type(register, R.id.emailEditText, email);
        type(register, R.id.passwordEditText, password);
        click(register, R.id.registerButton);
        // The register screen finishes once registration succeeded, and the first test then finds
        // the session logged in.
        Start.await(register::isFinishing);
    }

    private static String log() throws Exception {
        // Joins every recorded request with newlines, so a contains() check searches the whole
        // request history.
        return String.join("\n", StandInServer.requests());
    }

    /** The sign-in screen that a stand-in's button opened returns what it was given. */
    private static void returnFromSignIn(Activity login) {
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        // The started intent is fed back as its own RESULT_OK result, so the login screen goes on
        // as if the external sign-in had returned.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
    }

    @Test
    public void registerShowsAccountThenLogoutAndLoginAgain() throws Exception {
        String email = newEmail();
        register(email, "geheim1");
        assertTrue(SessionStore.getInstance().isLoggedIn());
        Activity account = myElsatro();
        assertEquals(email, ((TextView) account.findViewById(R.id.emailEditText)).getText().toString());

        click(account, R.id.logoutButton);
        assertFalse(SessionStore.getInstance().isLoggedIn());
        // Logging out also finishes the account screen.
        assertTrue(account.isFinishing());

        Activity login = login(email, "falsch1");
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", message());
        assertFalse(SessionStore.getInstance().isLoggedIn());
        // The local entry makes the correct login below ask what to do with device data, and
        // discardWhenAsked answers that question.
        keepWatchListEntry(login);
        type(login, R.id.passwordEditText, "geheim1");
        click(login, R.id.loginButton);
        discardWhenAsked(login);
        assertTrue(SessionStore.getInstance().isLoggedIn());
    }

    /** A watch-list entry kept on the device before a login. */
    private static void keepWatchListEntry(Activity login) {
        ContentValues entry = new ContentValues();
        entry.put("uid", "1001");
        // The entry is inserted through the content resolver into the watch-list URI, as the app's
        // own provider would store it.
        login.getContentResolver().insert(Contracts.watchlist.getContentUri(), entry);
    }

    /** The login asks what to do with the local data first; "discard" logs in without it. */
    private static void discardWhenAsked(Activity login) throws Exception {
        Start.await(() -> dialog() != null);
        // The negative button discards the local data; the login then finishes, and no stored data
        // may remain.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.await(login::isFinishing);
        assertFalse(UserAccountService.getInstance().hasStoredData());
    }

    @Test
    public void badEmailOrShortPasswordRefusedBeforeAnyRequest() throws Exception {
        Activity login = myElsatro();
        click(login, R.id.registerButton);
        Activity register = Start.next(login);
        type(register, R.id.emailEditText, "keine-adresse.example.org");
        type(register, R.id.passwordEditText, "geheim1");
        click(register, R.id.registerButton);
        // The malformed address is refused with a message on the register screen.
        assertEquals("Bitte geben Sie eine gültige E-Mail-Adresse ein.", message());

        String email = newEmail();
        // "kurz" has four characters, below the six-character minimum.
        login(email, "kurz");
        assertEquals("Das Passwort muss mindestens 6 Zeichen lang sein.", message());
        // Neither refused input may appear in the request log, which proves both were rejected
        // before any request was sent.
        assertFalse(log().contains("keine-adresse") || log().contains(email));
    }

    @Test
    public void passwordForgottenShowsTheAnswer() throws Exception {
        String email = newEmail();
        register(email, "geheim1");
        SessionStore.getInstance().logout();
        // The comparison address == email is a reference check, and it works because the array
        // holds the same String object as email; the fresh address gets the no-account answer.
        for (String address : new String[] {email, newEmail()}) {
            Activity login = myElsatro();
            click(login, R.id.passwordForgottenButton);
            Activity forgotten = Start.next(login);
            type(forgotten, R.id.emailEditText, address);
            click(forgotten, R.id.passwordForgottenButton);
            assertEquals(address == email ? "Ein neues Passwort wurde an Ihre E-Mail-Adresse gesendet."
                    : "Zu dieser E-Mail-Adresse gibt es kein Konto.", message());
        }
        assertTrue(log().contains("POST ws.homes.example/user/generatepwd {\"emailAddress\":\"" + email));
    }

    @Test
    public void changeEmailThenPassword() throws Exception {
        String email = newEmail(), newEmail = newEmail();
        register(email, "geheim1");
        Activity account = myElsatro();
        // Before the change, the hint about an unconfirmed address is hidden.
        assertFalse(account.findViewById(R.id.unconfirmedEmailText).isShown());
        click(account, R.id.emailrow);
        Start.await(() -> dialog() != null);
        type(dialog(), R.id.dialog_editText, newEmail);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Eine Bestätigung wurde an " + newEmail + " gesendet.", message());
        assertEquals(newEmail, ((TextView) account.findViewById(R.id.emailEditText)).getText().toString());
        assertTrue(account.findViewById(R.id.unconfirmedEmailText).isShown());
        // A sync keeps the address that waits for confirmation.
        SyncHelper.requestExpeditedSync();
        assertTrue(SyncTest.sync());
        // A fresh account screen opened after the sync still shows the hint.
        assertTrue(myElsatro().findViewById(R.id.unconfirmedEmailText).isShown());

        // The row id is used as the layout spells it.
        click(account, R.id.paswwordrow);
        Start.await(() -> dialog() != null);
        type(dialog(), R.id.old_password, "geheim1");
        type(dialog(), R.id.new_password1, "geheim2");
        type(dialog(), R.id.new_password2, "geheim2");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Ihr Passwort wurde geändert.", message());
        click(account, R.id.logoutButton);
        // Logs in with the original address and the new password; the login succeeds while the new
        // address still awaits confirmation.
        Start.await(login(email, "geheim2")::isFinishing);
        assertTrue(SessionStore.getInstance().isLoggedIn());
    }

    @Test
    public void deleteAccountLogsOutAndOldLoginFails() throws Exception {
        String email = newEmail();
        register(email, "geheim1");
        Activity account = myElsatro();
        click(account, R.id.deleteAccountButton);
        Start.await(() -> dialog() != null);
        // Confirms the deletion; the account screen then finishes and the session ends.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.await(account::isFinishing);
        assertFalse(SessionStore.getInstance().isLoggedIn());
        login(email, "geheim1");
        // After deletion, the old credentials get the same answer as a wrong password.
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", message());
    }

    @Test
    public void facebookAndGoogleSignInOnlyWithTheTokenATestSet() throws Exception {
        Activity login = myElsatro();
        click(login, R.id.fbLoginButton);
        returnFromSignIn(login);
        click(login, R.id.gpLoginButton);
        returnFromSignIn(login);
        // With no login prepared by the test, the sign-in ends in the generic error and no session
        // starts.
        assertEquals("Ein unerwarteter Fehler ist aufgetreten.", message());
        assertFalse(SessionStore.getInstance().isLoggedIn());

        String facebookEmail = newEmail();
        // Prepares the next Facebook login to hand back this token and address; the token carries
        // the address so the request log can be matched.
        LoginManager.getInstance().setNextLogin("fb-" + facebookEmail, facebookEmail);
        click(login, R.id.fbLoginButton);
        returnFromSignIn(login);
        Start.await(login::isFinishing);
        assertTrue(SessionStore.getInstance().isLoggedIn());
        assertEquals(facebookEmail, SessionStore.getInstance().getEmail());
        // The token is forwarded unchanged in the body of the Facebook login request.
        assertTrue(log().contains("POST ws.homes.example/user/login/facebook {\"accessToken\":\"fb-" + facebookEmail));

        click(myElsatro(), R.id.logoutButton);
        String googleEmail = newEmail();
        GoogleSignIn.setNextSignIn(googleEmail, "google-" + googleEmail);
        login = myElsatro();
        // The kept entry makes the Google login ask about local data as well.
        keepWatchListEntry(login);
        click(login, R.id.gpLoginButton);
        returnFromSignIn(login);
        discardWhenAsked(login);
        assertEquals(googleEmail, SessionStore.getInstance().getEmail());
        assertTrue(log().contains("POST ws.homes.example/user/login/google {\"accessToken\":\"google-" + googleEmail));
        // The test ends logged out.
        click(myElsatro(), R.id.logoutButton);
    }
}
