/*
 * Checks how Geographicals keeps a three-level pick of sub-countries, districts and
 * municipalities: each pick names its parent, and removing a parent also removes what was picked
 * inside it. getSelectedGeographicalsAsString returns one comma-separated string per level, in the
 * order picked. The second test fixes the stored numbers of EstateType and LegalForm.
 */
package at.elsatro.model;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GeographicalsTest {

    @Test
    public void deselectingAPlaceDropsWhatWasPickedInIt() {
        Geographicals picked = Geographicals.newInstance();
        // Each pick below sub-country level names its parent id as the last argument.
        picked.selectSubCountryWithId(6, true);
        picked.selectDistrictWithId(611, true, 6);
        picked.selectDistrictWithId(601, true, 6);
        picked.selectMunicipalityWithId(61108, true, 611);
        picked.selectMunicipalityWithId(60101, true, 601);
        picked.selectSubCountryWithId(9, true);
        picked.selectDistrictWithId(904, true, 9);
        // Levels come in order sub-country, district, municipality, and within a level in the
        // order picked.
        assertArrayEquals(new String[] {"6,9", "611,601,904", "61108,60101"}, picked.getSelectedGeographicalsAsString());

        // Removing district 611 also removes municipality 61108, which was picked inside it.
        picked.selectDistrictWithId(611, false, 6);
        assertArrayEquals(new String[] {"6,9", "601,904", "60101"}, picked.getSelectedGeographicalsAsString());
        // Removing sub-country 6 also removes district 601 and municipality 60101; the empty
        // municipality level shows as "".
        picked.selectSubCountryWithId(6, false);
        assertArrayEquals(new String[] {"9", "904", ""}, picked.getSelectedGeographicalsAsString());
        assertTrue(picked.isDistrictSelected(904));
    }

    @Test
    public void estateTypesAndLegalFormsKeepTheirStoredNumbers() {
        // Wohnung is stored as 1 and Grundstueck as 3, joined by a comma.
        assertEquals("1,3", EstateType.getCommaSeparatedInt(Arrays.asList(EstateType.Wohnung, EstateType.Grundstueck)));
        assertEquals(EstateType.Haus, EstateType.fromInt(2));
        // 0 maps to Unknown, while a number with no type, such as 7, gives null.
        assertEquals(EstateType.Unknown, EstateType.fromInt(0));
        assertNull(EstateType.fromInt(7));
        assertEquals(LegalForm.None, LegalForm.fromInt(0));
        assertEquals(LegalForm.Miete, LegalForm.fromInt(2));
    }
}
