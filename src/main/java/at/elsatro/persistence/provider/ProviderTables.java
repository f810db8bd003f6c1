/*
 * Holds one shared instance of each of three contracts for subcountries, districts and
 * municipalities, each giving only a table name and a URI path. ELSATROContentProvider registers
 * these instances, and GeographicalImporter writes their tables.
 */
package at.elsatro.persistence.provider;

import app.provider.ContentContract;

public class ProviderTables {

    public static SubcountryTable subcountryTable = new SubcountryTable();
    public static MunicipalityTable municipalityTable = new MunicipalityTable();
    public static DistrictTable districtTable = new DistrictTable();

    public static class SubcountryTable extends ContractAdapter {
        @Override
        public String getTableName() {
            return "elsatro_subcountry";
        }

        @Override
        public String getPath() {
            return "subcountries";
        }
    }

    public static class MunicipalityTable extends ContractAdapter {

        @Override
        public String getTableName() {
            return "elsatro_municipality";
        }

        @Override
        public String getPath() {
            return "municipalities";
        }
    }

    public static class DistrictTable extends ContractAdapter {
        @Override
        public String getTableName() {
            return "elsatro_district";
        }

        @Override
        public String getPath() {
            return "districts";
        }
    }

    /**
     * Adds nothing to ContentContract; the subclasses above supply only a table name and a path.
     */
    public abstract static class ContractAdapter extends ContentContract {}

}
