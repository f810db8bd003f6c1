/*
 * Holds the criteria of a saved property search: price, room and size ranges, region id lists,
 * estate types with tags, legal form and sorting. getContentValues flattens it into provider
 * columns; lists become comma-separated strings and tags go through Tag.getTagsAsString. insert
 * stores a row through the sync URI, and update writes to that URI with the inherited _id
 * appended. The description methods build German text from the criteria, using District,
 * Municipality and Region lookups. markAsReopened moves the previous open date into
 * prevLastOpenDate, and isRealestateNew compares listings against it.
 */
package at.elsatro.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import at.elsatro.ELSATROApplication;
import at.elsatro.persistence.ContentRepository;
import at.elsatro.persistence.SyncEntity;
import at.elsatro.persistence.provider.DatabaseHelper;

import app.db.search.BaseTables;
import app.ui.DateUtils;
import app.ui.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SearchProfile extends SyncEntity implements Serializable {
	
	public static int MAX_NUMBER_SEARCH_PROFILES_ENTRIES = 100;
	
	private String name; // Benutzer-definierter Name für die Suche
	private String guid; // GUID des Datensatzes

	private boolean isImplicit; // Handelt es sich bei dem Suchprofil um ein implizites Suchprofil
	private Number mAmountFrom; // Mindestpreis	
	private Number mAmountTo; // Maximalpreis
	private List<Integer> mSubCountries; // Liste von Bundesländern
	private List<Integer> mDistricts; // Liste von Bezirken
	private List<Integer> mMunicipalities; // Liste von Gemeinden
	private Number mNumRoomsFrom; // Mindestanzahl von Zimmern
	private Number mNumRoomsTo; // Maximale Anzahl von Zimmern
	private Number mSizeFrom; // Mindestflächengröße in Quadratmetern
	private Number mSizeTo; // Maximalflächengröße in Quadratmeteren
	private Date mFromDate; // Frühestes Datum der Inserate
	private String mKeywords; // Stichwörter
	private boolean freeOfCommission; // Sollen provisionsfreie Inserate gesucht werden	
	private SortOrder mSortOrder; // Sortierung nach...
	private SortDirection mSortDirection; // Sortierreihenfolge

	private Set<EstateType> mEstateTypes; // Die Liste der Estatetypen
	private LegalForm mLegalForm; // Die rechtliche Form
	
	private Map<EstateType, Set<Tag>> tags; // Die tags
		
	private Date creationDate;
	private Date lastModifiedDate;	
	private Date lastOpenDate;
	private Date prevLastOpenDate;

	private boolean hasNewEntries; // Gibt es neue Treffer für die Suche
	private int numberOfNewEntries; // Anzahl der neuen Inserate
	private long lastNewDataCheck; // Zeitpunkt, an dem auf neue Daten das letzte Mal geprüft wurde	
	
	/**
	 * Creates every collection empty so the description and serialization code can iterate over
	 * them. Legal form, sort order and sort direction stay null, and getContentValues calls
	 * getValue on each, so they must be set before it runs.
	 */
	public SearchProfile() {
		mSubCountries = new ArrayList<Integer>();
		mDistricts = new ArrayList<Integer>();
		mMunicipalities = new ArrayList<Integer>();
		mEstateTypes = new HashSet<EstateType>();
		tags = new HashMap<EstateType, Set<Tag>>();
	}
	
	/**
	 * A null value leaves the column out of the ContentValues entirely. Numbers are cut to int, so
	 * 1500.75 is stored as 1500. Dates become epoch milliseconds, booleans become "1" or "0", and
	 * any other type throws.
	 */
	private void putTypedValue(ContentValues values, String column, Object val) {
		if (val != null) {
			if (val instanceof String) {
				values.put(column, (String)val);
			} else if (val instanceof Number) {
				values.put(column, ((Number)val).intValue());
			} else if (val instanceof Date) {
				values.put(column, ((Date)val).getTime());
			} else if (val instanceof Boolean) {
				values.put(column, ((Boolean)val) ? "1" : "0");
			} else {
				throw new UnsupportedOperationException("Unsupported Type");			
			}
		}
	}

	/**
	 * Marks the profile as implicit and adds it to the database.
	 */
	public static Uri addImplicitSearchProfile(SearchProfile profile) {
		// This changes the flag on the caller's object as well as on the stored row.
		profile.setImplicit(true);
		return addSearchProfile(profile.getContentValues());
	}
	
	public static Uri addSearchProfile(ContentValues values) {
		return ELSATROApplication.context.getContentResolver().insert(BaseTables.searchProfileTable.getSyncUri(), values);
	}
	
	/**
	 * Appends each id with a trailing comma and then deletes the last character, so [3, 7, 12]
	 * becomes "3,7,12". An empty list gives "" and is still written, because putTypedValue only
	 * skips null.
	 */
	private String joinCommaSeparated(List<Integer> list) {
		if (list.size() <= 0) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
 		Iterator<Integer> it = list.iterator();
 		
 		while (it.hasNext()) {
 			builder.append(it.next().toString() + ",");
 		}
 		
 		builder.deleteCharAt(builder.length() - 1);
 		
 		return builder.toString();
	}
	
	/**
	 * Opens its own database helper instead of going through the provider, and counts rows that
	 * are not deleted and not implicit. count(*) always returns exactly one row, so moveToFirst
	 * always lands on a value.
	 */
	public static int getNumberOfExplicitSearchProfiles() {
		SQLiteOpenHelper sqLiteOpenHelper = new DatabaseHelper(ELSATROApplication.context);
		SQLiteDatabase database = sqLiteOpenHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select count(*) from " + BaseTables.searchProfileTable.getTableName() + " where deleted == 0 AND is_implicit=0", null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		sqLiteOpenHelper.close();
		return count;
	}
	
	public static SearchProfile getSearchProfileWithName(ContentRepository contentRepository, String name) {
		return (SearchProfile) contentRepository.queryFirst(SearchProfile.class, "name", name);
	}
	
	public static boolean searchProfileWithNameExists(ContentRepository contentRepository, String name) {
		return getSearchProfileWithName(contentRepository, name) != null;
	}

	/**
	 * Creates the map and the per-type set on first use. The set holds each Tag key only once,
	 * because Tag equality uses only its key.
	 */
	public void addTagsForEstateType(EstateType estateType, Tag tag) {
		if (tags == null) {
			tags = new HashMap<EstateType, Set<Tag>>();
		}
		Set<Tag> tagsForEstateType = tags.get(estateType);
		
		if (tagsForEstateType == null) {
			tagsForEstateType = new HashSet<Tag>();
			tags.put(estateType, tagsForEstateType);
		}
		
		tagsForEstateType.add(tag);
	}
	
	public Number getAmountFrom() {
		return mAmountFrom;
	}

	public Number getAmountTo() {
		return mAmountTo;
	}
		
	/**
	 * Creation, modification and open dates are stored only when set. Estate types are written as
	 * a comma-separated int string, and tags as one ';'-terminated entry per selected estate type.
	 * has_new_entries is not part of these values.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		putTypedValue(values, "name", getName());
		putTypedValue(values, "is_implicit", isImplicit());
		putTypedValue(values, "keywords", getKeywords());
 		putTypedValue(values, "amount_to", getAmountTo());
		putTypedValue(values, "amount_from", getAmountFrom());
		putTypedValue(values, "num_rooms_to", getNumRoomsTo());
		putTypedValue(values, "num_rooms_from", getNumRoomsFrom());		
		putTypedValue(values, "size_to", getSizeTo());
		putTypedValue(values, "size_from", getSizeFrom());
		putTypedValue(values, "legal_form", getLegalForm().getValue());
		putTypedValue(values, "estate_types", EstateType.getCommaSeparatedInt(getEstateTypes()));
		putTypedValue(values, "tags", Tag.getTagsAsString(getEstateTypes(), getTags()));    
		putTypedValue(values, "sub_countries", joinCommaSeparated(getSubCountries()));
		putTypedValue(values, "districts", joinCommaSeparated(getDistricts()));
 		putTypedValue(values, "municipalities", joinCommaSeparated(getMunicipalities()));
		putTypedValue(values, "freeofcommission", isFreeOfCommission());
		putTypedValue(values, "sort_order", getSortOrder().getValue());
		putTypedValue(values, "sort_direction", getSortDirection().getValue());
		putTypedValue(values, "creation_date", getCreationDate());
		putTypedValue(values, "last_modified_date", getLastModifiedDate());
		putTypedValue(values, "last_open_date", getLastOpenDate());
		
		return values;
	}
	
	/**
	 * Gets the creation date.
	 */
	public Date getCreationDate() {
		return creationDate;
	}
	
	/**
	 * A user-defined name always wins. Otherwise title and summary are joined by a newline and
	 * trimmed, which drops the summary's trailing newline or the separator when the summary is
	 * empty.
	 */
	public String getDescription() {
		String description = getName();
		if (description != null) {
			return description;
		}
		
		String descriptionTitle = getDescriptionTitle();
		String descriptionSummary = getDescriptionSummary();
		return (descriptionTitle + "\n" + descriptionSummary).trim();
	}	
	
	/**
	 * Builds one line per selected sub-country. Selected districts are listed, each followed by
	 * its selected municipalities in brackets, for example "Bezirk A (Gemeinde X, Gemeinde Y)". If
	 * no district is selected, the region name is used instead. Lines for commission-free, the
	 * start date and keywords follow.
	 */
	public String getDescriptionSummary() {
		List<String> descriptionParts = new ArrayList<String>();
		
		Collection<Integer> subCountries = getSubCountries();
		for (int subCountryId : subCountries) {
			
			// Im Standard ist das zuvor erzeugte Bundesland
			Region subCountry = Region.findByUidPk(subCountryId);
			
			List<District> districts = District.getBySubCountryId(subCountryId);
			List<String> districtDescriptionParts = new ArrayList<String>();
			for(District district : districts) {								
				// Selected district ids are matched against each district's uidPk, not its row id.
				if (this.getDistricts() == null || !this.getDistricts().contains(district.getUidPk())) {
					continue;
				}
				
				List<String> municipalityParts = new ArrayList<String>();
				
				List<Municipality> municipalities = Municipality.findByDistrict(district.getUidPk());
				for (Municipality municipality : municipalities) {
					// Municipalities are matched by uidPk as well; a district without any selected
					// municipality is listed by name alone.
					if (this.getMunicipalities() != null && this.getMunicipalities().contains(municipality.getUidPk())) {
						municipalityParts.add(municipality.getName());
					}
				}	
				
				if (municipalityParts.size() > 0) {
					districtDescriptionParts.add(district.getName() + " (" + StringUtil.join(municipalityParts, ", ") + ")");
				} else {
					districtDescriptionParts.add(district.getName());
				}					
			}	
			
			// ... wir setzen den Bezirk stattdessen ein  
			if (districtDescriptionParts.size() > 0) {
				descriptionParts.add(StringUtil.join(districtDescriptionParts, ", "));
			} else {
				descriptionParts.add(subCountry.getName());
			}
		}
		
		if (isFreeOfCommission()) {
			descriptionParts.add("provisionsfrei");
		}
		
		if (getFromDate() != null) {
			descriptionParts.add("seit " + DateUtils.formatDate(getFromDate()));
		}
		
		if (StringUtil.hasText(getKeywords())) {
			descriptionParts.add("Stichworte " + getKeywords());
		}
		
		// Every part, including the last, ends with "\n"; getDescription trims this away.
		String descriptionText = "";
		for (String descriptionPart : descriptionParts) {
			descriptionText += descriptionPart;
			descriptionText += "\n";
		}
		return descriptionText;
	}

	/**
	 * The first line is the estate types followed by the legal form, or either one alone, or
	 * "Einfache Suche" when neither is set. The range parts follow on a second line. For example,
	 * amountFrom 100000 with rooms 3 to 4 and no size adds "\nab 100000 € , 3 bis 4 Zimmer"
	 * written as "\nab 100000 €, 3 bis 4 Zimmer".
	 */
	public String getDescriptionTitle() {
		String title = null;
		
		LegalForm legalForm = getLegalForm();
		
		String legalFormPart = null;
		// None and Unknown add nothing to the title.
		if (legalForm != LegalForm.None && legalForm != LegalForm.Unknown) {
			legalFormPart = legalForm.getSummaryValue();
		}

		boolean hasEstateTypes = getEstateTypes().size() > 0;
		String estateTypesPart = null;
		
		if (hasEstateTypes) {
			estateTypesPart = EstateType.getCommaSeparatedString(getEstateTypes());	
		}
		
		if (legalFormPart != null && estateTypesPart != null) {
			title = estateTypesPart + " " + legalFormPart;
		} else if (legalFormPart != null) {
			title = legalFormPart;
		} else if (estateTypesPart != null) {
			title = estateTypesPart;
		} else {
			title = "Einfache Suche";
		}
				
		List<String> descriptionParts = new ArrayList<String>();
		
		Number mAmountTo = getAmountTo();
		Number mAmountFrom = getAmountFrom();
		if (mAmountTo != null && mAmountFrom != null) {
			descriptionParts.add(mAmountFrom + " € bis " + mAmountTo + " €");
		} else if (mAmountTo != null) {
			descriptionParts.add("bis " + mAmountTo + " €");
		} else if (mAmountFrom != null) {
			descriptionParts.add("ab " + mAmountFrom + " €");
		}
		
		Number mNumRoomsTo = getNumRoomsTo();
		Number mNumRoomsFrom = getNumRoomsFrom();
		if (mNumRoomsTo != null && mNumRoomsFrom != null) {
			descriptionParts.add(mNumRoomsFrom + " bis " + mNumRoomsTo + " Zimmer");
		} else if (mNumRoomsTo != null) {
			descriptionParts.add("bis " + mNumRoomsTo + " Zimmer");
		} else if (mNumRoomsFrom != null) {
			descriptionParts.add("ab " + mNumRoomsFrom + " Zimmer");
		}
		
		Number mSizeTo = getSizeTo();
		Number mSizeFrom = getSizeFrom();
		if (mSizeTo != null && mSizeFrom != null) {
			descriptionParts.add(mSizeFrom + " m² bis " + mSizeTo + " m²");
		} else if (mSizeTo != null) {
			descriptionParts.add("bis " + mSizeTo + " m²");
		} else if (mSizeFrom != null) {
			descriptionParts.add("ab " + mSizeFrom + " m²");
		}

		// Puts a newline before the first range part only, and ", " between parts but not after
		// the last one. No parts leaves the title on one line.
		int i = 0;
		for (String descriptionPart : descriptionParts) {
			if (i == 0) {
				title += "\n";
			}
			title += descriptionPart;
			if (i < descriptionParts.size() - 1) {
				title += ", ";
			}
			i++;
		}	
		
		return title;
	}

	/**
	 * Get the list of districts associated with this SearchProfile.
	 */
	public List<District> getDistrictList() {
		// Looks each id up by row id; an id with no row adds a null entry.
		List<District> result = new ArrayList<District>();
		for (Integer id : getDistricts()) {
			result.add(District.getById(id));
		}
		return result;
	}
	
	public List<Integer> getDistricts() {
		return mDistricts;
	}

	public String getEditableDescription() {
		/*
		 * Bei impliziten Suchprofilen wird der Titel einzeilig verwendet.
		 */
		if (isImplicit()) {
			// Implicit profiles have no user name, so the generated title is flattened to one
			// line.
			return getDescriptionTitle().replace('\n', ' ');
		}
		
		return getName();
	}
	
	public Set<EstateType> getEstateTypes() {
		return mEstateTypes;
	}
	
	public Date getFromDate() {
		return mFromDate;
	}

	public String getGuid() {
		return guid;
	}

	/**
	 * Returns the list of keywords or an empty list if no keywords are associated with this SearchProfile.
	 */
	public List<String> getKeywordList() {			
		List<String> result = new ArrayList<String>();
		if (getKeywords() == null) {
			return result;
		}

		// Splits on a comma only when an even number of double quotes follow it, so commas inside
		// quotes stay put: a,"b,c",d gives a, "b,c" and d, with the quotes kept. Empty items are
		// dropped, so "a,,b" gives a and b.
		for (String item : this.getKeywords().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
			if (item.length() > 0) {
				result.add(item);
			}
		}
		return result;
	}

	public String getKeywords() {
		return mKeywords;
	}
	
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}
	
	public long getLastNewDataCheck() {
		return lastNewDataCheck;
	}

	public Date getLastOpenDate() {
		return lastOpenDate;
	}
	
	public LegalForm getLegalForm() {
		return mLegalForm;
	}
	
	public List<Integer> getMunicipalities() {
		return mMunicipalities;
	}
	
	public List<Municipality> getMunicipalityList() {
		List<Municipality> result = new ArrayList<Municipality>();
		for (Integer municipalityId : getMunicipalities()) {
			// Ids that find no municipality are skipped, so the list can be shorter than
			// getMunicipalities.
			Municipality municipality = Municipality.findById(municipalityId);
			if (municipality != null) {
				result.add(municipality);
			}
		}
		return result;
	}

	// Benutzer-definierter Name für die Suche
	public String getName() {
		return name;
	}

	public Number getNumRoomsFrom() {
		return mNumRoomsFrom;
	}
	
	public Number getNumRoomsTo() {
		return mNumRoomsTo;
	}

	public int getNumberOfNewEntries() {
		return numberOfNewEntries;
	}
	
	public Date getPrevLastOpenDate() {
		return prevLastOpenDate;
	}

	public Number getSizeFrom() {
		return mSizeFrom;
	}

	public Number getSizeTo() {
		return mSizeTo;
	}

	public SortDirection getSortDirection() {
		return mSortDirection;
	}

	public SortOrder getSortOrder() {
		return mSortOrder;
	}

	public List<Integer> getSubCountries() {
		return mSubCountries;
	}
	
	public List<Region> getSubCountryList() {
		List<Region> subCountries = new ArrayList<Region>();
		// Uses Region.findById for each id and keeps whatever comes back, null included.
		for (int subCountryId : getSubCountries()) {
			subCountries.add(Region.findById(subCountryId));
		}
		return subCountries;
	}

	public Map<EstateType, Set<Tag>> getTags() {
		return tags;
	}
	
	/**
	 * Returns the stored set itself when present, so changes to it change the profile. Otherwise
	 * it returns a new empty set that is not attached to the map.
	 */
	public Collection<Tag> getTagsForEstateType(EstateType estateType) {
		if (tags == null) {
			return new HashSet<Tag>();
		} else {
			Collection<Tag> result = tags.get(estateType);
			if (result == null) {
				return new HashSet<Tag>();
			} else {
				return result;
			}
		}
	}

	public String getUri() {
		return uri;
	}

	public boolean hasNewEntries() {
		return hasNewEntries;
	}
	
	public Uri insert() {
		return addSearchProfile(this.getContentValues());
	}
	
	public boolean isFreeOfCommission() {
		return freeOfCommission;
	}

	public boolean isHasNewEntries() {
		return hasNewEntries;
	}

	// Handelt es sich bei dem Suchprofil um ein implizites Suchprofil
	public boolean isImplicit() {
		return isImplicit;
	}

	/**
	 * A posting time of -1, or no earlier open date, counts as new. Otherwise the listing is new
	 * only if posted strictly after prevLastOpenDate.
	 */
	public boolean isRealestateNew(final Estate realestate) {
		if (realestate.getPostingTime() == -1) {
			return true;
		} else if (prevLastOpenDate == null) {
			return true;
		}
		
		return realestate.getPostingDate().getTime() > prevLastOpenDate.getTime();
	}

	/**
	 * In memory, prevLastOpenDate takes the old lastOpenDate while lastOpenDate itself keeps its
	 * value. Only the stored row receives the current time and a cleared new-entries flag. The
	 * update goes through the table URI selected by _id, not through the sync URI.
	 */
	public void markAsReopened() {
		hasNewEntries = false;
		prevLastOpenDate = lastOpenDate;
		
		ContentValues values = new ContentValues();
		values.put("last_open_date", new Date().getTime());
		values.put("has_new_entries", 0);
		String where = "_id" + " = ?";
		String[] selectionArgs = {_id + ""};
		
		ELSATROApplication.context.getContentResolver().update(BaseTables.searchProfileTable.getTableUri(), values, where, selectionArgs);
	}
	
	public void setAmountFrom(Number mAmountFrom) {
		this.mAmountFrom = mAmountFrom;
	}

	public void setAmountTo(Number mAmountTo) {
		this.mAmountTo = mAmountTo;
	}

	/**
	 * Sets the creation date.
	 */
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setDistricts(List<Integer> mDistricts) {
		this.mDistricts = mDistricts;
	}

	public void setEstateTypes(Set<EstateType> mEstateTypes) {
		this.mEstateTypes = mEstateTypes;
	}

	public void setFreeOfCommission(boolean freeOfCommission) {
		this.freeOfCommission = freeOfCommission;
	}

	public void setFromDate(Date mFromDate) {
		this.mFromDate = mFromDate;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setHasNewEntries(boolean hasNewEntries) {
		this.hasNewEntries = hasNewEntries;
	}

	public void setImplicit(boolean isImplicit) {
		this.isImplicit = isImplicit;
	}

	public void setKeywords(String mKeywords) {
		this.mKeywords = mKeywords;
	}
	
	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public void setLastNewDataCheck(long lastNewDataCheck) {
		this.lastNewDataCheck = lastNewDataCheck;
	}
	
	public void setLastOpenDate(Date lastOpenDate) {
		this.lastOpenDate = lastOpenDate;
	}
	
	public void setLegalForm(LegalForm mLegalForm) {
		this.mLegalForm = mLegalForm;
	}
	
	public void setMunicipalities(List<Integer> mMunicipalities) {
		this.mMunicipalities = mMunicipalities;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumRoomsFrom(Number mNumRoomsFrom) {
		this.mNumRoomsFrom = mNumRoomsFrom;
	}

	public void setNumRoomsTo(Number mNumRoomsTo) {
		this.mNumRoomsTo = mNumRoomsTo;
	}

	public void setNumberOfNewEntries(int numberOfNewEntries) {
		this.numberOfNewEntries = numberOfNewEntries;
	}

	public void setPrevLastOpenDate(Date prevLastOpenDate) {
		this.prevLastOpenDate = prevLastOpenDate;
	}

	public void setSizeFrom(Number mSizeFrom) {
		this.mSizeFrom = mSizeFrom;
	}

	public void setSizeTo(Number mSizeTo) {
		this.mSizeTo = mSizeTo;
	}

	public void setSortDirection(SortDirection mSortDirection) {
		this.mSortDirection = mSortDirection;
	}

	public void setSortOrder(SortOrder mSortOrder) {
		this.mSortOrder = mSortOrder;
	}

	public void setSubCountries(List<Integer> mSubCountries) {
		this.mSubCountries = mSubCountries;
	}
	
	public void setTagsForEstateType(EstateType estateType, Set<Tag> tags) {
		// A null set is ignored rather than removing the entry; otherwise it replaces any existing
		// set for that estate type.
		if (tags != null) {
			this.tags.put(estateType, tags);
		}
	}

	public void update() {
		updateSearchProfile(getContentValues());
	}

	/**
	 * Targets one row by appending _id to the sync URI, for example .../42. This is why the
	 * profile must already carry the _id of a stored row.
	 */
	public void updateSearchProfile(ContentValues values) {
		Uri baseUri = BaseTables.searchProfileTable.getSyncUri();
		Uri single = Uri.withAppendedPath(baseUri, _id + "");

		ELSATROApplication.context.getContentResolver().update(single, values, null, null);
	}

}
