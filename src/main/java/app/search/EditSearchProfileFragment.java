/*
 * Edits a stored search profile on top of DetailSearchFragment's form and adds save, done and
 * delete actions to the action bar. The EXTRA_EDIT_CRITERIA flag in the activity intent picks the
 * mode. When it is set, the name row and the save and delete actions are hidden, only done stays
 * visible, and no implicit name is used. When it is not set, done is hidden and save is enabled
 * only while a name is typed. Saving checks whether the typed name is already taken and asks
 * before overwriting through OverwriteSearchProfileDialogFragment, which calls back into its
 * target fragment. A finished save or delete closes the activity and resets the Geographicals and
 * EstateTypesAndTagsSelector singletons.
 */
package app.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import at.elsatro.R;
import app.db.search.BaseTables;
import at.elsatro.model.Geographicals;
import at.elsatro.model.SearchProfile;
import at.elsatro.ui.filter.EstateTypesAndTagsSelector;
import app.ui.DialogHelper;
import app.ui.ViewUtils;
import at.elsatro.utils.Typeface;

public class EditSearchProfileFragment extends DetailSearchFragment {

	/**
	 * Intent extra that selects the criteria-only mode. It is read from the activity's intent, not
	 * from the fragment arguments.
	 */
	public final static String EXTRA_EDIT_CRITERIA = EditSearchProfileFragment.class.getCanonicalName() + ".editcriteria";

	private void saveSearchProfile(SearchProfile oldSearchProfile) {
		EditText editText = (EditText) getView().findViewById(R.id.searchProfileNameEditText);
		// A name change means the old profile had a name and the field now differs. For example,
		// old "Wien" with the field set to "Graz" is a change. An old profile whose name is null
		// counts as unchanged.
		boolean haveNameChange = oldSearchProfile != null && oldSearchProfile.getName() != null && !oldSearchProfile.getName().equals(editText.getText().toString());

		// With no stored profile at all, the save is treated like a rename, so the new name is
		// still checked for clashes.
		if (!haveNameChange)
			haveNameChange = oldSearchProfile == null;

		if (haveNameChange) {
			// If another profile already uses the typed name, nothing is saved yet and the user is
			// asked whether to overwrite it. A yes saves and then finishes the activity.
			if (!SearchProfile.searchProfileWithNameExists(searchProfileStore, editText.getText().toString())) {
				saveAndGetUri();
				getLifecycleActivity().setResult(Activity.RESULT_OK);
				getLifecycleActivity().finish();
				// The singletons are cleared after a save so that the next search screen starts
				// with no selections.
				Geographicals.resetInstance();
				EstateTypesAndTagsSelector.reset();
			} else {
				showOverwriteDialog(true, false);
			}
		} else {
			saveAndGetUri();
			getLifecycleActivity().setResult(Activity.RESULT_OK);
			getLifecycleActivity().finish();
			Geographicals.resetInstance();
			EstateTypesAndTagsSelector.reset();
		}
	}

	/**
	 * Writes the current form values from buildSearchParams into the profile returned by
	 * loadSearchProfile, then parses that profile's stored URI string.
	 */
	private Uri saveAndGetUri() {
		SearchProfile currentSearchProfile = loadSearchProfile();
		currentSearchProfile.updateSearchProfile(buildSearchParams());
		return Uri.parse(currentSearchProfile.getUri());
	}

	private void setupMenuItem(int menuItemTitle, final MenuItem item) {
		// The item gets a custom layout as its action view. Clicks on that view are forwarded to
		// onOptionsItemSelected below, so the custom item still triggers its normal action.
		MenuItemCompat.setActionView(item, R.layout.default_menu_item);

		View actionView = MenuItemCompat.getActionView(item);

		ViewUtils.setTypeface(actionView, Typeface.SourceSansProRegular);

		TextView textView = (TextView) actionView.findViewById(R.id.textView);
		textView.setText(menuItemTitle);

		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(item);
			}
		});
	}

	@Override
	protected boolean isEditMode() {
		return true;
	}

	@Override
	protected boolean shouldUseImplicitName() {
		// Only the normal edit mode uses an implicit name. In criteria mode this returns false.
		return !getLifecycleActivity().getIntent().getBooleanExtra(EXTRA_EDIT_CRITERIA, false);
	}

	private void overwriteSearchProfile(Bundle arguments) {
		EditText editText = (EditText) getView().findViewById(R.id.searchProfileNameEditText);
		// The profile that owns the typed name receives the form values. This is the clashing
		// profile, not the one originally loaded for editing.
		SearchProfile searchProfile = SearchProfile.getSearchProfileWithName(searchProfileStore, editText.getText().toString());
		searchProfile.updateSearchProfile(buildSearchParams());

		// The flags come from the dialog's arguments. Saving sets finishActivity, so the activity
		// is closed. startSearchResultActivity instead opens the results for the overwritten
		// profile.
		if (arguments.getBoolean("finishActivity")) {
			getLifecycleActivity().setResult(Activity.RESULT_OK);
			getLifecycleActivity().finish();
		} else if (arguments.getBoolean("startSearchResultActivity")) {
			openSearchResults(Uri.parse(searchProfile.getUri()));
		}
	}

	private void showOverwriteDialog(boolean finishActivity, boolean startSearchResult) {
		// The flags are stored in the dialog's arguments rather than in fields, so they travel
		// with the dialog fragment.
		Bundle arguments = new Bundle();
		if (startSearchResult)
			arguments.putBoolean("startSearchResultActivity", true);

		if (finishActivity)
			arguments.putBoolean("finishActivity", true);

		OverwriteSearchProfileDialogFragment fragment = new OverwriteSearchProfileDialogFragment();
		fragment.setArguments(arguments);
		// This fragment is set as the target with request code 1. The dialog reaches it through
		// getTargetFragment when the user answers yes.
		fragment.setTargetFragment(this, 1);
		fragment.show(getLifecycleActivity().getSupportFragmentManager(), "ShouldOverwriteSearchProfileAlertDialogFragment");
	}

	public static class OverwriteSearchProfileDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.overwrite_search_profile_dialog_title);
			builder.setMessage(R.string.overwrite_search_profile_dialog_message);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Any exception thrown by dismiss is swallowed so the overwrite still runs.
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// Ignored
					}
					EditSearchProfileFragment targetFragment = (EditSearchProfileFragment) getTargetFragment();
					// If the target fragment no longer exists, the yes answer does nothing.
					if (targetFragment != null)
						targetFragment.overwriteSearchProfile(getArguments());
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// Ignored
					}
				}
			});
			return builder.create();
		}
	}

	protected boolean isNameEntered() {
		EditText editText = (EditText) getView().findViewById(R.id.searchProfileNameEditText);

		// Any non-empty text counts as a name, including text made only of spaces.
		return editText.getText() != null && editText.getText().length() > 0;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clears whatever the superclass added, so the menu holds only this fragment's items.
		menu.clear();

		if (isEditMode()) {
			inflater.inflate(R.menu.edit_search_filter, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The stored profile is loaded before the switch, because both save and done compare
		// against it for a name change.
		SearchProfile oldSearchProfile = loadSearchProfile();
		switch (item.getItemId()) {
		case R.id.action_save:
			saveSearchProfile(oldSearchProfile);
			return true;
		case R.id.action_done:
			saveSearchProfile(oldSearchProfile);
			return true;
		case R.id.action_delete:
			// The answer goes to this fragment as target with request code 2.
			DialogFragment dialog = DialogHelper.showYesNoDialog(getLifecycleActivity(), R.string.delete_search_profile_confirmation_message);
			dialog.setTargetFragment(this, 2);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A yes to the delete question removes the profile and closes the screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A no answer and any other request code are passed on to DetailSearchFragment.
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// Deletes through the content resolver, using the search profile table's sync URI with
			// the loaded profile's _id appended.
			getLifecycleActivity().getContentResolver().delete(ContentUris.withAppendedId(BaseTables.searchProfileTable.getSyncUri(), loadSearchProfile().get_id()), null, null);
			Geographicals.resetInstance();
			EstateTypesAndTagsSelector.reset();
			getLifecycleActivity().finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu set-up below needs the view, because isNameEntered reads the name EditText.
		// Before the view exists, only the superclass runs.
		if (getView() == null) {
			super.onPrepareOptionsMenu(menu);
			return;
		}

		MenuItem save = menu.findItem(R.id.action_save);
		setupMenuItem(R.string.action_save, save);
		MenuItem delete = menu.findItem(R.id.action_delete);
		setupMenuItem(R.string.action_delete, delete);
		MenuItem done = menu.findItem(R.id.action_done);
		setupMenuItem(R.string.action_done, done);

		if (isEditMode()) {
			boolean editCriteria = getLifecycleActivity().getIntent().getBooleanExtra(EXTRA_EDIT_CRITERIA, false);
			if (editCriteria) {
				save.setVisible(false);
				delete.setVisible(false);
			} else {
				if (isNameEntered()) {
					// Both the menu item and its action view are enabled or disabled together,
					// because clicks arrive through the action view.
					save.setEnabled(true);
					save.getActionView().setEnabled(true);
				} else {
					save.setEnabled(false);
					save.getActionView().setEnabled(false);
				}
				done.setVisible(false);
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		boolean editCriteriaMode = getLifecycleActivity().getIntent().getBooleanExtra(EXTRA_EDIT_CRITERIA, false);

		if (editCriteriaMode) {
			// In criteria mode the profile name cannot be edited, so its row is removed from the
			// layout.
			getView().findViewById(R.id.searchProfileNameRow).setVisibility(View.GONE);
		}
	}

}
