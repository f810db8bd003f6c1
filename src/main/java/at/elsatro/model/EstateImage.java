/*
 * Describes one listing image by its size, file name and host, built from a JSON object or from an
 * image-metadata row. It builds the image URL for a given operation and size, and clamps the width
 * for display against app dimension resources. Resource lookups and provider queries go through
 * the static application context.
 */
package at.elsatro.model;

import android.content.ContentResolver;
import android.database.Cursor;

import at.elsatro.ELSATROApplication;
import at.elsatro.R;
import at.elsatro.persistence.provider.ImageMetaTables;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EstateImage {
    public Float width;
    public Float height;
    public String fullName;
    public String imageHost;
    private final String cachedUrl = null;
    private int cachedWidth = -1;
    private int cachedHeight = -1;

    public EstateImage() {


    }

    /**
     * The dimension is read only once, and -1 marks that it has not been read yet.
     */
    public int getDefaultHeight() {
        if (cachedHeight == -1) {
            cachedHeight = (int) ELSATROApplication.context.getResources().getDimension(R.dimen.real_estate_images_height);
        }
        return cachedHeight;
    }

    /**
     * The minimum is read from resources on every call and the result is also stored in
     * cachedWidth. For example, a width of 120 with a minimum of 200 gives 200. The width field
     * must be set, since a null width fails when it is unboxed.
     */
    public int getEffectiveWidth() {

        int minimumWidth = (int) ELSATROApplication.context.getResources().getDimension(R.dimen.real_estate_images_min_width);
        if (width.intValue() < minimumWidth) {
            cachedWidth = minimumWidth;
        } else {
            cachedWidth = width.intValue();

        }
        return cachedWidth;
    }

    /**
     * Each key is used only when present and not JSON null, so absent fields stay null. Numbers
     * are read as strings and parsed, so a value that is not numeric throws NumberFormatException.
     */
    public EstateImage(JSONObject json) {
        if (json.has("height") && !json.isNull("height")) {

            this.height = Float.valueOf(json.optString("height"));

        }

        if (json.has("width") && !json.isNull("width"))
            this.width = Float.valueOf(json.optString("width"));
        if (json.has("fullName") && !json.isNull("fullName")) this.fullName = json.optString("fullName");
        if (json.has("imageHost") && !json.isNull("imageHost")) this.imageHost = json.optString("imageHost");
    }

    public EstateImage(int id, String name, String image_host, float width, float height) {
        this.imageHost = image_host;
        this.fullName = name;
        this.width = width;
        this.height = height;
    }


    /**
     * cachedUrl is final and null, so every call builds the URL from scratch as
     * host/operation/width/height/fullName. A null imageHost is replaced by the fixed default
     * host, and that host stays in the field.
     */
    public String buildUrl(ImageOperation operation, int width, int height) {
        String url = cachedUrl;
        if (url == null || cachedWidth != width || cachedHeight != height) {
            if (imageHost == null) {
                imageHost = "https://media.listings.example";
            }
            return imageHost + "/" + operation.getValue() + "/" + width + "/" + height + "/" + fullName;
        }
        return cachedUrl;
    }

    /**
     * A null id drops the filter and loads every image row. When no rows match, the result is null
     * rather than an empty list. The cursor indexes follow the order of filterColumns.
     */
    public static List<EstateImage> findByRealEstateId(String realEstateId) {
        ContentResolver cr = ELSATROApplication.context.getContentResolver();
        final String[] filterColumns = {"_id", "width", "height", "name", "image_host", "real_estate_id"};
        String filter = null;
        List<EstateImage> result = null;
        String[] filterValues = null;
        if (realEstateId != null) {
            filterValues = new String[]{realEstateId};
            filter = "real_estate_id = ?";
        }
        Cursor c = cr.query(ImageMetaTables.imageMetaTable.getContentUri(), filterColumns, filter, filterValues, null);
        if (c != null && c.getCount() >= 1) {
            result = new ArrayList<EstateImage>();
            while (c.moveToNext()) {
                String name = c.getString(3);
                String image_host = c.getString(4);
                float width = c.getFloat(1);
                float height = c.getFloat(2);
                int id = c.getInt(0);
                result.add(new EstateImage(id, name, image_host, width, height));
            }
        }
        if (c != null) {
            c.close();
        }
        return result;
    }
}
