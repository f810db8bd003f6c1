package app.images;

import at.elsatro.model.EstateImage;
import at.elsatro.ui.components.ImagesPager;

import java.util.List;

/**
 * Binds the stored image rows of an estate to the pages of an ImagesPager.
 */
public class ImageLoader {

    public interface ImageLoadListener {
        void onImagesLoaded(ImagesPager view, int loadedImages);
    }

    /**
     * The pager requests each image itself; the listener hears how many rows were bound, once the
     * pager is attached to its window.
     */
    public static void loadImages(final ImagesPager pager, String realEstateUid, final ImageLoadListener listener) {
        final List<EstateImage> images = EstateImage.findByRealEstateId(realEstateUid);
        pager.setItems(images);
        pager.post(new Runnable() {
            @Override
            public void run() {
                listener.onImagesLoaded(pager, images == null ? 0 : images.size());
            }
        });
    }
}
