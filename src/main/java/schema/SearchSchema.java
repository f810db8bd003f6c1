package schema;

import app.db.search.EstateTable;
import app.db.search.SearchProfileTable;
import app.db.search.SearchResultTable;
import app.db.search.TagTable;

import at.elsatro.model.EstateDraft;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.Tag;
import at.elsatro.persistence.EntityMapper;

/**
 * Registers the mapper of each entity class that ContentRepository reads or writes. Estates of a
 * search result are looked up under EstateSearchResult, watchlist entries under EstateDraft.
 */
public class SearchSchema {

    public static void initialize() {
        EntityMapper.mappersByClass.put(SearchProfile.class, new SearchProfileTable());
        EntityMapper.mappersByClass.put(Tag.class, new TagTable());
        EntityMapper.mappersByClass.put(EstateDraft.class, new EstateTable());
        EntityMapper.mappersByClass.put(EstateSearchResult.class, new SearchResultTable());
    }
}
