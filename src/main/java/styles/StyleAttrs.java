package styles;

import at.elsatro.R;

/**
 * The attributes that the custom views read from their layouts, in alphabetical order of name.
 */
public class StyleAttrs {
    /**
     * Listed by name, as DeIncreaseView reads them: title comes from appcompat, so the ids are
     * not in this order.
     */
    public static final int[] DE_INCREASE_VIEW = {R.attr.fontSize, R.attr.prefix, R.attr.textColor, R.attr.title, R.attr.unit};
    public static final int[] label = R.styleable.Label;
    public static final int[] multiLineLayout = R.styleable.MultiLineLayout;
}
