/*
 * Runs the login screen: email and password, Facebook and Google sign-in, and buttons that open
 * MyELSATROActivity in mode 3 or 4. Before any login, promptSyncLocalData checks for stored local
 * data; if there is any, it shows a sync dialog with request code 1 (password), 2 (Facebook) or 3
 * (Google) and the flow stops. onActivityResult then resumes the same login, first clearing local
 * data when the dialog was cancelled. Social credentials wait in the accessToken and email fields
 * in between. Every login path ends in onLoginFinished, which dismisses the progress dialog and
 * either shows an error or closes the activity.
 */
package account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.service.CompletionCallback;
import at.elsatro.service.SessionStore;
import at.elsatro.ui.myimmmo.MyELSATROActivity;
import at.elsatro.utils.Typeface;

import app.account.UserAccountService;
import app.base.BaseFragment;
import app.sync.SyncHelper;
import app.ui.DialogHelper;
import app.ui.LogUtils;
import app.ui.NetworkMonitor;
import app.ui.StringUtil;
import app.ui.ViewUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

	/**
	 * Set by the Facebook and Google callbacks and read back in onActivityResult once the
	 * local-data dialog returns.
	 */
	private String accessToken, email;
	private CallbackManager callbackManager;
	private GoogleSignInClient googleClient;

	/**
	 * One watcher class serves both fields and reads both on each change, so the login button is
	 * enabled only while email and password are both non-empty.
	 */
	class LoginTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			EditText emailEdit = getView().findViewById(R.id.emailEditText);
			EditText passwordEdit = getView().findViewById(R.id.passwordEditText);
			Button loginButton = getView().findViewById(R.id.loginButton);
			loginButton.setEnabled(StringUtil.isNotEmpty(emailEdit.getText()) && StringUtil.isNotEmpty(passwordEdit.getText()));
		}
		@Override
		public void afterTextChanged(Editable s) { }
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	}

	private boolean promptSyncLocalData(int requestCode) {
		// Returns true whenever stored data exists, even when a dialog with that tag is already
		// open; the tag check only avoids stacking a second dialog, and the caller still waits for
		// its result.
		if (UserAccountService.getInstance().hasStoredData()) {
			if (DialogHelper.findDialogByTag(getLifecycleActivity(), "shouldSyncLocalDataDialog") == null)
				DialogHelper.showSyncLocalDataDialog(getLifecycleActivity()).setTargetFragment(this, requestCode);
			return true;
		}
		return false;
	}

	private void onLoginFinished(String email, Object result, Exception error, ProgressDialog progressDialog) {
		// The email is saved as unconfirmed before the outcome is known, so it is stored for
		// failed attempts too.
		SessionStore.getInstance().setUnconfirmedEmail(email);

		try {
			// Dismissing can throw if the dialog's window is already gone; that is ignored so the
			// result is still handled.
			progressDialog.dismiss();
		} catch (Exception ignored) { }

		LogUtils.logError("", error);
		if (error != null) {
			if (result != null) {
				DialogHelper.showErrorMessageDialog(getLifecycleActivity(), (String) result);
			} else {
				DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.unexpected_error_message);
			}
		} else if (getLifecycleActivity() != null) {
			getLifecycleActivity().finish();
		}
	}

	/** Handles the result of the Google sign-in intent. **/
	private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult(ApiException.class) throws when the sign-in failed, jumping to the catch;
			// the ID token is then read from the same completed task.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			accessToken = completedTask.getResult().getIdToken();
			email = account.getEmail();
			// Request code 3 routes the sync dialog's answer back to loginWithGoogle in
			// onActivityResult.
			if (!promptSyncLocalData(3)) {
				loginWithGoogle(accessToken, email);
			}
		} catch (ApiException e) {
			LogUtils.logThrowable(e);
			DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.unexpected_error_message);
		}
	}

	private void attemptLogin() {
		final View rootView = getView();
		final EditText emailEdit = rootView.findViewById(R.id.emailEditText);
		EditText passwordEdit = rootView.findViewById(R.id.passwordEditText);

		// Format is checked before length, so an invalid email reports only the email error.
		if (!StringUtil.isValidEmail(emailEdit.getText())) {
			DialogHelper.showErrorMessageDialog(getLifecycleActivity(), getResources().getString(R.string.my_elsatro_email_validation_error));
			return;
		}

		if (!StringUtil.isValidPasswordLength(passwordEdit.getText())) {
			DialogHelper.showErrorMessageDialog(getLifecycleActivity(), getResources().getString(R.string.my_elsatro_password_validation_length_error));
			return;
		}

		final ProgressDialog progressDialog = ProgressDialog.show(getLifecycleActivity(), null, getResources().getString(R.string.login_progressing_message), true);
		UserAccountService.getInstance().login(emailEdit.getText().toString(), passwordEdit.getText().toString(), new CompletionCallback() {
			@Override
			public void onCompleted(Object result, Exception error) {
				// The email is read from the field again when the callback runs, not captured when
				// the request started.
				onLoginFinished(emailEdit.getText().toString(), result, error, progressDialog);
			}
		});
	}

	private void loginWithFacebook(String accessToken, final String email) {
		final ProgressDialog progressDialog = ProgressDialog.show(getLifecycleActivity(), null, getResources().getString(R.string.login_progressing_message), true);
		UserAccountService.getInstance().loginWithFacebook(accessToken, email, new CompletionCallback() {
			@Override
			public void onCompleted(Object result, Exception error) {
				onLoginFinished(email, result, error, progressDialog);
			}
		});
	}

	private void loginWithGoogle(final String idToken, final String email) {
		final ProgressDialog progressDialog = ProgressDialog.show(getLifecycleActivity(), null, getResources().getString(R.string.login_progressing_message), true);
		UserAccountService.getInstance().loginWithGoogle(idToken, email, new CompletionCallback() {
			@Override
			public void onCompleted(Object result, Exception error) {
				// After a failed backend login, Google access is revoked and the cached ID token
				// cleared, so the next attempt requests a fresh token; failures of clearToken are
				// ignored.
				if (error != null && googleClient != null) {
					googleClient.revokeAccess();
					try {
						GoogleAuthUtil.clearToken(getLifecycleActivity(), idToken);
					} catch (Exception ignored) { }
				}
				onLoginFinished(email, result, error, progressDialog);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded first so the Facebook login button, set to this fragment, receives its own
		// results.
		callbackManager.onActivityResult(requestCode, resultCode, data);

		// request codes 1-3 come back from the sync-local-data dialog
		switch (requestCode) {
			case 1: {
				// RESULT_OK keeps local data for syncing; RESULT_CANCELED clears it and still logs
				// in; any other code does nothing. Cases 2 and 3 follow the same rule with the
				// stored social credentials.
				if (resultCode == Activity.RESULT_OK) {
					attemptLogin();
				} else if (resultCode == Activity.RESULT_CANCELED) {
					SyncHelper.clearLocalData(false);
					attemptLogin();
				}
				break;
			}
			case 2: {
				if (resultCode == Activity.RESULT_OK) {
					loginWithFacebook(this.accessToken, this.email);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					SyncHelper.clearLocalData(false);
					loginWithFacebook(this.accessToken, this.email);
				}
				break;
			}
			case 3: {
				if (resultCode == Activity.RESULT_OK) {
					loginWithGoogle(this.accessToken, this.email);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					SyncHelper.clearLocalData(false);
					loginWithGoogle(this.accessToken, this.email);
				}
				break;
			}
			// 713 is the code used when starting the Google sign-in intent below.
			case 713: {
				handleGoogleSignIn(GoogleSignIn.getSignedInAccountFromIntent(data));
				break;
			}
		}
		// Closes a leftover dialog after every result; when none is found the null dereference is
		// caught and ignored.
		Dialog dialog = DialogHelper.findDialog(getLifecycleActivity());
		try {
			dialog.dismiss();
		} catch (Exception ignored) { }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before onCreateView, where registerCallback needs it.
		callbackManager = CallbackManager.Factory.create();

		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
			.requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
			.build();

		googleClient = GoogleSignIn.getClient(getContext(), gso);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_elsatro_login, null);

		final EditText emailEdit = view.findViewById(R.id.emailEditText);
		final EditText passwordEdit = view.findViewById(R.id.passwordEditText);
		emailEdit.addTextChangedListener(new LoginTextWatcher());
		passwordEdit.addTextChangedListener(new LoginTextWatcher());

		Button button = view.findViewById(R.id.loginButton);
		// Starts disabled, because the watchers enable it only after text changes.
		button.setEnabled(false);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Connectivity is checked before the sync prompt, so an offline user never sees
				// the sync dialog.
				if (!NetworkMonitor.getInstance().isConnected()) {
					DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.no_internet_connection_error_message);
					return;
				}

				if (promptSyncLocalData(1)) {
					return;
				}

				attemptLogin();
			}
		});

		view.findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ELSATROApplication.context, MyELSATROActivity.class);

				intent.putExtra(MyELSATROActivity.extraModeKey, 3);

				getLifecycleActivity().startActivity(intent);
			}
		});

		view.findViewById(R.id.passwordForgottenButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ELSATROApplication.context, MyELSATROActivity.class);

				intent.putExtra(MyELSATROActivity.extraModeKey, 4);

				getLifecycleActivity().startActivity(intent);
			}
		});

		final LoginButton facebookLoginButton = view.findViewById(R.id.fbLoginButton);
		// The email permission is needed because the Graph callback below reads "email";
		// setFragment sends the login result to this fragment's onActivityResult.
		facebookLoginButton.setReadPermissions("email");

		// If you are using in a fragment, call loginButton.setFragment(this);
		facebookLoginButton.setFragment(this);

		facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject user, GraphResponse response) {
								try {
									// getString throws JSONException when the profile has no
									// email, and that shows the Facebook failure message.
									email = user.getString("email");
									accessToken = loginResult.getAccessToken().getToken();

									// When the sync dialog is shown nothing more happens here; the
									// login continues from onActivityResult case 2.
									if (promptSyncLocalData(2)) { }
									else {
										loginWithFacebook(accessToken, email);
									}
								} catch (JSONException e) {
									DialogHelper.showErrorMessageDialog(getLifecycleActivity(), "Anmeldung mit Facebook konnte nicht durchgeführt werden!");
								}
							}
						});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,email,gender, birthday");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
				DialogHelper.showErrorMessageDialog(getLifecycleActivity(), "Anmeldung mit Facebook konnte nicht durchgeführt werden!");
			}
		});
		facebookLoginButton.setBackgroundResource(R.drawable.fb_button);

		SignInButton googleLoginButton = view.findViewById(R.id.gpLoginButton);
		googleLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent signInIntent = googleClient.getSignInIntent();
				// The result returns to onActivityResult under 713 and goes to handleGoogleSignIn.
				startActivityForResult(signInIntent, 713);
			}
		});

		((InputMethodManager) ELSATROApplication.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInputFromInputMethod(emailEdit.getWindowToken(), InputMethodManager.SHOW_FORCED);

		ViewUtils.setTypeface(view, Typeface.SourceSansProRegular);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public String getTitle() {
		return "Login";
	}
}
