package styles;

import at.elsatro.R;

/**
 * The attributes that the custom views read from their layouts, in alphabetical order of name.
 */
public class StyleAttrs {
    public static final int[] DE_INCREASE_VIEW = R.styleable.DeIncreaseView;
    public static final int[] label = R.styleable.Label;
    public static final int[] multiLineLayout = R.styleable.MultiLineLayout;
}
