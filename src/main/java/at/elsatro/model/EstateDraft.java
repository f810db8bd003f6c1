/*
 * Holds a watchlist entry that has already been read, so it reuses the Estate fields and display
 * caches for it. The notice and marking date are kept as plain text in the object instead of being
 * queried from the provider. Aliases under the watchlist column names forward to the matching
 * Estate setters and getters.
 */
package at.elsatro.model;

import java.util.Date;

import app.ui.DateUtils;

public class EstateDraft extends Estate {

    private String noteText;
    private String creationDateText;

    /**
     * Drafts always start with the note flag set, whether or not any notice text is later stored.
     */
    public EstateDraft() {
        setNoteFlag(true);
    }

	 /* ====================================================================
	 * Overridden getters
	 * ==================================================================== */

    @Override
    public String getNotice() {
        return noteText;
    }

    /**
     * Parses the text saved by setMarkingDate or setCreationDateText.
     */
    public Date getParsedCreationDate() {
        return DateUtils.parseIsoDate(creationDateText);
    }

	 /* ====================================================================
	 * Setters
	 * ==================================================================== */

    public void setCreationDateText(String creationDateText) {
        this.creationDateText = creationDateText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

	 /* ====================================================================
	 * Watchlist columns, kept in the Estate fields that SearchResultTable
	 * fills from the same columns, so a draft shows like a search result
	 * ==================================================================== */

    public String getNumRooms() {
        return getRooms();
    }

    public void setNumRooms(String numRooms) {
        setRooms(numRooms);
    }

    public String getHostname() {
        return getProvider();
    }

    public void setHostname(String hostname) {
        setProvider(hostname);
    }

    public String getRawDescription() {
        return getLegacyDescription();
    }

    public void setRawDescription(String rawDescription) {
        setLegacyDescription(rawDescription);
    }

    public int getNumberOfImages() {
        return getImageCount();
    }

    public void setNumberOfImages(int numberOfImages) {
        setImageCount(numberOfImages);
    }

    /**
     * Insert time is kept in postingTime, while setPostingDate below writes creationTime. Because
     * of this, getPostingDate and getCreationDate return the insert time and the posting date
     * respectively.
     */
    public long getInsertTime() {
        return getPostingTime();
    }

    public void setInsertTime(long insertTime) {
        setPostingTime(insertTime);
    }

    public void setPostingDate(long postingDate) {
        setCreationTime(postingDate);
    }

    /**
     * These setters fill the Estate display caches directly, so getTitleLine, getSizeAndRooms and
     * getHashTags return the given text instead of deriving it from zip, street, size, rooms or
     * tags.
     */
    public void setFormattedAddress(String formattedAddress) {
        setTitleLine(formattedAddress);
    }

    public void setFormattedSizeAndNumRooms(String formattedSizeAndNumRooms) {
        setSizeAndRooms(formattedSizeAndNumRooms);
    }

    public void setFormattedTags(String formattedTags) {
        setHashTags(formattedTags);
    }

    public void setMarkingDate(String markingDate) {
        setCreationDateText(markingDate);
    }

    public void setNotice(String notice) {
        setNoteText(notice);
    }
}
