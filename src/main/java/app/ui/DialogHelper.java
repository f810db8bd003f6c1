/*
 * Builds and shows alert dialogs through one configurable DialogFragment whose behaviour is set
 * entirely by its arguments Bundle. Each show method checks that the activity exists and is not
 * finishing, creates a fragment through a factory method, shows it under a tag and returns it, or
 * returns null when the activity is gone. onCreateDialog reads the arguments to pick the content
 * (password change, single text input, or title and message) and a button set. Button clicks
 * report back through the target fragment's onActivityResult with an Intent holding the field
 * values, and the positive button is enabled or disabled as the user types.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;

public class DialogHelper {
   /**
    * False for a null activity or one that is finishing; every show method then skips showing and
    * returns null.
    */
   private static boolean isActivityAlive(Activity activity) {
      boolean fallback = false;
      boolean alive = fallback;
      if(activity != null) {
         alive = fallback;
         if(!activity.isFinishing()) {
            alive = true;
         }
      }

      return alive;
   }

   /**
    * Looks up the fragment under the shared tag "dialog" and casts it to AlertDialogFragment, so
    * other fragment types must not use that tag. Returns null when no fragment is attached, and
    * getDialog may itself be null before the dialog is created.
    */
   public static Dialog findDialog(FragmentActivity activity) {
      Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("dialog");
      Dialog dialog;
      if(fragment == null) {
         dialog = null;
      } else {
         dialog = ((DialogHelper.AlertDialogFragment)fragment).getDialog();
      }

      return dialog;
   }

   /**
    * Same lookup for any tag, such as "shouldSyncLocalDataDialog", which findDialog cannot reach.
    */
   public static Dialog findDialogByTag(FragmentActivity activity, String tag) {
      Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
      Dialog dialog;
      if(fragment == null) {
         dialog = null;
      } else {
         dialog = ((DialogHelper.AlertDialogFragment)fragment).getDialog();
      }

      return dialog;
   }

   /**
    * Reads the text that buildResultIntent stored under "editText" when a button was clicked.
    */
   public static String getEditTextExtra(Intent intent) {
      return intent.getStringExtra("editText");
   }

   public static String getStringExtra(Intent intent, String key) {
      return intent.getStringExtra(key);
   }

   /**
    * Error title plus a message from a string resource. The fragment gets request code 1 and no
    * target, so its single OK button just dismisses.
    */
   public static DialogFragment showErrorDialog(FragmentActivity activity, int messageResId) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newMessageInstance(R.string.errorAlertTitle, messageResId);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   /**
    * Same as showErrorDialog but with a ready-made message string, which onCreateDialog prefers
    * over a resource id.
    */
   public static DialogFragment showErrorMessageDialog(FragmentActivity activity, String message) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newTitleMessageInstance(R.string.errorAlertTitle, message);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   /**
    * Shows an empty input set up for email. OK stays disabled until the text passes
    * StringUtil.isValidEmail.
    */
   public static DialogFragment showHintInputDialog(FragmentActivity activity, String hint) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newEditEmailInstance(R.layout.dialog_input, R.id.dialog_editText, hint);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   public static DialogFragment showMessageDialog(FragmentActivity activity, int title, int messageResId) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newMessageInstance(title, messageResId);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   /**
    * Shows the three-field password change layout. OK is enabled only when all fields are filled
    * and both new passwords match.
    */
   public static DialogFragment showPasswordDialog(FragmentActivity activity) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newPasswordInstance(R.layout.dialog_edit_password);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   /**
    * prefill may be null. With allowEmpty false, OK is disabled while the field is empty.
    */
   public static DialogFragment showPrefillInputDialog(FragmentActivity activity, String prefill, String hint, boolean allowEmpty) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newEditTextInstance(R.layout.dialog_input, R.id.dialog_editText, hint, prefill, allowEmpty);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   /**
    * Like showErrorDialog but with the success title.
    */
   public static DialogFragment showSuccessDialog(FragmentActivity activity, int messageResId) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newMessageInstance(R.string.successAlertTitle, messageResId);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   public static DialogFragment showSuccessMessageDialog(FragmentActivity activity, String message) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newTitleMessageInstance(R.string.successAlertTitle, message);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   /**
    * Uses its own tag so it does not collide with dialogs under "dialog". It is made
    * non-cancelable, so back or an outside tap cannot close it and the user must choose one of its
    * two buttons.
    */
   public static DialogFragment showSyncLocalDataDialog(FragmentActivity activity) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newConfirmInstance(R.string.attentionAlertTitle, R.string.login_registration_should_sync_local_data_title, R.string.login_registration_should_sync_local_data_merge_button, R.string.login_registration_should_sync_local_data_discard_local_data_button);
         fragment.show(activity.getSupportFragmentManager(), "shouldSyncLocalDataDialog");
         fragment.setCancelable(false);
         result = fragment;
      }

      return result;
   }

   public static DialogFragment showYesNoDialog(FragmentActivity activity, int messageResId) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         // A title of -1 tells onCreateDialog to show no title.
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newYesNoInstance(-1, messageResId);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   /**
    * Same as showYesNoDialog but with an explicit title resource.
    */
   public static DialogFragment showYesNoDialogWithTitle(FragmentActivity activity, int title, int message) {
      DialogFragment result;
      if(!isActivityAlive(activity)) {
         result = null;
      } else {
         DialogFragment fragment = DialogHelper.AlertDialogFragment.newYesNoInstance(title, message);
         fragment.show(activity.getSupportFragmentManager(), "dialog");
         result = fragment;
      }

      return result;
   }

   /**
    * One fragment type serves every dialog. All configuration lives in getArguments, so it comes
    * back when the fragment is recreated, and the two fields are rebuilt on each onCreateDialog.
    */
   public static class AlertDialogFragment extends DialogFragment {
      /**
       * Set at the end of onCreateDialog; until then setPositiveEnabled has nothing to act on.
       */
      AlertDialog alertDialog;
      /**
       * The inflated custom layout; stays null for plain message dialogs, where field lookups are
       * skipped.
       */
      View dialogView;

      /**
       * Enables OK only when old password, new password and repeat are all non-empty and the two
       * new ones are equal. Example: old "a", new "x", repeat "x" enables; repeat "y" or an empty
       * old field disables.
       */
      private void validatePasswordFields() {
         boolean fallback = false;
         EditText oldPassword = (EditText)this.dialogView.findViewById(R.id.old_password);
         boolean filled;
         // Each field counts only if the one before it is filled, so an empty old password
         // disables OK at once.
         if(oldPassword.getText().length() > 0) {
            filled = true;
         } else {
            filled = false;
         }

         EditText newPassword1 = (EditText)this.dialogView.findViewById(R.id.new_password1);
         boolean newFilled;
         if(filled && newPassword1.getText().length() > 0) {
            newFilled = true;
         } else {
            newFilled = false;
         }

         EditText newPassword2 = (EditText)this.dialogView.findViewById(R.id.new_password2);
         // filled is reused from here on to mean that all three fields are non-empty.
         filled = fallback;
         if(newFilled) {
            filled = fallback;
            if(newPassword2.getText().length() > 0) {
               filled = true;
            }
         }

         // TextUtils.equals compares the text content, so two separate Editables with the same
         // characters match.
         if(filled && TextUtils.equals(newPassword1.getText(), newPassword2.getText())) {
            filled = true;
         } else {
            filled = false;
         }

         this.setPositiveEnabled(filled);
      }

      /**
       * Returns the input field only for instances built with an editTextId above zero, and only
       * after the layout is inflated; the lookup itself always uses dialog_editText. Password and
       * message dialogs store no such id and get null.
       */
      private EditText findEditText() {
         int editTextId = this.getArguments().getInt("editTextId", -1);
         EditText editText;
         if(editTextId > 0 && this.dialogView != null) {
            editText = (EditText)this.dialogView.findViewById(R.id.dialog_editText);
         } else {
            editText = null;
         }

         return editText;
      }

      /**
       * Writes the current field values as extras into the hosting activity's own Intent and
       * returns that same object, so the extras stay on that intent afterwards. Only fields
       * present in the inflated layout are written: a password dialog yields oldPassword,
       * newPassword1 and newPassword2, and a text dialog yields editText.
       */
      private Intent buildResultIntent() {
         Intent intent = this.getActivity().getIntent();
         if(this.dialogView != null) {
            EditText field = (EditText)this.dialogView.findViewById(R.id.old_password);
            if(field != null) {
               intent.putExtra("oldPassword", field.getText().toString());
            }

            field = (EditText)this.dialogView.findViewById(R.id.new_password1);
            if(field != null) {
               intent.putExtra("newPassword1", field.getText().toString());
            }

            field = (EditText)this.dialogView.findViewById(R.id.new_password2);
            if(field != null) {
               intent.putExtra("newPassword2", field.getText().toString());
            }

            field = this.findEditText();
            if(field != null) {
               intent.putExtra("editText", field.getText().toString());
            }
         }

         return intent;
      }

      /**
       * Builds a text-input instance with no prefill and allowEmpty false, then adds the editEmail
       * flag to the bundle just attached. That flag switches on the email input type, the email
       * title and address validation.
       */
      public static DialogHelper.AlertDialogFragment newEditEmailInstance(int layoutId, int editTextId, String hint) {
         DialogHelper.AlertDialogFragment fragment = newEditTextInstance(layoutId, editTextId, hint, null, false);
         Bundle arguments = fragment.getArguments();
         arguments.putBoolean("editEmail", true);
         return fragment;
      }

      /**
       * customLayout is false, but onCreateDialog tests editPassword first, so the password branch
       * is taken. The OK and Cancel labels select the two-button branch.
       */
      public static DialogHelper.AlertDialogFragment newPasswordInstance(int layoutId) {
         DialogHelper.AlertDialogFragment fragment = new DialogHelper.AlertDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putBoolean("editPassword", true);
         arguments.putBoolean("customLayout", false);
         arguments.putInt("layoutId", layoutId);
         arguments.putInt("positiveButtonResourceId", R.string.ok);
         arguments.putInt("negativeButtonResourceId", R.string.cancel);
         fragment.setArguments(arguments);
         return fragment;
      }

      /**
       * No title or message is stored, because the custom layout replaces them.
       */
      public static DialogHelper.AlertDialogFragment newEditTextInstance(int layoutId, int editTextId, String hint, String prefill, boolean allowEmpty) {
         DialogHelper.AlertDialogFragment fragment = new DialogHelper.AlertDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putBoolean("customLayout", true);
         arguments.putInt("layoutId", layoutId);
         arguments.putInt("editTextId", editTextId);
         arguments.putString("hint", hint);
         arguments.putString("prefill", prefill);
         arguments.putBoolean("allowEmpty", allowEmpty);
         arguments.putInt("positiveButtonResourceId", R.string.ok);
         arguments.putInt("negativeButtonResourceId", R.string.cancel);
         fragment.setArguments(arguments);
         return fragment;
      }

      /**
       * No button labels are stored, so onCreateDialog falls back to a single OK button. Request
       * code 1 is set with no target, and the OK handler dismisses when there is no target.
       */
      public static DialogHelper.AlertDialogFragment newMessageInstance(int title, int messageResId) {
         DialogHelper.AlertDialogFragment fragment = new DialogHelper.AlertDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putInt("title", title);
         arguments.putInt("messageResourceId", messageResId);
         fragment.setArguments(arguments);
         fragment.setTargetFragment(null, 1);
         return fragment;
      }

      /**
       * Storing both label ids selects the two-button branch with these custom labels; request
       * code 1 is set.
       */
      public static DialogHelper.AlertDialogFragment newConfirmInstance(int title, int messageResId, int positiveResId, int negativeResId) {
         DialogHelper.AlertDialogFragment fragment = new DialogHelper.AlertDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putInt("title", title);
         arguments.putInt("messageResourceId", messageResId);
         arguments.putInt("positiveButtonResourceId", positiveResId);
         arguments.putInt("negativeButtonResourceId", negativeResId);
         fragment.setArguments(arguments);
         fragment.setTargetFragment(null, 1);
         return fragment;
      }

      /**
       * The message is a ready string. No target fragment is set, so the single OK button
       * dismisses the dialog.
       */
      public static DialogHelper.AlertDialogFragment newTitleMessageInstance(int title, String message) {
         DialogHelper.AlertDialogFragment fragment = new DialogHelper.AlertDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putInt("title", title);
         arguments.putString("message", message);
         fragment.setArguments(arguments);
         return fragment;
      }

      /**
       * The yesNo flag overrides any button labels and gives Yes and No buttons. No target or
       * request code is set here.
       */
      public static DialogHelper.AlertDialogFragment newYesNoInstance(int title, int messageResId) {
         DialogHelper.AlertDialogFragment fragment = new DialogHelper.AlertDialogFragment();
         Bundle arguments = new Bundle();
         arguments.putInt("title", title);
         arguments.putInt("messageResourceId", messageResId);
         arguments.putBoolean("yesNo", true);
         fragment.setArguments(arguments);
         return fragment;
      }

      /**
       * The button exists only once the dialog is shown, so earlier calls do nothing.
       */
      private void setPositiveEnabled(boolean enabled) {
         if(this.alertDialog != null && this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            this.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
         }

      }

      /**
       * Builds the AlertDialog from the arguments in three steps: choose the content (password
       * layout, custom input layout, or title and message), choose the buttons (yes/no, two custom
       * labels, or a single OK), then attach a show listener that sets the first state of OK.
       * Missing int arguments read as 0, except the two label ids, which default to -1 meaning
       * absent.
       */
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         // An absent title reads as 0, not -1, so only an explicit -1 suppresses the title.
         int title = this.getArguments().getInt("title");
         String message = this.getArguments().getString("message");
         int messageResId = this.getArguments().getInt("messageResourceId");
         int positiveResId = this.getArguments().getInt("positiveButtonResourceId", -1);
         int negativeResId = this.getArguments().getInt("negativeButtonResourceId", -1);
         AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
         // Checked before customLayout, so editPassword wins if both flags are set.
         if(this.getArguments().getBoolean("editPassword")) {
            ViewUtils.prepareInputDialog();
            this.dialogView = LayoutInflater.from(this.getActivity()).inflate(this.getArguments().getInt("layoutId"), null);
            EditText field = (EditText)this.dialogView.findViewById(R.id.old_password);
            field.setHint(ELSATROApplication.getInstance().getString(R.string.old_password_hint));
            // Each of the three fields re-runs the full check after every edit, since any one of
            // them can change the result.
            field.addTextChangedListener(new TextWatcher() {
               public void afterTextChanged(Editable editable) {
                  DialogHelper.AlertDialogFragment.this.validatePasswordFields();
               }

               public void beforeTextChanged(CharSequence text, int start, int count, int after) {
               }

               public void onTextChanged(CharSequence text, int start, int before, int count) {
               }
            });
            field = (EditText)this.dialogView.findViewById(R.id.new_password1);
            field.setHint(ELSATROApplication.getInstance().getString(R.string.new_password_hint));
            field.addTextChangedListener(new TextWatcher() {
               public void afterTextChanged(Editable editable) {
                  DialogHelper.AlertDialogFragment.this.validatePasswordFields();
               }

               public void beforeTextChanged(CharSequence text, int start, int count, int after) {
               }

               public void onTextChanged(CharSequence text, int start, int before, int count) {
               }
            });
            field = (EditText)this.dialogView.findViewById(R.id.new_password2);
            field.setHint(ELSATROApplication.getInstance().getString(R.string.repeat_password_hint));
            field.addTextChangedListener(new TextWatcher() {
               public void afterTextChanged(Editable editable) {
                  DialogHelper.AlertDialogFragment.this.validatePasswordFields();
               }

               public void beforeTextChanged(CharSequence text, int start, int count, int after) {
               }

               public void onTextChanged(CharSequence text, int start, int before, int count) {
               }
            });
            // alertDialog is still null here, so this call changes nothing; the show listener
            // repeats the check once the button exists.
            this.validatePasswordFields();
            builder.setView(this.dialogView);
         } else if(this.getArguments().getBoolean("customLayout")) {
            ViewUtils.prepareInputDialog();
            this.dialogView = LayoutInflater.from(this.getActivity()).inflate(this.getArguments().getInt("layoutId"), null);
            EditText editText = this.findEditText();
            if(editText != null) {
               editText.setHint(this.getArguments().getString("hint"));
               // A null prefill leaves the field empty.
               editText.setText(this.getArguments().getString("prefill"));
               Editable text = editText.getText();
               // Moves the cursor to the end of prefilled text so that typing appends; for
               // example, a prefill of 5 characters puts the cursor at 5.
               if(text != null && editText.getText().length() > 0) {
                  editText.setSelection(editText.getText().length());
               }

               if(this.getArguments().getBoolean("editEmail", false)) {
                  // Combines the text class with the email-address variation, which selects an
                  // email keyboard.
                  editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                  TextView titleView = (TextView)this.dialogView.findViewById(R.id.title_textview);
                  if(titleView != null) {
                     titleView.setText(R.string.edit_email_title);
                  }
               }

               // With allowEmpty set, no watcher is added, so OK stays enabled whatever is typed.
               if(!this.getArguments().getBoolean("allowEmpty")) {
                  editText.addTextChangedListener(new TextWatcher() {
                     public void afterTextChanged(Editable editable) {
                        boolean enabled = false;
                        // In email mode an empty field disables OK and otherwise OK follows the
                        // address check. In plain mode OK is enabled once there is at least one
                        // character.
                        if(DialogHelper.AlertDialogFragment.this.getArguments().getBoolean("editEmail", false)) {
                           if(editable.length() <= 0) {
                              DialogHelper.AlertDialogFragment.this.setPositiveEnabled(false);
                           } else {
                              DialogHelper.AlertDialogFragment.this.setPositiveEnabled(StringUtil.isValidEmail(editable));
                           }
                        } else {
                           if(editable.length() > 0) {
                              enabled = true;
                           }

                           DialogHelper.AlertDialogFragment.this.setPositiveEnabled(enabled);
                        }

                     }

                     public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                     }

                     public void onTextChanged(CharSequence text, int start, int before, int count) {
                     }
                  });
               }
            }

            builder.setView(this.dialogView);
         } else {
            if(title != -1) {
               builder.setTitle(title);
            }

            // A message string, when present, wins over messageResourceId.
            if(message != null) {
               builder.setMessage(message);
            } else {
               builder.setMessage(messageResId);
            }
         }

         if(this.getArguments().getBoolean("yesNo", false)) {
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // RESULT_OK or RESULT_CANCELED is delivered to the target fragment with the
                  // current field values.
                  AlertDialogFragment.this.getTargetFragment().onActivityResult(AlertDialogFragment.this.getTargetRequestCode(), Activity.RESULT_OK, DialogHelper.AlertDialogFragment.this.buildResultIntent());
               }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  AlertDialogFragment.this.getTargetFragment().onActivityResult(AlertDialogFragment.this.getTargetRequestCode(), Activity.RESULT_CANCELED, DialogHelper.AlertDialogFragment.this.buildResultIntent());
               }
            });
         } else if(positiveResId != -1 && negativeResId != -1) {
            builder.setPositiveButton(positiveResId, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // ViewUtils.onDialogButtonClicked runs before the result is delivered, for both
                  // buttons of this pair.
                  ViewUtils.onDialogButtonClicked();
                  AlertDialogFragment.this.getTargetFragment().onActivityResult(AlertDialogFragment.this.getTargetRequestCode(), Activity.RESULT_OK, DialogHelper.AlertDialogFragment.this.buildResultIntent());
               }
            });
            builder.setNegativeButton(negativeResId, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  ViewUtils.onDialogButtonClicked();
                  AlertDialogFragment.this.getTargetFragment().onActivityResult(AlertDialogFragment.this.getTargetRequestCode(), Activity.RESULT_CANCELED, DialogHelper.AlertDialogFragment.this.buildResultIntent());
               }
            });
         } else {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  // Without a target, OK only dismisses; an exception from dismiss is swallowed
                  // and the click ends.
                  if(AlertDialogFragment.this.getTargetFragment() != null) {
                     AlertDialogFragment.this.getTargetFragment().onActivityResult(AlertDialogFragment.this.getTargetRequestCode(), Activity.RESULT_OK, DialogHelper.AlertDialogFragment.this.buildResultIntent());
                  } else {
                     try {
                        dialog.dismiss();
                     } catch (Exception e) {
                        return;
                     }
                  }

               }
            });
         }

         // Stored in the field that setPositiveEnabled and the show listener use.
         this.alertDialog = builder.create();
         this.alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Runs once the buttons exist and sets OK's first state: the password check, or for a
            // required input field, enabled only if it already has text. Email fields are not
            // address-checked here, but email instances start empty, so OK starts disabled.
            public void onShow(DialogInterface dialog) {
               if(DialogHelper.AlertDialogFragment.this.getArguments().getBoolean("editPassword")) {
                  DialogHelper.AlertDialogFragment.this.validatePasswordFields();
               } else {
                  EditText editText = DialogHelper.AlertDialogFragment.this.findEditText();
                  if(editText != null && !DialogHelper.AlertDialogFragment.this.getArguments().getBoolean("allowEmpty")) {
                     boolean enabled;
                     if(editText.length() > 0) {
                        enabled = true;
                     } else {
                        enabled = false;
                     }

                     DialogHelper.AlertDialogFragment.this.setPositiveEnabled(enabled);
                  }

               }
            }
         });
         return this.alertDialog;
      }
   }
}
