/*
 * Robolectric tests for saved search profiles. Each starts from a quick search for one
 * municipality, opens the profile editor from the results screen's floating menu, and checks the
 * outcome through the launcher list, the results count and the content repository. Start.idle runs
 * after UI steps so that posted work finishes before the next action or assertion.
 */
package app.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import app.base.BaseActivity;
import at.elsatro.R;
import at.elsatro.Start;
import at.elsatro.model.SearchProfile;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.ui.filter.quicksearch.QuickSearchItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A search saved as a profile from its results, listed by the launcher, edited, overwritten and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /** The results of a quick search, from the launcher, for flats to rent in the municipality. */
    private static Activity results(String municipality) throws Exception {
        Activity search = Start.open(Start.launch(), "Suche");
        // Picks the suggestion that is a municipality with exactly this text; the quick page's
        // bottom button then starts the results screen, which Start.next returns.
        SearchTest.pick(search, municipality, QuickSearchItem.SearchItemType.MUNICIPALITY);
        SearchTest.page(search, QuickSearchFragment.class).getView().findViewById(R.id.bottomButton).performClick();
        return Start.next(search);
    }

    /** The profile editor that the results' "save search profile" opens. */
    private static Activity editor(Activity results) throws Exception {
        // Clicks the floating button and then its save-profile item, the way a user reaches it.
        results.findViewById(R.id.floatingActionButton).performClick();
        results.findViewById(R.id.floatingMenu_saveSearchProfile).performClick();
        return Start.next(results);
    }

    private static Menu menu(Activity editor) {
        // Save and delete are toolbar actions, so they are run through the toolbar's menu.
        return ((BaseActivity) editor).getToolbar().getMenu();
    }

    private static void saveAs(Activity editor, String name) throws Exception {
        ((EditText) editor.findViewById(R.id.searchProfileNameEditText)).setText(name);
        // Idling after typing lets the editor enable or disable save for the new name before the
        // save action runs.
        Start.idle();
        menu(editor).performIdentifierAction(R.id.action_save, 0);
        Start.idle();
    }

    private static void answerYes() throws Exception {
        // Takes the latest dialog, requires it to be showing and confirms it with the positive
        // button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.idle();
    }

    private static String launcherEntries() throws Exception {
        ListView list = Start.launch().findViewById(android.R.id.list);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Each entry's toString is followed by ';', so the list reads as one string with a
            // trailing separator.
            entries.append(list.getItemAtPosition(i)).append(';');
        }
        return entries.toString();
    }

    private static SearchProfile profile(String name) {
        // Looks the profile up by its name through a new repository.
        return SearchProfile.getSearchProfileWithName(new ContentRepository<SearchProfile>(), name);
    }

    @Test
    public void aSavedSearchIsListedAndOpensItsResults() throws Exception {
        Activity editor = editor(results("Graz"));
        // The search's own description is offered as its name; without a name it can't be saved.
        assertEquals("Wohnung zur Miete", ((EditText) editor.findViewById(R.id.searchProfileNameEditText)).getText().toString());
        ((EditText) editor.findViewById(R.id.searchProfileNameEditText)).setText("");
        Start.idle();
        // An empty name disables the save action.
        assertFalse(menu(editor).findItem(R.id.action_save).isEnabled());
        // A tap on its text saves nothing.
        Start.tap(menu(editor).findItem(R.id.action_save).getActionView());
        Start.idle();
        assertFalse(editor.isFinishing());
        saveAs(editor, "Wohnung Graz");
        assertTrue(editor.isFinishing());
        // The saved profile is listed right after the search entry.
        assertEquals("Suche;Wohnung Graz;Merkliste;Mein ELSATRO;", launcherEntries());

        Activity saved = Start.open(Start.launch(), "Wohnung Graz");
        // Opening the profile from the launcher runs its search again, which finds one result.
        SearchTest.awaitCount(saved, "1 Ergebnisse");
    }

    @Test
    public void savingAnEditedPriceChangesTheResults() throws Exception {
        saveAs(editor(results("Graz")), "Wohnung Graz");
        Activity saved = Start.open(Start.launch(), "Wohnung Graz");
        SearchTest.awaitCount(saved, "1 Ergebnisse");

        Activity editor = editor(saved);
        ((EditText) editor.findViewById(R.id.priceToEditText)).setText("700");
        saveAs(editor, "Wohnung Graz");
        // The editor's result is handed back to the results screen by hand, with its result code
        // and no data, so the results screen can recount.
        ShadowActivity.IntentForResult request = shadowOf(saved).getNextStartedActivityForResult();
        shadowOf(saved).receiveResult(request.intent, shadowOf(editor).getResultCode(), null);
        // With a maximum price of 700 the listing no longer matches, and the stored profile keeps
        // the new price.
        SearchTest.awaitCount(saved, "0 Ergebnisse");
        assertEquals(700, profile("Wohnung Graz").getAmountTo().intValue());
    }

    @Test
    public void renamingToAnExistingNameAsksToOverwriteIt() throws Exception {
        saveAs(editor(results("Graz")), "Wohnung Graz");
        saveAs(editor(results("Leoben")), "Wohnung Leoben");

        Activity editor = editor(Start.open(Start.launch(), "Wohnung Leoben"));
        // Saving the Leoben profile under the name of the Graz profile raises the overwrite
        // question.
        saveAs(editor, "Wohnung Graz");
        assertEquals(editor.getString(R.string.overwrite_search_profile_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        answerYes();
        assertTrue(editor.isFinishing());
        // After the overwrite, the Graz-named profile holds the Leoben profile's municipalities
        // instead of those it was first saved with.
        assertEquals("[61108]", profile("Wohnung Graz").getMunicipalities().toString());
    }

    @Test
    public void aDeletedProfileLeavesTheLauncher() throws Exception {
        saveAs(editor(results("Graz")), "Wohnung Graz");
        Activity editor = editor(Start.open(Start.launch(), "Wohnung Graz"));
        // Deleting asks for confirmation; once it is given, the editor finishes and the launcher
        // is back to its fixed entries.
        menu(editor).performIdentifierAction(R.id.action_delete, 0);
        Start.idle();
        answerYes();
        assertTrue(editor.isFinishing());
        assertEquals("Suche;Merkliste;Mein ELSATRO;", launcherEntries());
    }
}
