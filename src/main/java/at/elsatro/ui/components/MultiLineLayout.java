/*
 * Wraps its children into rows from left to right. onMeasure measures each visible child, starts a
 * new row when the next child plus the right padding would pass the available width, and stores
 * the total height in contentHeight. onLayout repeats the same wrapping with the real width and
 * uses contentHeight to center the block vertically, so it depends on a measure pass having run
 * first. Spacing comes from XML or defaults to 4 dp.
 */
package at.elsatro.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import at.elsatro.R;

import app.ui.ViewUtils;

import styles.StyleAttrs;

public class MultiLineLayout extends ViewGroup {

    public static final int DEFAULT_CHILD_SPACING = (int)ViewUtils.dpToPx(4);
    public static final int DEFAULT_ROW_SPACING = (int)ViewUtils.dpToPx(4);

    int rowSpacing = DEFAULT_ROW_SPACING;
    int childSpacing = DEFAULT_CHILD_SPACING;
    /**
     * Content height, padding included, from the last measure pass.
     */
    int contentHeight = 0;

    public MultiLineLayout(Context context) {
        super(context);
    }

    public MultiLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public MultiLineLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                StyleAttrs.multiLineLayout,
                0, 0);

        try {
            // getDimension returns pixels as a float; the cast truncates them.
            this.childSpacing = (int)a.getDimension(R.styleable.MultiLineLayout_childSpacing, DEFAULT_CHILD_SPACING);
            this.rowSpacing = (int)a.getDimension(R.styleable.MultiLineLayout_rowSpacing, DEFAULT_ROW_SPACING);
        } finally {
            a.recycle();
        }
    }

    public int getChildSpacing() {
        return childSpacing;
    }

    public int getRowSpacing() {
        return rowSpacing;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        if (count <= 0) {
            return;
        }

        // The wrap test below uses r - l, the width actually given, which can differ from the
        // width used in measuring.
        int height = b - t;
        int currentX = getPaddingLeft();
        int currentY = getPaddingTop();
        // center the content vertically when there is spare room
        if (height > contentHeight) {
            // The offset is added on top of the top padding. For example, with a height of 200,
            // contentHeight 120 and paddingTop 10, currentY = max(10, 10 + 40) = 50.
            currentY = Math.max(getPaddingTop(), currentY + (height - contentHeight) / 2);
        }

        int tallestChild = 0;

        for (int i = 0; i < count; i++) {

            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            final int childw = child.getMeasuredWidth();
            if (currentX + childw + getPaddingRight() > r - l) {
                currentY = currentY + tallestChild + rowSpacing;
                currentX = getPaddingLeft();
                // A new row starts with its first child's height as the tallest so far.
                tallestChild = child.getMeasuredHeight();
            } else {
                tallestChild = Math.max(tallestChild, child.getMeasuredHeight());
            }

            // Each child gets the row's tallest height so far, not its own height. With heights 20
            // and then 30 in one row, the first child is laid out 20 tall and the second 30 tall.
            child.layout(currentX, currentY, currentX + childw, currentY + tallestChild);

            // Spacing is added after every child. The wrap test adds no spacing after the
            // candidate itself: with a width of 100, no padding, spacing 4 and two children 48
            // wide, the second one starts at 52 and ends at exactly 100, so it stays on the row.
            currentX = currentX + childw + childSpacing;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        // Under an UNSPECIFIED spec this size can be 0; every child then passes the wrap test and
        // sits on a row of its own.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

        int currentHeight = 0;
        int currentX = getPaddingLeft();
        int currentY = getPaddingTop();

        int tallestChild = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != ViewGroup.GONE) {

                // Children are measured with this view's own specs, with padding taken off by
                // measureChild.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                final int childw = child.getMeasuredWidth();
                if (currentX + childw + getPaddingRight() > maxWidth) {
                    currentY = currentY + tallestChild + rowSpacing;
                    currentX = getPaddingLeft();
                    tallestChild = child.getMeasuredHeight();
                } else {
                    tallestChild = Math.max(child.getMeasuredHeight(), tallestChild);
                }

                currentX = currentX + childw + childSpacing;
            }
        }
        // Bottom of the last row plus bottom padding; the reported width is the full available
        // width, not the widest row.
        currentHeight = currentY + tallestChild + getPaddingBottom();
        contentHeight = currentHeight;

        currentHeight = Math.max(currentHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(
                ViewGroup.resolveSize(maxWidth, widthMeasureSpec),
                ViewGroup.resolveSize(currentHeight, heightMeasureSpec));
    }

    public void setChildSpacing(int spacing) {
        this.childSpacing = spacing;
    }

    public void setRowSpacing(int spacing) {
        this.rowSpacing = spacing;
    }
}
