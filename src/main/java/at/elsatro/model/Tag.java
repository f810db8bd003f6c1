/*
 * Represents a tag belonging to an estate type, identified by its key and shown with a title.
 * Equality, hashing and toString all use only the key, so sets of tags hold each key once. Static
 * helpers encode the chosen tags per estate type for storage and query a type's tags from the
 * provider.
 */
package at.elsatro.model;

import android.database.Cursor;
import android.net.Uri;

import at.elsatro.ELSATROApplication;
import at.elsatro.persistence.SyncEntity;

import app.db.search.TagTable;
import app.db.search.TagsContract;
import app.ui.StringUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class Tag extends SyncEntity implements Serializable {

	private String key;
	private String title;

	private EstateType estateType;
	
	/**
	 * Walks the given estate types, not the map's keys, so tags for a type missing from that
	 * collection are not written. Each type adds exactly one ';', so types without tags still take
	 * up a slot.
	 */
	public static String getTagsAsString(Collection<EstateType> estateTypes, Map<EstateType, Set<Tag>> tags) {
		
		/*
		 * One entry per estate type: "<type>:<tags>;", or just ";" when it has no tags.
		 */
		String result = "";
		
		for(EstateType estateType : estateTypes) {
			Collection<Tag> tagsForEstateType = tags.get(estateType);
			if (tagsForEstateType != null && tagsForEstateType.size() > 0) {
				result += estateType.getValue() + ":";
				result += StringUtil.join(tagsForEstateType);
			}
			result += ";";
		}
		
		return result;
	}
	
	/**
	 * Returns the open cursor without reading it; the caller must iterate over it and close it.
	 */
	public static Cursor getTagsForEstateType(int estateTypeId) {
		String selection = "estateType = ?";
		String[] selectionArgs = {estateTypeId + ""};
		Uri all = TagsContract.descriptor.getContentUri();
		return ELSATROApplication.context.getContentResolver().query(all, TagTable.projection, selection, selectionArgs, null);		
	}

	/**
	 * Compares only the key; title and estate type are ignored, and this object's key must be
	 * non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tag)) {
			return false;
		}
		
		return ((Tag)o).key.equals(key);
	}

	public EstateType getEstateType() {
		return estateType;
	}
	
	public String getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Kept consistent with equals by hashing only the key.
	 */
	@Override
	public int hashCode() {
		return key.hashCode();
	}

	public void setEstateType(EstateType estateType) {
		this.estateType = estateType;

	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		return key;
	}
	
	
}
