/*
 * Represents one real-estate listing and turns its raw fields into display text such as the
 * location line, size and rooms, hashtags and the combined address. It also reads and writes the
 * listing's watchlist and search-result rows. The derived strings live in three cache fields. Each
 * getter fills its cache when the field is empty, and the setters can fill it directly instead.
 * Watchlist and search-result access goes through the ContentResolver of the static application
 * context, keyed by uid or local _id. The static markedUids list is shared by every instance and
 * grows with each markAsRead call.
 */
package at.elsatro.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import at.elsatro.ELSATROApplication;
import at.elsatro.persistence.SyncEntity;
import at.elsatro.persistence.provider.DatabaseHelper;
import app.db.search.SearchResultsContract;
import app.db.search.Contracts;
import app.ui.DateUtils;
import app.ui.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Estate extends SyncEntity {
    public static int MAX_WATCHLIST_ENTRIES = 1000;
    /**
     * Shared by all instances. markAsRead appends to it, and nothing shown removes entries, so a
     * uid marked twice appears twice.
     */
    public static List<String> markedUids = new ArrayList<String>();
    private boolean freeOfCommission;
    private boolean isNew;
    private boolean onServerAvailable;
    private boolean hostAllowLinkListingDetailPage;
    private String uid;
    private String primaryImageName;
    private String legacyDescription;
    private LegalForm legalForm;
    private EstateType estateType;
    private String size;
    private String pricePerSquareMeter;
    private String street;
    private String currency;
    private String amount;
    private String targetUrl;
    private String subtitle;
    private String rooms;
    private String provider;
    private boolean hasNote;
    private long creationTime;
    private long postingTime;
    private long lastModifiedTime;
    private String title;
    private String markupDescription;
    private String zip;
    private String hostId;
    private int imageCount;
    private ArrayList<EstateImage> images = new ArrayList<EstateImage>();
    private List<String> tags = new ArrayList<String>();
    // Calculated fields
    private String titleLine;
    /**
     * Together with titleLine these are display caches. Their getters derive them when empty,
     * while the matching setters store a given text that the getters then return as is.
     */
    private String sizeAndRooms;
    private String hashTags;

    /**
     * Legal form and estate type start as Unknown rather than null, so callers of their getters
     * get a value even before parsing sets them.
     */
    public Estate() {
        images = new ArrayList<EstateImage>();
        setLegalForm(LegalForm.Unknown);
        setEstateType(EstateType.Unknown);
    }

    /**
     * Example: zip "1040" and street "Hauptstraße" give "1040 Hauptstraße"; with
     * neither the result is "".
     */
    private void updateTitleLine() {
        String location;
        if (getZip() != null && getStreet() != null) {
            location = String.format("%s %s", getZip(), getStreet());
        } else if (getZip() != null) {
            location = String.format("%s", getZip());
        } else if (getStreet() != null) {
            location = String.format("%s", getStreet());
        } else {
            location = "";
        }
        titleLine = location;
    }

    /**
     * Example: size "80" and rooms "3" give "80m² / 3 Zimmer", only rooms "3" gives "3 Zimmer",
     * and neither gives "". The unit is appended right after the size text, so the size must not
     * already carry one.
     */
    private void updateSizeAndRooms() {
        String sizeAndRooms;
        if (getSize() != null && getRooms() != null) {
            sizeAndRooms = String.format("%sm² / %s Zimmer", getSize(), getRooms());
        } else if (getSize() != null) {
            sizeAndRooms = String.format("%sm²", getSize());
        } else if (getRooms() != null) {
            sizeAndRooms = String.format("%s Zimmer", getRooms());
        } else {
            sizeAndRooms = "";
        }
        this.sizeAndRooms = sizeAndRooms;
    }

    /**
     * Each non-empty tag becomes "#tag" plus two spaces, and trim removes the trailing pair, so
     * ["Garten", "", "Balkon"] gives "#Garten  #Balkon". With a null or empty tag list the field
     * is not assigned, so it keeps its previous value, which may be null.
     */
    private void updateHashTags() {
        String hashTags = "";
        if (getTags() != null && getTags().size() > 0) {
            for (String tag : getTags()) {
                if (StringUtil.isNotEmpty(tag)) {
                    hashTags += "#" + tag + "  ";
                }
            }
            this.hashTags = hashTags.trim();
        }
    }

    /**
     * A null uid returns false without querying. Otherwise a row counts only when its uid matches
     * and its deleted column is 0.
     */
    public static boolean existsByUid(String uid) {
        if (uid == null) {
            return false;
        }
        Cursor c = ELSATROApplication.context.getContentResolver().query(Contracts.watchlist.getContentUri(), new String[]{"_id"}, "uid = ? and deleted == ?", new String[]{uid, "0"}, null);
        try {
            return c != null && c.getCount() >= 1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Opens its own DatabaseHelper and queries the watchlist table directly rather than through
     * the content provider, counting rows whose deleted flag is 0. count(*) always yields one row,
     * so moveToFirst and getInt(0) have a value to read.
     */
    public static int countActive() {
        DatabaseHelper databaseHelper = new DatabaseHelper(ELSATROApplication.context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select count(*) from " + Contracts.watchlist.getTableName() + " where deleted == 0", null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();
        databaseHelper.close();
        return result;
    }

    public String getPrimaryImageName() {
        return primaryImageName;
    }

    @Deprecated
    public String getLegacyDescription() {
        return legacyDescription;
    }

    public String getStreet() {
        return street;
    }

    public String getSize() {
        return size;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getUid() {
        return uid;
    }

    public String getZip() {
        return zip;
    }

    public boolean isFreeOfCommission() {
        return freeOfCommission;
    }

    public boolean isHostAllowLinkListingDetailPage() {
        return hostAllowLinkListingDetailPage;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isOnServerAvailable() {
        return onServerAvailable;
    }

    public boolean hasNote() {
        return hasNote;
    }

    /**
     * Clears is_new on the search-result row matched by this entity's local _id, not by uid. The
     * in-memory isNew field is left as it is.
     */
    public void markAsRead() {
        ContentValues values = new ContentValues();
        values.put("is_new", 0);
        String filter = "_id = ?";
        String[] filterValues = new String[]{"" + this.get_id()};
        ELSATROApplication.context.getContentResolver().update(SearchResultsContract.descriptor.getContentUri(), values, filter, filterValues);
        markedUids.add(this.getUid());
    }

    /**
     * Resets the in-memory flag before the provider call, then deletes every watchlist row with
     * this uid through the sync URI.
     */
    public void clearNote() {
        hasNote = false;
        String[] selectionArgs = new String[]{"" + getUid()};
        ELSATROApplication.context.getContentResolver().delete(Contracts.watchlist.getSyncUri(), "uid = ?", selectionArgs);
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setTitleLine(String titleLine) {
        this.titleLine = titleLine;
    }

    public void setSizeAndRooms(String sizeAndRooms) {
        this.sizeAndRooms = sizeAndRooms;
    }

    public void setHashTags(String hashTags) {
        this.hashTags = hashTags;
    }

    public void setFreeOfCommission(boolean freeOfCommission) {
        this.freeOfCommission = freeOfCommission;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    /**
     * The uid is appended as a path segment of the sync URI rather than passed as a column. A null
     * note inserts empty values but still sets hasNote.
     */
    public void addNote(String note) {
        this.hasNote = true;

        ContentValues values = new ContentValues();
        if (note != null) {
            values.put("notice", note);
        }
        Uri contentUri = Uri.withAppendedPath(Contracts.watchlist.getSyncUri(), this.getUid());

        ELSATROApplication.context.getContentResolver().insert(contentUri, values);

    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setHostAllowLinkListingDetailPage(boolean hostAllowLinkListingDetailPage) {
        this.hostAllowLinkListingDetailPage = hostAllowLinkListingDetailPage;
    }

    public String getAddress() {
        return joinAddress(", ");
    }

    public void setImages(ArrayList<EstateImage> images) {
        this.images = images;
    }

    /**
     * The delimiter is added only when both parts are non-empty. For example "1040 Hauptstraße"
     * and "80m² / 3 Zimmer" with ", " give "1040 Hauptstraße, 80m² / 3 Zimmer", and an empty title
     * line gives just "80m² / 3 Zimmer".
     */
    public String joinAddress(final String delimiter) {
        String address = getTitleLine();
        String sizeAndRooms = getSizeAndRooms();
        if (sizeAndRooms.length() > 0) {
            if (address.length() > 0) {
                address += delimiter;
            }
            address += sizeAndRooms;
        }
        return address.trim();
    }

    public void setPostingTime(long postingTime) {
        this.postingTime = postingTime;
    }

    /**
     * Expects subtitle to be non-null; an empty subtitle adds nothing.
     */
    public String getFullAddress() {
        String address = getAddress();
        if (getSubtitle().length() > 0) {
            if (address.length() > 0) {
                address += ", ";
            }
            address += getSubtitle();
        }
        return address.trim();
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    /**
     * Identity is the uid alone, so two objects with different field values but the same uid are
     * equal. An estate whose uid is null is equal to nothing, itself included.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Estate) {
            Estate other = (Estate) o;
            return this.getUid() != null && this.getUid().equals(other.getUid());
        }
        return false;
    }

    /**
     * Example: "80m² / 3 Zimmer" and price per square meter "65" give "80m² / 3 Zimmer (65 / m²)".
     */
    public String getSizeAndRoomsLabel() {
        String sizeAndRoomsString = getSizeAndRooms();
        if (StringUtil.isNotEmpty(getPricePerSquareMeter())) {
            if (StringUtil.isNotEmpty(sizeAndRoomsString)) {
                sizeAndRoomsString += " ";
            }
            sizeAndRoomsString += "(" + getPricePerSquareMeter() + " / m²)";
        }
        return sizeAndRoomsString;
    }

    public void setMarkupDescription(String markupDescription) {
        this.markupDescription = markupDescription;
    }

    public String getAmount() {
        return amount;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public EstateType getEstateType() {
        return estateType;
    }

    /**
     * The three Date getters convert the stored millisecond values through DateUtils.fromMillis.
     */
    public Date getLastModifiedDate() {
        return DateUtils.fromMillis(getLastModifiedTime());
    }

    public LegalForm getLegalForm() {
        return legalForm;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrency() {
        return currency;
    }

    public void setRooms(String rooms) {
        this.rooms = rooms;
    }

    /**
     * Hashes only the uid to match equals, so the uid must be set before an estate goes into a
     * hash-based collection.
     */
    @Override
    public int hashCode() {
        return getUid().hashCode();
    }

    /**
     * Computed on first call and kept; later changes to zip or street do not show until
     * the field is empty again. An empty result is recomputed on every call.
     */
    public String getTitleLine() {
        if (StringUtil.isEmpty(titleLine)) {
            updateTitleLine();
        }
        return titleLine;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    /**
     * Follows the same lazy rule as getTitleLine: the value is derived from size and rooms only
     * while the field is empty.
     */
    public String getSizeAndRooms() {
        if (StringUtil.isEmpty(sizeAndRooms)) {
            updateSizeAndRooms();
        }
        return sizeAndRooms;
    }

    public void setOnServerAvailable(boolean onServerAvailable) {
        this.onServerAvailable = onServerAvailable;
    }

    /**
     * Unlike the other two caches, this can return null when no tags exist and nothing was set,
     * because updateHashTags then leaves the field untouched.
     */
    public String getHashTags() {
        if (StringUtil.isEmpty(hashTags)) {
            updateHashTags();
        }
        return hashTags;
    }

    public void setNoteFlag(boolean hasNote) {
        this.hasNote = hasNote;
    }

    public String getHostId() {
        return hostId;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Any failure to parse hostId, such as null, non-digits or a value beyond int range, yields 0.
     * For example "42" gives 42 and "abc" gives 0.
     */
    public int getHostIdValue() {

        try {
            return Integer.valueOf(getHostId());
        } catch (Throwable ignored) {
            // does not need to be handled.
        }
        return 0;
    }

    public void setPricePerSquareMeter(String pricePerSquareMeter) {
        this.pricePerSquareMeter = pricePerSquareMeter;
    }

    public String getProvider() {
        return provider;
    }

    public void setPrimaryImageName(String s) {
        primaryImageName = s;
    }

    public ArrayList<EstateImage> getImages() {

        return images;
    }

    @Deprecated
    public void setLegacyDescription(String legacyDescription) {
        this.legacyDescription = legacyDescription;
    }

    public Date getPostingDate() {
        return DateUtils.fromMillis(getPostingTime());
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public long getPostingTime() {
        return postingTime;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getMarkupDescription() {
        return markupDescription;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setEstateType(EstateType estateType) {
        this.estateType = estateType;
    }

    public void setLegalForm(LegalForm legalForm) {
        this.legalForm = legalForm;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Takes the notice column of the first watchlist row with this uid and returns "" when no row
     * exists. Unlike existsByUid, this query does not filter on the deleted flag.
     */
    public String getNotice() {
        final String[] columns = new String[]{"notice"};
        final String filter = "uid = ?";
        final String[] filterParams = new String[]{getUid()};
        Cursor c = ELSATROApplication.context.getContentResolver().query(Contracts.watchlist.getContentUri(), columns, filter, filterParams, null);
        try {
            if (c != null && c.getCount() >= 1) {
                c.moveToFirst();
                return c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return "";
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getRooms() {
        return rooms;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Only the stored notice text changes. The in-memory hasNote flag is left as it is, so pair
     * this with addNote or setNoteFlag when the flag must follow.
     */
    public void updateNotice(String notice) {
        ContentValues values = new ContentValues();
        values.put("notice", notice);
        String[] selectionArgs = new String[]{"" + getUid()};
        ELSATROApplication.context.getContentResolver().update(Contracts.watchlist.getSyncUri(), values, "uid = ?", selectionArgs);
    }

    public Date getCreationDate() {
        return DateUtils.fromMillis(getCreationTime());
    }

    public long getCreationTime() {
        return creationTime;
    }

    public String getPricePerSquareMeter() {
        return pricePerSquareMeter;
    }
}
