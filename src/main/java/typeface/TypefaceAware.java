package typeface;

import at.elsatro.utils.Typeface;

/**
 * A view that takes the app's fonts.
 */
public interface TypefaceAware {
    void setTypeface(Typeface typeface);
}
