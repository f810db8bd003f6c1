package at.elsatro.model;

import java.util.Date;

import app.ui.DateUtils;

/**
 * Locally held note. Its notice text and creation date live in memory, not in the watchlist table.
 */
public class EstateDraft extends Estate {

    private String noteText;
    private String creationDateText;

    /**
     * A draft always starts with the note flag set.
     */
    public EstateDraft() {
        setNoteFlag(true);
    }

	 /* ====================================================================
	 * Overridden getters
	 * ==================================================================== */

    @Override
    public String getNotice() {
        // Comes from memory, not from a watchlist query; null until setNoteText is called.
        return noteText;
    }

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

    public String getZip() {
        return getSubDistrict();
    }

    public void setZip(String zip) {
        setSubDistrict(zip);
    }

    public String getAmount() {
        return getName();
    }

    public void setAmount(String amount) {
        setName(amount);
    }

    public String getNumRooms() {
        return getRooms();
    }

    public void setNumRooms(String numRooms) {
        setRooms(numRooms);
    }

    public String getSubtitle() {
        return getCity();
    }

    public void setSubtitle(String subtitle) {
        setCity(subtitle);
    }

    public String getMarkupDescription() {
        return getSourceUrl();
    }

    public void setMarkupDescription(String markupDescription) {
        setSourceUrl(markupDescription);
    }

    public String getHostname() {
        return getProvider();
    }

    public void setHostname(String hostname) {
        setProvider(hostname);
    }

    public String getTargetUrl() {
        return getRegion();
    }

    public void setTargetUrl(String targetUrl) {
        setRegion(targetUrl);
    }

    public String getCurrency() {
        return getLocation();
    }

    public void setCurrency(String currency) {
        setLocation(currency);
    }

    public String getRawDescription() {
        return getLegacyDescription();
    }

    public void setRawDescription(String rawDescription) {
        setLegacyDescription(rawDescription);
    }

    public String getPrimaryImageName() {
        return getDescription();
    }

    public void setPrimaryImageName(String primaryImageName) {
        setDescription(primaryImageName);
    }

    public boolean isFreeOfCommission() {
        return isFlagged();
    }

    public void setFreeOfCommission(boolean freeOfCommission) {
        setFlagged(freeOfCommission);
    }

    public String getHostId() {
        return getPrice();
    }

    public void setHostId(String hostId) {
        setPrice(hostId);
    }

    public String getPricePerSquareMeter() {
        return getLivingArea();
    }

    public void setPricePerSquareMeter(String pricePerSquareMeter) {
        setLivingArea(pricePerSquareMeter);
    }

    public boolean isOnServerAvailable() {
        return isFeatured();
    }

    public void setOnServerAvailable(boolean onServerAvailable) {
        setFeatured(onServerAvailable);
    }

    public int getNumberOfImages() {
        return getImageCount();
    }

    public void setNumberOfImages(int numberOfImages) {
        setImageCount(numberOfImages);
    }

    public long getInsertTime() {
        return getPostingTime();
    }

    public void setInsertTime(long insertTime) {
        setPostingTime(insertTime);
    }

    public void setPostingDate(long postingDate) {
        setCreationTime(postingDate);
    }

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

    public void setHostAllowLinkListingDetailPage(boolean hostAllowLinkListingDetailPage) {
        setHidden(hostAllowLinkListingDetailPage);
    }
}
