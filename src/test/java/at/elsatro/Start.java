/*
 * Drives the app under Robolectric the way Android would. freshProcess() resets process-wide
 * state, and launch() resolves the manifest's launcher and starts it. open() and next() follow the
 * activity starts the app records, while idle() runs recorded service starts and the main looper.
 * texts() and screenshot() read the screen. Other tests use these static helpers: after an action
 * that starts work, they call idle() or await() repeatedly, because Robolectric only records
 * service starts and background threads need time to post their results. The start() test writes
 * target/start.png and prints the launcher's texts.
 */
package at.elsatro;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import org.robolectric.util.ReflectionHelpers;

import at.elsatro.model.Geographicals;
import at.elsatro.service.SearchServiceHelper;
import at.elsatro.ui.filter.EstateTypesAndTagsSelector;

import standin.StandInServer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, as Android does it: the launcher activity is resolved from
 * the manifest and started; the screen is written to target/start.png and its texts are printed.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** A new process: the app's process-wide state starts empty (Robolectric keeps static fields). */
    public static void freshProcess() throws Exception {
        // The server comes up first, because any app code run after the reset may call it.
        StandInServer.start();
        // Queued search intents in the SearchServiceHelper singleton would otherwise carry over
        // from a previous test.
        ReflectionHelpers.<List<?>>getField(SearchServiceHelper.getInstance(), "pendingIntents").clear();
        Geographicals.resetInstance();
        EstateTypesAndTagsSelector.reset();
    }

    public static Activity launch() throws Exception {
        freshProcess();
        // ACTION_MAIN with the LAUNCHER category, limited to this package, resolves to the
        // activity the manifest marks as the launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // An explicit component on the intent matches what the activity receives on a real launch.
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Runs work posted during create, start and resume before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the launcher's entry with this title. */
    public static Activity open(Activity launcher, String title) throws Exception {
        ListView list = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares each adapter item with the title by equals, so the items must be the title
            // strings themselves.
            if (list.getItemAtPosition(i).equals(title)) {
                // Clicking with a null view still calls the list's item click listener for that
                // position.
                list.performItemClick(null, i, 0);
            }
        }
        return next(launcher);
    }

    /** Starts the activity that this one started last, as Android does. */
    public static Activity next(Activity from) throws Exception {
        // Takes the recorded intent off Robolectric's queue, so each started activity is returned
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built with the recorded intent, so its extras reach the new activity.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the services that the app started, as Android does (Robolectric only records them), and the main looper. */
    public static void idle() throws Exception {
        Intent intent;
        // Takes recorded service starts off the queue until none are left, including starts made
        // by services run in this loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each intent gets a newly created service receiving one start command with flags 0
            // and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep lets background threads advance between rounds; callers repeat idle()
        // while they wait.
        Thread.sleep(10);
    }

    /** Waits, running the app, until the condition holds. */
    public static void await(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds, each sleeping at least 10 ms, then the condition must hold or the
        // assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A finger's tap on the view, as the touch screen delivers it. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same time at (1, 1) in the view's coordinates, so the tap lands in
        // the view's top-left corner.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden screens add no
        // texts.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Pre-order, depth-first: a view's own text comes before its children's texts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        screenshot(activity, "target/start.png");
        System.out.println("Screen " + activity.getClass().getName() + " (target/start.png):");
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
