/*
 * Reads the typeface attribute from a layout's attribute set and, only when it is present, gives
 * the view the matching app font; the attribute's integer picks a constant by its position in the
 * Typeface enum.
 */
package typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import at.elsatro.R;
import at.elsatro.utils.Typeface;

/**
 * Reads the typeface attribute of a layout and gives the view that font.
 */
public class TypefaceAttributes {

    public static void applyFromAttributes(Context context, AttributeSet attrs, TypefaceAware view) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TypefaceAware, 0, 0);
        try {
            if (a.hasValue(R.styleable.TypefaceAware_typeface)) {
                // The attribute's enum values must follow the order of Typeface's constants, since
                // 0 selects the first one.
                view.setTypeface(Typeface.values()[a.getInt(R.styleable.TypefaceAware_typeface, 0)]);
            }
        } finally {
            // Recycling in finally returns the TypedArray even if setTypeface throws.
            a.recycle();
        }
    }
}
