/*
 * A Fresco drawee view that stores a URL and requests it only when loadImage is called. init sets
 * up a 300 ms fade and a loading placeholder. A null URL swaps in a no-image placeholder instead,
 * and the overridden image setters notify an optional listener.
 */
package at.elsatro.ui.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;

import at.elsatro.R;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

public class NetworkImageView extends SimpleDraweeView {

    private String imageUrl;

    /**
     * Optional; called after each setImageBitmap or setImageDrawable.
     */
    ImageChangeListener listener;

    public interface ImageChangeListener {
        void onImageChanged();
    }

    public NetworkImageView(Context context) {
        super(context);
        init();
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void init() {
        // setBackground exists only from API 16, so the catch covers older devices where the
        // method is missing.
        try {
            setBackground(null);
        } catch (Throwable t) {
            // ignore
        }

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(300)
                .setPlaceholderImage(getResources().getDrawable(R.drawable.placeholder_loading_images));

        GenericDraweeHierarchy hierarchy = builder.build();
        setHierarchy(hierarchy);
    }

    public void clearImage() {
        // Both calls reach the overrides below, so the listener fires twice.
        setImageBitmap(null);
        setImageDrawable(null);

    }

    /**
     * fitCenter picks FIT_CENTER and otherwise CENTER_CROP; callers in ImagesPager pass false, so
     * pages are cropped.
     */
    public void loadImage(boolean fitCenter, boolean forceCrop) {
        if (imageUrl == null) {
            // The no-image placeholder stays in the hierarchy after this and is not reset by a
            // later load.
            getHierarchy().setPlaceholderImage(R.drawable.placeholder_no_image_available);
            return;
        }
        if (!fitCenter) {
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }
        if (fitCenter) {
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        } else {
            getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        }

        // Setting the URI starts Fresco's request; the loading placeholder shows until the image
        // fades in.
        setImageURI(Uri.parse(imageUrl));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (listener != null) {
            listener.onImageChanged();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (listener != null) {
            listener.onImageChanged();
        }
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setListener(ImageChangeListener listener) {
        this.listener = listener;
    }
}
