/*
 * Starts the app from its manifest launcher and checks what the first screen shows: its four
 * texts, the nine imported regions and one account of the app's type. It then opens the watch list
 * through the launcher's list.
 */
package at.elsatro;

import android.accounts.AccountManager;
import android.app.Activity;

import at.elsatro.model.Region;
import at.elsatro.ui.WatchListActivity;
import at.elsatro.ui.navigation.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher that the manifest names starts with the application's set-up done and opens its entries. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void theLauncherListsTheScreensAndOpensOne() throws Exception {
        // launch() first resets process state, then resolves and starts the launcher activity.
        Activity launcher = Start.launch();
        assertTrue(launcher instanceof NavigationActivity);
        // Texts come in view-tree order, skipping views that are not visible and empty texts.
        assertEquals(Arrays.asList("ELSATRO", "Suche", "Merkliste", "Mein ELSATRO"), Start.texts(launcher.getWindow().getDecorView()));
        assertEquals(9, Region.findAll().size());
        assertEquals(1, AccountManager.get(launcher).getAccountsByType("at.elsatro.account").length);
        // open() clicks the entry titled "Merkliste" and starts the activity that the click
        // requested.
        assertTrue(Start.open(launcher, "Merkliste") instanceof WatchListActivity);
    }
}
