/*
 * A horizontal scroll view that shows one full-width image per page and snaps to a whole page when
 * a drag ends. setupPages looks up the child with id imagesPagerContent inside this view and fills
 * it with one NetworkImageView per page, with spacers between pages. setItems then gives each page
 * a URL and loads the pages that start inside the viewport width, or all pages when loadAll is
 * set. onMeasure stretches every page to the pager's own width. onTouchEvent records where a drag
 * started and where it was released, and getNextView and snapToNextPage turn those two values into
 * a page change, a smooth scroll and a listener call; currentPage and dragStartX are shared
 * between these steps.
 */
package at.elsatro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.elsatro.R;
import at.elsatro.model.EstateImage;
import at.elsatro.model.ImageOperation;

import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ImagesPager extends HorizontalScrollView {

    /**
     * Looked up once in setupPages and reused by later calls.
     */
    private LinearLayout contentLayout;

    private List<EstateImage> items;

    /**
     * Holds only image pages, not spacers, so an index here is a page number and not a child index
     * in contentLayout.
     */
    private List<NetworkImageView> pageViews = new ArrayList<NetworkImageView>();

    private int currentPage = 0;
    /**
     * Page count from the last setupPages call; 0 tells onMeasure to size the placeholder image
     * instead.
     */
    private int pageCount;
    /**
     * Keeps the sign of the current drag direction; onTouchEvent compares it with each new delta
     * and never sets it back to 0.
     */
    private int swipeDelta = 0;
    /**
     * -1 until the first move, after which it holds scroll coordinates; after a snap it holds the
     * left edge of the selected page.
     */
    private float dragStartX = -1;
    private float scrollXOnRelease;
    private PageListener listener;
    /**
     * While this stays -1, no offset is below it, so setItems loads images only when loadAll is
     * set.
     */
    private int viewPortWidth = -1;
    private boolean useCrop;
    private boolean loadAll;

    private boolean scrollBarsEnabled = true;

    public ImagesPager(Context context) {
        super(context);
        init();
    }

    public ImagesPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImagesPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * delta is release scroll minus start scroll; a positive value means the content moved
     * forward, so the next page is chosen, clamped to the last page. A negative value goes back
     * one page, clamped at 0. For example, with a start of 0 and a release at 400 px (more than 15
     * dp), page 0 becomes page 1. With no pages, a forward swipe sets currentPage to -1, and every
     * swipe ends in null.
     */
    private ImageView getNextView() {
        float delta = scrollXOnRelease - dragStartX;
        // swipes shorter than the threshold stay on the current page
        if (Math.abs(delta) < ViewUtils.dpToPx(15)) {
        } else if (delta > 0) {
            if (currentPage >= pageViews.size() - 1) {
                currentPage = pageViews.size() - 1;
            } else {
                currentPage++;
            }
        } else {
            if (currentPage == 0)
                currentPage = 0;
            else {
                currentPage--;
            }
        }
        if (currentPage == -1 || currentPage >= pageViews.size()) {
            return null;
        }
        return pageViews.get(currentPage);
    }

    /**
     * Reloads every page whenever there is more than one, and then scrolls to the chosen page's
     * left edge. That edge includes the spacers before the page, as placed by the LinearLayout.
     */
    private void snapToNextPage() {
        NetworkImageView v = (NetworkImageView)getNextView();

        if (v == null)
            return;
        if (pageViews.size() > 1) {
            for (int ix = 0; ix < pageViews.size(); ix++) {
                NetworkImageView view = pageViews.get(ix);
                view.loadImage(false, useCrop);
            }
        }
        final int left = v.getLeft();
        // Posted, so it runs after onTouchEvent has passed the same ACTION_UP to the superclass.
        // dragStartX becomes the page edge, so the next drag is measured from there.
        post(new Runnable() {

            @Override
            public void run() {
                smoothScrollTo(left, 0);
                dragStartX = left;
                if (listener != null) {
                    listener.onPageSelected(currentPage);
                }

            }
        });

    }

    public void clearImages() {
        for (int ix = 0; ix < pageViews.size(); ix++) {
            NetworkImageView view = pageViews.get(ix);
            view.clearImage();
        }
    }

    /**
     * Uses cropping and lazy loading; only pages inside the viewport load at first.
     */
    public void showPages(int numberOfPages) {
        setupPages(numberOfPages, false, true);
    }

    /**
     * Throws away all earlier pages and rebuilds them. For n pages it adds n image views and n-1
     * spacers, so a child's index in contentLayout differs from its page index.
     */
    public void setupPages(final int numberOfPages, boolean loadAll, boolean useCrop) {
        this.loadAll = loadAll;
        this.useCrop = useCrop;
        pageCount = numberOfPages;
        if (contentLayout == null) {
            // Requires a child with this id inside the pager; without one, the next line fails on
            // null.
            contentLayout = (LinearLayout)findViewById(R.id.imagesPagerContent);
            contentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onContentClicked();
                    }
                }
            });
        }
        pageViews = new ArrayList<NetworkImageView>();
        contentLayout.removeAllViews();
        if (numberOfPages == 0) {
            ImageView view = new ImageView(getContext());
            view.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_no_image_available));
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Zero size at first; onMeasure widens this placeholder to the pager width because
            // pageCount is 0.
            contentLayout.addView(view, new LinearLayout.LayoutParams(0, 0));
            setHorizontalScrollBarEnabled(false);
            return;
        }
        for (int ix = 0; ix < numberOfPages; ix++) {
            NetworkImageView imageView = new NetworkImageView(getContext());
            // LinearLayout.addView converts these params into its own LayoutParams type, which is
            // why onMeasure can cast them.
            contentLayout.addView(imageView, new RelativeLayout.LayoutParams(0, 0));
            if (ix < numberOfPages - 1) {
                contentLayout.addView(ViewUtils.createSpacer(3));
            }
            pageViews.add(imageView);
        }
        if (numberOfPages == 1) {
            setHorizontalScrollBarEnabled(false);
        } else {
            setHorizontalScrollBarEnabled(scrollBarsEnabled);
        }

    }

    public PageListener getListener() {
        return listener;
    }

    /**
     * Resets to page 0 and scroll 0, then pairs each item with the page at the same index and
     * ignores items beyond the page count. The requested width is the smaller of the screen width
     * and the item's effective width. The same width advances offset, and a page loads only if its
     * offset is still below viewPortWidth. With viewPortWidth 1080 and items 1080 wide, page 0
     * (offset 0) loads, and page 1 (offset 1080) waits for a snap.
     */
    public void setItems(List<EstateImage> items) {
        this.items = items;
        currentPage = 0;
        scrollTo(0, 0);
        if (items == null || items.size() == 0) {
            return;
        }
        int ix = 0;
        int offset = 0;
        for (EstateImage item : items) {
            if (ix < pageViews.size()) {

                NetworkImageView imageView = pageViews.get(ix);

                int width = (int)ViewUtils.getScreenWidth();
                if (item.getEffectiveWidth() <= width) {
                    width = item.getEffectiveWidth();
                }

                imageView.setImageUrl(item.buildUrl(ImageOperation.ImageOperationCropratio, width, item.getDefaultHeight()));
                // Drops the image the page showed before; each of these two calls also triggers
                // the page's image-change listener.
                imageView.setImageBitmap(null);
                imageView.setImageDrawable(null);
                if (loadAll || offset < viewPortWidth) {
                    imageView.loadImage(false, useCrop);
                }
                offset = offset + width;
                ix++;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first measure pass gives getMeasuredWidth a value, which the steps below copy into
        // every page.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pageCount == 0) {
            try {
                // The catch also covers a call that comes before setupPages has set contentLayout.
                ImageView v = (ImageView)contentLayout.getChildAt(0);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
                params.width = getMeasuredWidth();
                params.height = LayoutParams.MATCH_PARENT;
            } catch (Exception e) {
                // ignore
            }
        }

        for (int ix = 0; ix < pageViews.size(); ix++) {
            NetworkImageView view = pageViews.get(ix);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
            params.width = getMeasuredWidth();
            params.height = LayoutParams.MATCH_PARENT;
        }
        // Children were already measured by super, so they are measured again with the new width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * On a move, the first event turns dragStartX from -1 into 0. If the scroll position crosses
     * back over dragStartX so that delta's sign is the opposite of swipeDelta, the start point
     * moves to the current scroll. For example, with a start of 0 and swipeDelta -300, scrolling
     * back to -20 gives a delta of 20, so dragStartX becomes -20. The superclass still gets every
     * event, so normal scrolling and flinging go on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (dragStartX == -1) {
                    dragStartX = 0;
                }
                int delta = (int)(dragStartX - getScrollX());
                if (swipeDelta == 0) {
                    swipeDelta = delta;
                }
                if ((delta < 0 && swipeDelta > 0) || (delta > 0 && swipeDelta < 0)) {
                    dragStartX = getScrollX();
                    swipeDelta = delta;
                }
                break;
            case MotionEvent.ACTION_UP:
                scrollXOnRelease = getScrollX();
                snapToNextPage();
                break;
        }
        return super.onTouchEvent(ev);

    }

    /**
     * Only stored; it takes effect at the next setupPages or setNumberOfPages call.
     */
    public void setEnableScrollBars(boolean b) {
        scrollBarsEnabled = b;
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    /**
     * numberOfPages must not exceed the pages created by setupPages, and a null value throws on
     * unboxing.
     */
    public void setNumberOfPages(Integer numberOfPages) {
        // Shows the first numberOfPages pages and hides the rest up to pageCount; spacers stay as
        // they are.
        for (int ix = 0; ix < numberOfPages; ix++) {
            pageViews.get(ix).setVisibility(View.VISIBLE);

        }
        for (int ix = numberOfPages; ix < pageCount; ix++) {
            pageViews.get(ix).setVisibility(View.GONE);

        }
        if (numberOfPages <= 1) {
            setHorizontalScrollBarEnabled(false);
        } else {
            setHorizontalScrollBarEnabled(scrollBarsEnabled);
        }
    }

    /**
     * Must be set before setItems to change which pages load right away.
     */
    public void setViewPortWidth(int viewportWidth) {
        this.viewPortWidth = viewportWidth;
    }

    /**
     * onPageSelected comes from the posted snap with the new index, and onContentClicked comes
     * from clicks on the content layout.
     */
    public interface PageListener {

        void onPageSelected(int newPage);

        void onContentClicked();
    }

}
