/*
 * Draws one dot per page and highlights the current one. setNumberOfPages also asks for a new
 * layout because the width depends on the count; setCurrentPage only redraws.
 */
package at.elsatro.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import at.elsatro.R;

import app.ui.ViewUtils;

public class PageIndicatorView extends View {

    private Paint activeDotPaint;
    private Paint inactiveDotPaint;

    /**
     * Static, so every instance shares one spacing value, which each instance writes outside edit
     * mode.
     */
    private static float dotSpacing;
    private float dotRadius;

    private int numberOfPages;
    private int currentPage;

    public PageIndicatorView(Context context) {
        super(context);
        initialize();
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        if (!isInEditMode()) {
            // Skipped in the layout editor, which leaves the radius at 0 there.
            dotRadius = ViewUtils.dpToPx(3);
        }
        activeDotPaint = new Paint();
        activeDotPaint.setColor(getResources().getColor(R.color.page_indicator_active));

        inactiveDotPaint = new Paint();
        inactiveDotPaint.setColor(getResources().getColor(R.color.page_indicator_inactive));

        if (!isInEditMode()) {
            dotSpacing = ViewUtils.dpToPx(6);
        }
    }

    private Paint getActiveDotPaint() {
        return activeDotPaint;
    }

    private Paint getInactiveDotPaint() {
        return inactiveDotPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The first center is at radius + spacing/2, and each next one moves by radius + spacing.
        // With 3 dp and 6 dp, the centers fall at 6, 15 and 24 dp.
        float xPosition = dotRadius + dotSpacing / 2;
        // The y position is fixed at 4 dp, whatever the view's height is.
        float yPosition = ViewUtils.dpToPx(4);

        for (int index = 0; index < numberOfPages; index++) {
            Paint paint = currentPage == index ? getActiveDotPaint() : getInactiveDotPaint();
            canvas.drawCircle(xPosition, yPosition, dotRadius, paint);

            xPosition += dotRadius + dotSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // n(radius + spacing) + spacing; for 3 pages, 3 × 9 + 6 = 33 dp, against a right edge of
        // 27 dp for the last dot.
        float width = dotRadius * numberOfPages + dotSpacing * numberOfPages + dotSpacing;

        // Only the width is replaced; the height stays what the superclass measured.
        setMeasuredDimension((int)width, getMeasuredHeight());
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        postInvalidate();
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
        postInvalidate();
        requestLayout();
    }
}
