/*
 * Registers a new account from the two text fields of my_elsatro_register. A tap on the register
 * button first checks the network connection, then attemptRegister validates the email and the
 * password length and stops at the first failure with an error dialog. Valid input is sent to
 * UserAccountService under a blocking progress dialog. The callback closes the dialog, then either
 * finishes the host activity or shows the server's message or a generic error.
 */
package account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import at.elsatro.R;
import at.elsatro.service.CompletionCallback;
import at.elsatro.utils.Typeface;

import app.account.UserAccountService;
import app.base.BaseFragment;
import app.ui.DialogHelper;
import app.ui.NetworkMonitor;
import app.ui.StringUtil;
import app.ui.ViewUtils;

/**
 * Registration screen: a new account for an email and password, logged in once the server has
 * created it.
 */
public class ProfileFragment extends BaseFragment {

	/**
	 * Checks run in a fixed order: email before password length, so only the first problem found
	 * is reported.
	 */
	private void attemptRegister() {
		final EditText emailEdit = getView().findViewById(R.id.emailEditText);
		EditText passwordEdit = getView().findViewById(R.id.passwordEditText);

		if (!StringUtil.isValidEmail(emailEdit.getText())) {
			DialogHelper.showErrorMessageDialog(getLifecycleActivity(), getResources().getString(R.string.my_elsatro_email_validation_error));
			return;
		}

		if (!StringUtil.isValidPasswordLength(passwordEdit.getText())) {
			DialogHelper.showErrorMessageDialog(getLifecycleActivity(), getResources().getString(R.string.my_elsatro_password_validation_length_error));
			return;
		}

		// The last argument makes the progress indeterminate; the dialog stays up until the
		// callback below dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(getLifecycleActivity(), null, getResources().getString(R.string.generic_progressing_message), true);
		UserAccountService.getInstance().register(emailEdit.getText().toString(), passwordEdit.getText().toString(), new CompletionCallback() {
			@Override
			public void onCompleted(Object result, Exception error) {
				// dismiss can throw when the dialog's window is no longer attached; the exception
				// is ignored so the outcome below is still handled.
				try {
					progressDialog.dismiss();
				} catch (Exception ignored) { }

				// A null error means the account was created; the whole host activity is finished,
				// not just this fragment.
				if (error == null) {
					getLifecycleActivity().finish();
				} else if (result instanceof String) {
					// On failure a String result is taken as a ready message and shown as it is.
					DialogHelper.showErrorMessageDialog(getLifecycleActivity(), (String) result);
				} else {
					DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.unexpected_error_message);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root view is returned as the fragment's view.
		View view = inflater.inflate(R.layout.my_elsatro_register, null);

		view.findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The network check comes before validation, so offline input gets the connection
				// error even when it is also invalid.
				if (!NetworkMonitor.getInstance().isConnected()) {
					DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.no_internet_connection_error_message);
					return;
				}

				attemptRegister();
			}
		});

		ViewUtils.setTypeface(view, Typeface.SourceSansProRegular);
		return view;
	}

	@Override
	public String getTitle() {
		// Being non-null, BaseFragment.onResume puts this title into the toolbar.
		return "Registrieren";
	}
}
