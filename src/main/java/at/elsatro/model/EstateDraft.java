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
}
