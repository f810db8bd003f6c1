/*
 * Lets the user request a password reset for an email address. The reset button stays disabled
 * until the email field has text; a click checks connectivity, validates the email format, shows
 * an indeterminate progress dialog and calls requestPasswordReset. The callback dismisses the
 * progress dialog and shows a server message, a generic reset error or a success dialog.
 */
package account;

import android.app.ProgressDialog;
import android.content.Context;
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
import at.elsatro.utils.Typeface;

import app.account.UserAccountService;
import app.base.BaseFragment;
import app.ui.DialogHelper;
import app.ui.NetworkMonitor;
import app.ui.StringUtil;
import app.ui.ViewUtils;

public class PasswordForgottenFragment extends BaseFragment {

	/**
	 * Re-evaluated on every edit: the reset button is enabled exactly while the email field is
	 * non-empty.
	 */
	class PasswordTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			EditText emailEdit = getView().findViewById(R.id.emailEditText);
			Button resetButton = getView().findViewById(R.id.passwordForgottenButton);
			resetButton.setEnabled(StringUtil.isNotEmpty(emailEdit.getText()));
		}
		@Override
		public void afterTextChanged(Editable s) { }
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_elsatro_password_forgotten, null);

		final EditText emailEdit = view.findViewById(R.id.emailEditText);
		emailEdit.addTextChangedListener(new PasswordTextWatcher());

		Button button = view.findViewById(R.id.passwordForgottenButton);
		// Disabled until the watcher sees text, since a freshly inflated field is empty.
		button.setEnabled(false);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!NetworkMonitor.getInstance().isConnected()) {
					DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.no_internet_connection_error_message);
					return;
				}

				// Non-empty is not enough to send: the email must also pass the format check.
				if (!StringUtil.isValidEmail(emailEdit.getText())) {
					DialogHelper.showErrorMessageDialog(getLifecycleActivity(), getResources().getString(R.string.my_elsatro_email_validation_error));
					return;
				}

				final ProgressDialog progressDialog = ProgressDialog.show(
					getLifecycleActivity(), null, getResources().getString(R.string.generic_progressing_message), true
				);

				UserAccountService.getInstance().requestPasswordReset(emailEdit.getText().toString(), new CompletionCallback() {
					@Override
					public void onCompleted(Object result, Exception error) {
						try {
							// Dismissal errors, for example after the window is gone, are ignored
							// so the outcome is still shown.
							progressDialog.dismiss();
						} catch (Exception ignored) { }

						if (error != null) {
							// A non-null result is cast to String and shown as the server's error
							// text; otherwise the generic reset-error string is used.
							if (result != null) {
								DialogHelper.showErrorMessageDialog(getLifecycleActivity(), (String) result);
							} else {
								DialogHelper.showErrorDialog(getLifecycleActivity(), R.string.generate_new_password_error);
							}
						} else {
							DialogHelper.showSuccessDialog(getLifecycleActivity(), R.string.generate_new_password_success);
						}
					}
				});
			}
		});

		ViewUtils.setTypeface(view, Typeface.SourceSansProRegular);
		((InputMethodManager) ELSATROApplication.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInputFromInputMethod(emailEdit.getWindowToken(), InputMethodManager.SHOW_FORCED);
		return view;
	}

	@Override
	public String getTitle() { return "Passwort anfordern"; }
}
