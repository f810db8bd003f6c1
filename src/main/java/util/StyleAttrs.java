package util;

import at.elsatro.R;

/**
 * The attribute that UnitEditText reads from its layout.
 */
public class StyleAttrs {
    public static final int[] UNIT_ATTRS = R.styleable.UnitEditText;
}
