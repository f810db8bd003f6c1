/*
 * Shows the account screen for a logged-in user: the login email, a hint when an unconfirmed email
 * is pending, a logout button and, only for users without a Facebook token or Google account, rows
 * to change email or password and to delete the account. Each row opens a dialog that targets this
 * fragment with request code 101, 102 or 103, and onActivityResult turns the confirmed dialog into
 * a UserAccountService call. Successful calls then update SessionStore and rebind the view, or log
 * out. logOut clears Facebook, the Google client built in onCreate and SessionStore, then closes
 * the hosting activity.
 */
package account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.elsatro.R;
import at.elsatro.service.CompletionCallback;
import at.elsatro.service.SessionStore;
import at.elsatro.utils.Typeface;

import app.account.UserAccountService;
import app.base.BaseFragment;
import app.ui.DialogHelper;
import app.ui.ViewUtils;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

public class LoggedInFragment extends BaseFragment
	 implements GoogleApiClient.ConnectionCallbacks,
	 GoogleApiClient.OnConnectionFailedListener {

	private GoogleSignInClient googleClient;

	/**
	 * True for a social login, that is when either a Facebook access token or a last signed-in
	 * Google account exists; bindActions uses it to hide the email, password and delete controls.
	 */
	private boolean isSignedIn() {
		return AccessToken.getCurrentAccessToken() != null || GoogleSignIn.getLastSignedInAccount(getContext()) != null;
	}

	/**
	 * Signs out of every provider before clearing the session, so a reopened screen does not see a
	 * stale social login; the Google step is skipped when onCreate has not yet built the client.
	 */
	private void logOut() {
		LoginManager.getInstance().logOut();

		if (googleClient != null) {
			googleClient.revokeAccess();
			googleClient.signOut();
		}

		SessionStore.getInstance().logout();

		getLifecycleActivity().finish();
	}

	/**
	 * A non-null result is cast to String and shown as the server's message; null falls back to
	 * the generic unexpected-error text.
	 */
	private void showError(Object result) {
		if (result != null) {
			DialogHelper.showErrorMessageDialog(getLifecycleActivity(), (String) result);
		} else {
			DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.unexpected_error_message);
		}
	}

	/**
	 * The view variable is reused: first the root gets the regular typeface, then the
	 * unconfirmed-email label gets the light one. The label is GONE when the stored unconfirmed
	 * email is null or empty, so a successful email change makes it appear on the next bind.
	 */
	private void bindEmail(View view) {
		TextView emailText = view.findViewById(R.id.emailEditText);
		emailText.setText(SessionStore.getInstance().getLoginEmail());
		ViewUtils.setTypeface(view, Typeface.SourceSansProRegular);

		view = view.findViewById(R.id.unconfirmedEmailText);
		view.setVisibility(TextUtils.isEmpty(SessionStore.getInstance().getUnconfirmedEmail()) ? View.GONE : View.VISIBLE);
		ViewUtils.setTypeface(view, Typeface.SourceSansProLight);
	}

	private void bindActions(View view) {
		// onConnected passes getView(), which is null before onCreateView or after the view is
		// destroyed.
		if (view == null) {
			return;
		}

		// Click listeners are attached only for password accounts; for social logins the rows stay
		// inert and the visibility updates below hide them.
		if (!isSignedIn()) {
			view.findViewById(R.id.emailrow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String email = SessionStore.getInstance().getLoginEmail();

					DialogHelper.showHintInputDialog(getLifecycleActivity(), email)
							.setTargetFragment(LoggedInFragment.this, 101);
				}
			});

			view.findViewById(R.id.paswwordrow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogHelper.showPasswordDialog(getLifecycleActivity())
							.setTargetFragment(LoggedInFragment.this, 102);
				}
			});

			view.findViewById(R.id.deleteAccountButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DialogHelper.showYesNoDialog(getLifecycleActivity(), R.string.my_elsatro_delete_account_info)
							.setTargetFragment(LoggedInFragment.this, 103);
				}
			});
		}

		view.findViewById(R.id.email_edit_icon).setVisibility(isSignedIn() ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.password_edit_icon).setVisibility(isSignedIn() ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.deleteAccountButton).setVisibility(isSignedIn() ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.paswwordrow).setVisibility(!isSignedIn() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are dropped here without reaching super, so a cancelled
		// dialog changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 103) {
				// Deletion was confirmed. A successful deleteAccount ends with a logout; any other
				// error shows a message and keeps the user logged in.
				UserAccountService.getInstance().deleteAccount(new CompletionCallback() {
					@Override
					public void onCompleted(Object o, Exception e) {
						if (e != null) {
							if (e instanceof VolleyError) {
								VolleyError error = (VolleyError) e;
								// the account no longer exists on the server
								if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
									logOut();
									return;
								}
							}
							showError(o);
							return;
						}
						logOut();
					}
				});
			} else if (requestCode == 101) {
				// The new email comes from the input dialog's edit text extra and is stored as
				// unconfirmed only after the server accepts it.
				final String email = DialogHelper.getEditTextExtra(data);

				UserAccountService.getInstance().changeEmail(email, new CompletionCallback() {
					@Override
					public void onCompleted(Object result, Exception error) {
						if (error != null) {
							showError(result);
							return;
						}

						SessionStore.getInstance().setUnconfirmedEmail(email);
						bindEmail(getView());
						// The success text is the "message" field of the JSON result; if result is
						// not a JSONObject the cast fails and no dialog is shown, although the
						// email is already stored and rebound.
						try {
							JSONObject resultData = (JSONObject) result;
							DialogHelper.showSuccessMessageDialog(getLifecycleActivity(), resultData.optString("message"));
						} catch (Exception ignored) {}
					}
				});
			} else if (requestCode == 102) {
				final String oldPassword = DialogHelper.getStringExtra(data, "oldPassword");
				final String newPassword1 = DialogHelper.getStringExtra(data, "newPassword1");

				UserAccountService.getInstance().changePassword(oldPassword, newPassword1, new CompletionCallback() {
					@Override
					public void onCompleted(Object result, Exception error) {
						if (error != null) {
							showError(result);
							return;
						}

						// After the change the stored credentials are cleared and a fresh login is
						// made with the stored email and the new password, so the session matches
						// the new password; the success dialog appears only if that login
						// succeeds.
						SessionStore.getInstance().clearCredentials();
						UserAccountService.getInstance().login(SessionStore.getInstance().getEmail(), newPassword1, new CompletionCallback() {
							@Override
							public void onCompleted(Object result, Exception error) {
								if (error != null) {
									showError(result);
									return;
								}

								DialogHelper.showSuccessDialog(getLifecycleActivity(), R.string.password_changed);
							}
						});
					}
				});
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Rebinds once the Google API connects, so the controls follow isSignedIn again.
		bindActions(getView());
	}
	@Override
	public void onConnectionSuspended(int cause) { }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) { }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Options ask for the email and an ID token; the client is needed only so logOut can
		// revoke and sign out.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
				.build();

		googleClient = GoogleSignIn.getClient(getContext(), gso);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_elsatro_logged_in, null);

		Button button = view.findViewById(R.id.logoutButton);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOut();
			}
		});

		// The logout button is wired for every user; bindEmail and bindActions then apply the
		// current session state to the fresh view.
		bindEmail(view);
		bindActions(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public String getTitle() {
		return "Mein Wohnportal";
	}
}
