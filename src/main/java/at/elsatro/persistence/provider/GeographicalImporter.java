/*
 * Fetches a JSON array of subcountries and writes each subcountry, its districts and their
 * municipalities into three tables in one transaction. Rows are linked by the uidPk, subCountry
 * and district numbers taken from the JSON, not by SQLite row ids. Any exception inside the loop
 * rolls back every insert and is rethrown as a RuntimeException.
 */
package at.elsatro.persistence.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import geo.GeographicalFetcher;

public class GeographicalImporter {
    public static void importGeographicals(SQLiteDatabase db){
        GeographicalFetcher fetcher = new GeographicalFetcher();

        // The fetch runs before the transaction, so its failures aren't wrapped.
        JSONArray subcountries = fetcher.fetch();
        db.beginTransaction();
        try{
            for(int i=0; i<subcountries.length(); i++){
                JSONObject subCountryJSON = subcountries.getJSONObject(i);
                // Each subcountry needs a Districts object holding a District array; getJSONObject
                // and getJSONArray throw if either is missing, which aborts the whole import.
                JSONArray districtsWrapper = subCountryJSON.getJSONObject("Districts").getJSONArray("District");


                int num_district_elements = (districtsWrapper != null) ? districtsWrapper.length() : 0;
                ContentValues subcountryValues = new ContentValues();
                // The cast throws for a non-string name, which also rolls back the import.
                subcountryValues.put("name", (String) subCountryJSON.get("name"));
                subcountryValues.put("num_districts", num_district_elements);
                subcountryValues.put("uidPk", subCountryJSON.getInt("uidPk"));
                subcountryValues.put("sort_weight", subCountryJSON.getInt("weight"));

                // SQLiteDatabase.insert returns -1 on a failed row instead of throwing, so such a
                // row is skipped without ending the transaction.
                db.insert(ProviderTables.subcountryTable.getTableName(), null, subcountryValues);

                for(int j=0; j<districtsWrapper.length(); j++){
                    JSONObject district = districtsWrapper.getJSONObject(j);
                    JSONArray municipalitiesWrapper = null;
                    int num_municipalities = 0;
                    // Municipalities are optional: without them the district is stored with
                    // num_municipalities 0 and no municipality rows.
                    if(district.has("Municipalities")){
                        municipalitiesWrapper = district.optJSONObject("Municipalities").getJSONArray("Municipality");
                        num_municipalities = (municipalitiesWrapper != null) ? municipalitiesWrapper.length() : 0;
                    }

                    ContentValues districtValues = new ContentValues();
                    districtValues.put("name", (String) district.get("name"));
                    districtValues.put("num_municipalities", num_municipalities);
                    districtValues.put("uidPk", district.getInt("uidPk"));
                    districtValues.put("subCountry", district.getInt("subCountry"));
                    districtValues.put("sort_weight", district.getInt("weight"));

                    db.insert(ProviderTables.districtTable.getTableName(), null, districtValues);

                    if(municipalitiesWrapper != null) {
                        for (int k = 0; k < municipalitiesWrapper.length(); k++) {
                            JSONObject municipality = municipalitiesWrapper.getJSONObject(k);
                            ContentValues municipalityValues = new ContentValues();

                            municipalityValues.put("name", (String) municipality.get("name"));
                            municipalityValues.put("sort_order", municipality.getInt("sortOrder"));
                            municipalityValues.put("zip", (String) municipality.get("zip"));
                            municipalityValues.put("uidPk", municipality.getInt("uidPk"));
                            municipalityValues.put("district", municipality.getInt("district"));
                            municipalityValues.put("sort_weight", municipality.getInt("weight"));

                            db.insert(ProviderTables.municipalityTable.getTableName(), null, municipalityValues);
                        }
                    }
                }
            }

            // Marked successful only after every insert, so endTransaction in the finally block
            // commits; on any earlier exception it rolls back.
            db.setTransactionSuccessful();
        } catch (Exception ex){
            throw new RuntimeException("error importing geographicals", ex);
        } finally {
            db.endTransaction();
        }
    }
}
