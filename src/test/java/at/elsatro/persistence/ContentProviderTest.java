/*
 * Checks the started app's content provider through the resolver and the classes built on it. The
 * first test reads the imported geographic data and runs insert, update and delete on each
 * contract's content uri. Then it logs in and checks that watchlist and profile writes are stamped
 * as pending and request a sync, and that a queued ContentRepository flush arrives intact. The
 * second test shows that a failed batch raises an error and is dropped from the queue. The helpers
 * first(), values() and syncRequests() keep the checks to one line.
 */
package at.elsatro.persistence;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.db.search.BaseTables;
import app.db.search.Contracts;
import app.db.search.SearchResultsContract;
import app.db.search.TagsContract;
import app.provider.ContentContract;
import at.elsatro.model.District;
import at.elsatro.model.Municipality;
import at.elsatro.model.Estate;
import at.elsatro.model.EstateType;
import at.elsatro.model.LegalForm;
import at.elsatro.model.Region;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.SortDirection;
import at.elsatro.model.SortOrder;
import at.elsatro.model.Tag;
import at.elsatro.persistence.provider.ImageMetaTables;
import at.elsatro.persistence.provider.ProviderTables;
import at.elsatro.service.SessionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The provider of the started app, through its URIs and the classes that use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the first row's single requested column, or null when no row matches; the cursor is
     * closed even if reading fails.
     */
    private String first(Uri uri, String column, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[] {column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static ContentValues values(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    private int syncRequests() {
        // The app's account and provider authority; a missing status counts as zero requests.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(new Account("HOMEAPP", "at.elsatro.account"), "at.elsatro.provider");
        return status == null ? 0 : status.syncRequests;
    }

    @Test
    public void everyTableOnPlainAndSyncUris() throws Exception {
        // The first start imported the geographic data.
        assertEquals("9", first(ProviderTables.subcountryTable.getContentUri(), "count(*)", null));
        // 23 districts belong to sub-country 9.
        assertEquals("23", first(ProviderTables.districtTable.getContentUri(), "count(*)", "subCountry = ?", "9"));
        Municipality graz = Municipality.findByUidPk(60101);
        assertEquals("Graz", graz.getName());
        // Goes from municipality to district, then to the district's sub-country id, then to the
        // Region with that id.
        assertEquals("Steiermark", Region.findByUidPk(District.getByUidPk(graz.getDistrict()).getSubCountryId()).getName());

        ContentContract[] contracts = {BaseTables.searchProfileTable, ProviderTables.subcountryTable,
                ProviderTables.municipalityTable, ProviderTables.districtTable, SearchResultsContract.descriptor,
                Contracts.watchlist, ImageMetaTables.imageMetaTable, TagsContract.descriptor};
        for (ContentContract contract : contracts) {
            // Search results, watchlist and tags have a title column; every other contract has a
            // name column.
            String column = contract == SearchResultsContract.descriptor || contract == Contracts.watchlist
                    || contract == TagsContract.descriptor ? "title" : "name";
            // The insert returns the row's own uri, and the update, the read and the delete below
            // all go through it.
            Uri row = resolver.insert(contract.getContentUri(), values(column, "a"));
            assertEquals(1, resolver.update(row, values(column, "b"), null, null));
            assertEquals("b", first(row, column, null));
            assertEquals(1, resolver.delete(row, null, null));
            // Once the row is deleted, the query finds nothing and first() returns null.
            assertEquals(null, first(row, column, null));
        }

        // Logged in, the sync uris stamp their rows as pending and ask for a sync.
        SessionStore.getInstance().setUserGuid("user-1");
        // With a user guid and bearer set, the session counts as logged in for the provider's sync
        // uris.
        SessionStore.getInstance().setBearer("token-1");
        ContentValues result = values("uid", "42");
        result.put("title", "Altbau");
        // The search result row comes first, because the watchlist entry copies its title from it.
        resolver.insert(SearchResultsContract.descriptor.getContentUri(), result);
        Estate estate = new Estate();
        estate.setUid("42");
        // Taken before the note is added, so the assertion below sees a new request.
        int requests = syncRequests();
        estate.addNote("Balkon ansehen");
        assertTrue(Estate.existsByUid("42"));
        assertEquals("Altbau", first(Contracts.watchlist.getContentUri(), "title", "uid = ?", "42"));
        // Adding the note stores rest_method 1 on the watchlist row.
        assertEquals("1", first(Contracts.watchlist.getContentUri(), "rest_method", "uid = ?", "42"));
        // The search result row's on_watchlist flag follows the watchlist: 1 after adding here, 0
        // after clearing below.
        assertEquals("1", first(SearchResultsContract.descriptor.getContentUri(), "on_watchlist", "uid = ?", "42"));
        assertTrue(syncRequests() > requests);
        estate.clearNote();
        assertFalse(Estate.existsByUid("42"));
        // The row stays, now with rest_method 4, while existsByUid already reports it gone; a
        // pending removal does not count as existing.
        assertEquals("4", first(Contracts.watchlist.getContentUri(), "rest_method", "uid = ?", "42"));
        assertEquals("0", first(SearchResultsContract.descriptor.getContentUri(), "on_watchlist", "uid = ?", "42"));

        SearchProfile profile = new SearchProfile();
        profile.setName("Graz");
        profile.setLegalForm(LegalForm.Miete);
        profile.setSortOrder(SortOrder.PostingDate);
        profile.setSortDirection(SortDirection.Descending);
        // insert() gives the profile a guid and sets rest_method 1, and the legal form survives
        // the round trip.
        profile.insert();
        SearchProfile stored = (SearchProfile) new ContentRepository().queryFirst(SearchProfile.class, "name", "Graz");
        assertNotNull(stored.getGuid());
        assertEquals(1, stored.getRestMethod());
        assertEquals(LegalForm.Miete, stored.getLegalForm());
        // A profile given without the implicit flag is an explicit one.
        Uri named = resolver.insert(BaseTables.searchProfileTable.getSyncUri(), values("name", "Wien"));
        // One concatenated column shows both values: transactional_state 0 and rest_method 1.
        assertEquals("0 1", first(named, "transactional_state || ' ' || rest_method", null));

        // applyBatch: the repository sends its queued writes as one batch.
        ContentRepository<Tag> tags = new ContentRepository<Tag>(true);
        Tag tag = new Tag();
        tag.setKey("balkon");
        tag.setTitle("Balkon");
        tag.setEstateType(EstateType.Wohnung);
        tags.insert(tag);
        tags.flush();
        // Read after flush(): title, rest_method 1 and estate type arrive as written.
        Tag read = tags.queryFirst(Tag.class, "key", "balkon");
        assertEquals("Balkon", read.getTitle());
        assertEquals(1, read.getRestMethod());
        assertEquals(EstateType.Wohnung, read.getEstateType());
    }

    @Test
    public void aFailedBatchReachesTheCallerAndIsNotSentAgain() {
        ContentRepository<Tag> tags = new ContentRepository<Tag>(true);
        Tag tag = new Tag();
        tag.setKey("balkon");
        tag.setEstateType(EstateType.Wohnung);
        // The delete below uses this uri of the tags table.
        tag.setContentUri(TagsContract.descriptor.getContentUri().toString());
        // A delete that the database refuses.
        tags.deleteWhere(tag, "no_such_column", "balkon");
        try {
            // The batch fails on the unknown column, and flush() raises IllegalStateException to
            // the caller.
            tags.flush();
            fail();
        } catch (IllegalStateException expected) {
        }
        // The second flush succeeds, which shows the failed delete was not kept in the queue.
        tags.insert(tag);
        tags.flush();
        assertEquals("balkon", tags.queryFirst(Tag.class, "key", "balkon").getKey());
    }
}
