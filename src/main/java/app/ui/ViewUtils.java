/*
 * Gives views sizes, fonts and keyboard control through the static application context held by
 * ELSATROApplication, so its onCreate must have run before any of these helpers. Display metrics
 * are read again on every size call, while loaded fonts stay cached in a static map for the life
 * of the process. setTypeface walks a view tree and gives each TextView it reaches the cached
 * font.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

import at.elsatro.ELSATROApplication;
import at.elsatro.utils.Typeface;

/**
 * Helpers for sizes, fonts and the keyboard, on the application context's display.
 */
public class ViewUtils {

    /**
     * Holds one font per Typeface constant; a null value records a failed load so that asset is
     * not tried again.
     */
    private static final Map<Typeface, android.graphics.Typeface> typefaces = new EnumMap<>(Typeface.class);
    /**
     * Each size helper calls initialize first, so the values follow display changes such as a
     * rotation.
     */
    private static DisplayMetrics metrics;

    public static void initialize() {
        metrics = ELSATROApplication.context.getResources().getDisplayMetrics();
    }

    /**
     * Example: at a density of 2.0, 8 dp gives 16 px.
     */
    public static float dpToPx(float dp) {
        initialize();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static float getScreenWidth() {
        initialize();
        return metrics.widthPixels;
    }

    public static float getScreenHeight() {
        initialize();
        return metrics.heightPixels;
    }

    /**
     * The height of the toolbar over the content.
     */
    public static int getTopInset(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, value.data holds the dimension itself, which is then turned into
        // pixels on the activity's own display.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
    }

    public static View createSpacer(int widthDp) {
        View spacer = new View(ELSATROApplication.context);
        // The int cast rounds the width down, and the height fills the parent; these parameters
        // take effect when the parent is a LinearLayout.
        spacer.setLayoutParams(new LinearLayout.LayoutParams((int) dpToPx(widthDp), ViewGroup.LayoutParams.MATCH_PARENT));
        return spacer;
    }

    /**
     * The font from assets/fonts, or null when it can't be loaded.
     */
    public static android.graphics.Typeface getTypeface(Typeface typeface) {
        // containsKey is used instead of a null check so that a cached null from a failed load
        // counts as already tried.
        if (!typefaces.containsKey(typeface)) {
            try {
                // The asset path is "fonts/" plus the constant's name plus ".ttf".
                typefaces.put(typeface, android.graphics.Typeface.createFromAsset(ELSATROApplication.context.getAssets(), "fonts/" + typeface.name() + ".ttf"));
            } catch (RuntimeException e) {
                typefaces.put(typeface, null);
            }
        }
        return typefaces.get(typeface);
    }

    /**
     * Gives the view, or every text view below it, the font.
     */
    public static void setTypeface(View view, Typeface typeface) {
        // TextView is tested before ViewGroup, and subclasses such as Button count as text views;
        // a view that is neither is left unchanged.
        if (view instanceof TextView) {
            android.graphics.Typeface face = getTypeface(typeface);
            if (face != null) {
                ((TextView) view).setTypeface(face);
            }
        } else if (view instanceof ViewGroup) {
            // The recursion reaches every level of nesting below the view.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setTypeface(((ViewGroup) view).getChildAt(i), typeface);
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (activity != null && activity.getCurrentFocus() != null) {
            hideKeyboard(activity.getCurrentFocus());
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Nothing to prepare: the dialog's fields come from its layout.
     */
    public static void prepareInputDialog() {
    }

    /**
     * Nothing to do before a dialog button's result is delivered.
     */
    public static void onDialogButtonClicked() {
    }

    /**
     * Nothing to do once the focus has moved.
     */
    public static void afterFocusChange() {
    }
}
