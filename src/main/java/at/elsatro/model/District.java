/*
 * Loads district rows from the content provider's district table into immutable objects. Every
 * lookup queries with the same column list and builds each object from one cursor row, read by
 * position. Each lookup closes its cursor in a finally block. Single-row lookups return null when
 * nothing matches, and list lookups return an empty list.
 */
package at.elsatro.model;

import android.database.Cursor;
import android.net.Uri;

import at.elsatro.ELSATROApplication;
import at.elsatro.persistence.provider.ProviderTables;

import java.util.ArrayList;
import java.util.List;

public class District {
	
	/**
	 * The order here is a contract: the cursor constructor reads the values by position 0 to 5, so
	 * reordering or inserting a column would shift every field.
	 */
	private static final String[] columnNames = {
			"_id",
			"name",
			"num_municipalities",
			"uidPk", 
			"subCountry", 
			"sort_weight"
	};
	
	private final int rowId;
	private final String name;
	private final int numMunicipalities;
	private final int uidPk;
	private final int subCountryId;
	private final int sortWeight;
	
	/**
	 * Reads the row the cursor is currently on, so the caller must already have moved it onto a
	 * valid row.
	 */
	public District(Cursor cursor) {
		rowId = cursor.getInt(0);
		name = cursor.getString(1);
		numMunicipalities = cursor.getInt(2);
		uidPk = cursor.getInt(3);
		subCountryId = cursor.getInt(4);
		sortWeight = cursor.getInt(5);
	}

	/**
	 * Query for a District by id.
	 */
	public static District getById(int id) {
		return queryFirst("_id", id);
	}
	
	/**
	 * Binds the id as a string argument, so id 7 gives the selection "_id = ?" with "7". Returns
	 * the first match, or null when the cursor is null or empty. The finally block still closes
	 * the cursor after the return inside the try.
	 */
	private static District queryFirst(String column, int id) {
		String selection = column + " = ?";
		String[] selectionArgs = {id + ""};
		Uri all = ProviderTables.districtTable.getContentUri();
		Cursor c = ELSATROApplication.context.getContentResolver().query(all, columnNames, selection, selectionArgs, null);
		try {
			if (c != null && c.getCount() >= 1) {
				// A fresh cursor sits before the first row, so this move is needed before reading.
				c.moveToFirst();
				return new District(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return null;		
	}

	public static District getByUidPk(int uidPk) {
		return queryFirst("uidPk", uidPk);
	}

	/**
	 * A fresh cursor starts before the first row, so the moveToNext loop also reads row one. No
	 * match gives an empty list, never null.
	 */
	public static List<District> getAll() {
		Uri all = ProviderTables.districtTable.getContentUri();
		Cursor c = ELSATROApplication.context.getContentResolver().query(all, columnNames, null, null, null);
		try {
			if (c != null && c.getCount() >= 1) {
				List<District> result = new ArrayList<District>();
				while (c.moveToNext()) {
					result.add(new District(c));					
				}
				return result;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return new ArrayList<District>();
	}

	/**
	 * Works like getAll but keeps only rows whose subCountry column equals the given id.
	 */
	public static List<District> getBySubCountryId(int subCountryId) {
		Uri all = ProviderTables.districtTable.getContentUri();
		String selection = "subCountry = ?";
		String[] selectionArgs = {subCountryId + ""};
		
		Cursor c = ELSATROApplication.context.getContentResolver().query(all, columnNames, selection, selectionArgs, null);
		try {
			if (c != null && c.getCount() >= 1) {
				List<District> result = new ArrayList<District>();
				while (c.moveToNext()) {
					result.add(new District(c));					
				}
				return result;
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return new ArrayList<District>();
	}

	public int getRowId() {
		return rowId;
	}

	
	public String getName() {
		return name;
	}
	public int getNumMunicipalities() {
		return numMunicipalities;
	}

	public int getSubCountryId() {
		return subCountryId;
	}
	
	public int getUidPk() {
		return uidPk;
	}

	public int getSortWeight() {
		return sortWeight;
	}

	/**
	 * The row id, the one getById looks up.
	 */
	public int getId() {
		return rowId;
	}

	/**
	 * Suggestions are ordered by the sort weight.
	 */
	public int getSortOrder() {
		// Gives the same value as getSortWeight.
		return sortWeight;
	}
	
}
