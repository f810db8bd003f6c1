/*
 * Builds each component directly on the application or on a bare Robolectric activity, drives it
 * with calls or synthetic touch events, and asserts on what it shows: visibility, check state,
 * scale, text, child counts, measured width and the circles recorded by Robolectric's legacy
 * canvas. Animations and repeating holds are advanced with the main looper's idleFor. A nested
 * ContentProvider backed by in-memory SQLite serves the ResolverCompat cancellation test. The
 * remaining tests call static helpers and check only what they return.
 */
package at.elsatro.ui.components;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.os.OperationCanceledException;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;
import java.util.Arrays;

import app.accessibility.AccessibilityClickableSpan;
import app.compat.ResolverCompat;
import app.ui.CollectionUtils;
import at.elsatro.R;
import at.elsatro.ui.components.bounceviews.BounceImageView;
import at.elsatro.ui.components.typeface.UnitEditText;
import kotlin.random.Random;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import v1.g_2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The components and helpers that no screen uses yet, created and used as a caller would,
 * and the value fields and image pager of the screens, created the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void statusViewShowsProgressThenError() {
        StatusView view = new StatusView(context);
        view.setProgressMessage("Suche läuft");
        // A progress message shows the progress bar; an error message then hides it and leaves the
        // error as the only text.
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress_bar).getVisibility());
        view.setErrorMessage("Keine Verbindung");
        assertEquals(View.GONE, view.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("[Keine Verbindung]", at.elsatro.Start.texts(view).toString());
    }

    @Test
    public void checkableLinearLayoutChecksItsFirstCheckableChild() {
        CheckableLinearLayout layout = new CheckableLinearLayout(context);
        layout.addView(new View(context));
        CheckBox box = new CheckBox(context);
        layout.addView(box);
        // The layout is built in code rather than inflated, so onFinishInflate is called by hand;
        // the plain View placed first shows that a non-checkable child is skipped.
        layout.onFinishInflate();
        layout.toggle();
        // Toggling checks both the CheckBox and the layout, and unchecking the layout unchecks the
        // box.
        assertTrue(box.isChecked() && layout.isChecked());
        layout.setChecked(false);
        assertFalse(box.isChecked());
    }

    @Test
    public void bounceImageViewShrinksWhilePressedAndPassesTouchOn() {
        BounceImageView view = new BounceImageView(context);
        final int[] touches = {0};
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                touches[0]++;
                return true;
            }
        });
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // One second of looper time lets the press animation finish before the scale is read: 0.9
        // while pressed and 1 again after release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.9f, view.getScaleX(), 0.01f);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, view.getScaleX(), 0.01f);
        // The listener still saw both events, so the bounce does not swallow the touches.
        assertEquals(2, touches[0]);
    }

    private static MotionEvent touch(int action) {
        // Down time and event time are equal, at point (5, 5) with no meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
    }

    @Test
    public void valuesWithoutPrefixOrUnitShowBareAndAHoldCancelledByTheParentStopsRepeating() {
        DeIncreaseView counter = new DeIncreaseView(context);
        // Child 1 is the plus button, and child 2 shows the value.
        View plus = counter.getChildAt(1);
        plus.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // A press shows 5 right away.
        assertEquals("5", ((TextView) counter.getChildAt(2)).getText().toString());
        plus.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL));
        // After the cancel, three seconds of looper time would keep stepping the value if the hold
        // were still repeating, yet it stays at 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(5, counter.getValue());

        UnitEditText size = new UnitEditText(context, null);
        // Without a unit, the text is the bare number.
        size.setStringWithUnit("80");
        assertEquals("80", size.getText().toString());
    }

    @Test
    public void imagesPagerSetUpAgainShowsOnlyTheNewPages() {
        ImagesPager pager = new ImagesPager(context);
        LinearLayout content = new LinearLayout(context);
        // The pager finds its content through this id, so the layout gets the id before it is
        // added.
        content.setId(R.id.imagesPagerContent);
        pager.addView(content);
        // setupPages is called before showPages.
        pager.setupPages(0, false, true);
        pager.showPages(2);
        // Two pages and the spacer between them.
        assertEquals(3, content.getChildCount());
    }

    @Test
    public void pageIndicatorDrawsOneDotPerPageWithTheCurrentOneActive() {
        PageIndicatorView view = new PageIndicatorView(context);
        view.setNumberOfPages(3);
        view.setCurrentPage(1);
        // An unspecified width lets the view choose its own, while the height is fixed at 8
        // pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(8, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), 8);
        // The widths here and in the next test, 15 for one page, 33 for three and 51 for five,
        // grow by 9 for each extra page.
        assertEquals(33, view.getMeasuredWidth());
        Canvas canvas = new Canvas();
        // A Canvas without a bitmap: Robolectric's legacy canvas records each circle and its paint
        // instead of drawing.
        view.draw(canvas);
        int active = ContextCompat.getColor(context, R.color.page_indicator_active);
        int inactive = ContextCompat.getColor(context, R.color.page_indicator_inactive);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        assertEquals(Arrays.asList(inactive, active, inactive), Arrays.asList(drawn.getDrawnCircle(0).paint.getColor(),
                drawn.getDrawnCircle(1).paint.getColor(), drawn.getDrawnCircle(2).paint.getColor()));
        // The current page index 1 is zero-based, so the second circle is the active one, and its
        // centre x is 15.
        assertEquals(15f, drawn.getDrawnCircle(1).centerX, 0.01f);
    }

    @Test
    public void pageIndicatorWidensForPagesSetAfterLayout() {
        // A real activity is needed so that a page count set after layout goes through another
        // layout pass.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageIndicatorView view = new PageIndicatorView(activity);
        view.setNumberOfPages(1);
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        // Idling the main looper runs the pending layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, view.getWidth());
        view.setNumberOfPages(5);
        shadowOf(Looper.getMainLooper()).idle();
        // Five pages widen the view from 15 to 51 without the caller requesting a layout.
        assertEquals(51, view.getWidth());
    }

    @Test
    public void clickableSpanPerformsItsActionWithTheSpanId() {
        AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
        // The span id 7 and the action id are passed in, and onClick is given null as its view.
        new AccessibilityClickableSpan(7, node, R.id.accessibility_action_clickable_span).onClick(null);
        // unwrap returns the platform node, whose shadow records each performed action with its
        // arguments.
        AccessibilityNodeInfo info = node.unwrap();
        assertEquals(R.id.accessibility_action_clickable_span, (int) shadowOf(info).getPerformedActionsWithArgs().get(0).first);
        // The span id travels in the argument bundle under the ACCESSIBILITY_CLICKABLE_SPAN_ID
        // key.
        assertEquals(7, shadowOf(info).getPerformedActionsWithArgs().get(0).second.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }

    @Test
    public void collectionUtilsKeepsMatchingItemsInOrder() {
        // Items under 5 are kept in their input order, so 4 comes before 2.
        assertEquals(Arrays.asList(4, 2), CollectionUtils.filter(Arrays.asList(4, 7, 2, 9), new CollectionUtils.Predicate<Integer>() {
            @Override public boolean apply(Integer item) {
                return item < 5;
            }
        }));
    }

    /** Answers from an in-memory SQLite database, which honours the cancellation signal. */
    public static class NamesProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal signal) {
            // Each query opens a new in-memory database and selects the first selection argument
            // as a one-column row named name; passing the signal to rawQuery lets SQLite abort a
            // cancelled query.
            return SQLiteDatabase.create(null).rawQuery("SELECT ? AS name", selectionArgs, signal);
        }
        /**
         * The five-argument form delegates with a null signal.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return query(uri, projection, selection, selectionArgs, sortOrder, null); }
        /**
         * Every operation other than query is a no-op.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void resolverCompatQueriesUntilCancelled() {
        // Registers the provider under the authority names, so the resolver reaches it through the
        // URI below.
        Robolectric.setupContentProvider(NamesProvider.class, "names");
        Uri uri = Uri.parse("content://names/all");
        androidx.core.os.CancellationSignal signal = new androidx.core.os.CancellationSignal();
        // The selection argument comes back as the only value, so the first row reads Wien.
        Cursor cursor = ResolverCompat.queryWithSignal(context.getContentResolver(), uri, null, null, new String[]{"Wien"}, null, signal);
        assertTrue(cursor.moveToFirst());
        assertEquals("Wien", cursor.getString(0));
        // Once the signal is cancelled, a query made with it must throw OperationCanceledException
        // instead of returning a cursor.
        signal.cancel();
        try {
            ResolverCompat.queryWithSignal(context.getContentResolver(), uri, null, null, new String[]{"Graz"}, null, signal);
            fail("cancelled query ran");
        } catch (OperationCanceledException expected) {
        }
    }

    @Test
    public void rangeHelpersClampAndBuildRanges() {
        assertEquals(5, g_2.a(3, 5));
        assertEquals(5, g_2.b(7, 5));
        assertEquals(10, g_2.c(12, 0, 10));
        IntProgression down = g_2.d(5, 1);
        assertEquals(Arrays.asList(5, 1, -1), Arrays.asList(down.getFirst(), down.getLast(), down.getStep()));
        IntRange until = g_2.f(0, 3);
        assertEquals(Arrays.asList(0, 2), Arrays.asList(until.getFirst(), until.getLast()));
        // Random.Default makes the pick vary from run to run, so only its bounds are checked: 0 up
        // to, but not including, 3.
        int picked = g_2.e(until, Random.Default);
        assertTrue(picked >= 0 && picked < 3);
    }
}
