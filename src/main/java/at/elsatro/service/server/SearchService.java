/*
 * Runs estate searches and click tracking for intents sent to this IntentService. For a search,
 * searchEstates builds a detailsearchcriteria XML document from a SearchProfile and posts it with
 * the blocking SyncServerClient. It parses the reply with EstateListParser and then either reports
 * only the available row count, or stores every estate and its images in one content provider
 * batch before reporting the count. trackClick posts a form through the asynchronous ServerClient
 * and ignores the answer. onHandleIntent stores the intent's ResultReceiver in a field that
 * searchEstates reads, so that field has to be set before searchEstates runs.
 */
package at.elsatro.service.server;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.account.ResponseCallback;
import app.db.search.SearchResultsContract;
import app.provider.BaseContentProvider;
import app.ui.DateUtils;
import app.ui.LogUtils;
import app.ui.StringUtil;

import at.elsatro.model.Estate;
import at.elsatro.model.EstateImage;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.EstateType;
import at.elsatro.model.LegalForm;
import at.elsatro.model.SearchProfile;
import at.elsatro.model.Tag;
import at.elsatro.persistence.provider.ImageMetaTables;

import app.parser.EstateListParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Each start intent is handled in turn on the IntentService worker thread. EXTRA_OPERATION selects
 * the work: 0 runs a search and 2 tracks a click. The receiver for results is taken from the
 * intent being handled.
 */
public class SearchService extends IntentService {
    /**
     * Keys are the canonical class name followed directly by a suffix, with no separator, e.g.
     * "at.elsatro.service.server.SearchServiceoperation".
     */
    public static final String EXTRA_OPERATION = SearchService.class.getCanonicalName() + "operation";
    /**
     * The receiver carried under this key gets result code 0 on every send, so receivers tell
     * outcomes apart only by the Bundle: null, or one holding a row count.
     */
    public static final String EXTRA_RESULT_RECEIVER = SearchService.class.getCanonicalName() + "resultReceiver";
    public static final String EXTRA_CRITERIA = SearchService.class.getCanonicalName() + "criteria";
    public static final String EXTRA_EXCEPTION = SearchService.class.getCanonicalName() + "exception";
    public static final String EXTRA_PAGE = SearchService.class.getCanonicalName() + "page";
    public static final String EXTRA_COUNT_ONLY = SearchService.class.getCanonicalName() + "countOnly";
    public static final String EXTRA_SINCE_TIMESTAMP = SearchService.class.getCanonicalName() + "sinceTimestamp";
    public static final String EXTRA_HOST_ID = SearchService.class.getCanonicalName() + "hostId";
    public static final String EXTRA_TARGET_URL = SearchService.class.getCanonicalName() + "targetUrl";
    public static final String EXTRA_ELSATRO_USER_ID = SearchService.class.getCanonicalName() + "myElsatroUserid";
    private static final String EXTRA_IDS = SearchService.class.getCanonicalName() + "ids";
    /**
     * Shared between onHandleIntent and searchEstates. IntentService handles one intent at a time
     * on a single worker thread, so a search reads the receiver of the intent it is handling. When
     * searchEstates is called directly, it uses whatever receiver the last handled intent left
     * here, which may be null.
     */
    private ResultReceiver resultReceiver;

    public SearchService() {
        // The name passed to super names the IntentService worker thread.
        super("SearchService");
    }

    // Escapes the characters that have a special meaning in XML text
    private static String escapeXml(Object value) {
        // String.valueOf turns null into the text "null" rather than throwing.
        String text = String.valueOf(value);
        // & is replaced first so that the ampersands of entities added by later replacements are
        // not escaped again; for example "a<b & c" becomes "a&lt;b &amp; c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * profile must not be null, because its estate types are read at once. page goes out as
     * firstresult, and each request asks for at most 10 rows. countOnly switches to the count
     * endpoint and skips local storage. A non-null since adds a since element formatted by
     * DateUtils.formatIsoDate.
     */
    public void searchEstates(SearchProfile profile, int page, boolean countOnly, Date since) {
        StringBuilder builder = new StringBuilder(128);
        // Elements are appended in a fixed order, and optional ones are left out when the profile
        // value is null rather than sent empty.
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><detailsearchcriteria>");
        builder.append("<firstresult>" + page + "</firstresult>");
        builder.append("<maxresults>10</maxresults>");
        builder.append("<fetchimages>true</fetchimages>");

        // The wrapper element is always written, so a profile with no estate types yields an empty
        // estatetypesandtags element; getEstateTypes() itself must not return null.
        builder.append("<estatetypesandtags>");
        if (profile.getEstateTypes().size() > 0) {
            for (EstateType estateType : profile.getEstateTypes()) {
                builder.append("<entry>");
                builder.append("<estatetype>" + estateType.getValue() + "</estatetype>");
                // Tags are nested inside the entry of their estate type. A null or empty tag list
                // leaves the entry with just its estatetype element. Tag keys are written without
                // escaping.
                if (profile.getTagsForEstateType(estateType) != null && profile.getTagsForEstateType(estateType).size() > 0) {
                    builder.append("<tags>");
                    for (Tag tag : profile.getTagsForEstateType(estateType)) {
                        builder.append("<key>" + tag.getKey() + "</key>");
                    }
                    builder.append("</tags>");
                }
                builder.append("</entry>");
            }
        }

        builder.append("</estatetypesandtags>");

        if (profile.getAmountFrom() != null) {
            builder.append("<amountfrom>" + profile.getAmountFrom() + "</amountfrom>");
        }

        if (profile.getAmountTo() != null) {
            builder.append("<amountto>" + profile.getAmountTo() + "</amountto>");
        }

        // freeofcommission is written unconditionally, unlike the optional elements around it.
        builder.append("<freeofcommission>" + profile.isFreeOfCommission() + "</freeofcommission>");

        // LegalForm.None is treated like null: no legalform element is written.
        if (profile.getLegalForm() != null && profile.getLegalForm() != LegalForm.None) {
            builder.append("<legalform>" + profile.getLegalForm().getValue() + "</legalform>");
        }

        if (profile.getSizeFrom() != null) {
            builder.append("<sizefrom>" + profile.getSizeFrom() + "</sizefrom>");
        }

        if (profile.getSizeTo() != null) {
            builder.append("<sizeto>" + profile.getSizeTo() + "</sizeto>");
        }

        if (profile.getNumRoomsFrom() != null) {
            builder.append("<numroomsfrom>" + profile.getNumRoomsFrom() + "</numroomsfrom>");
        }

        if (profile.getNumRoomsTo() != null) {
            builder.append("<numroomsto>" + profile.getNumRoomsTo() + "</numroomsto>");
        }

        // fromdate is formatted with DateUtils.formatDate, while since further down uses
        // DateUtils.formatIsoDate.
        if (profile.getFromDate() != null) {
            builder.append("<fromdate>" + DateUtils.formatDate(profile.getFromDate()) + "</fromdate>");
        }

        if (profile.getKeywords() != null) {
            // keywords goes through escapeXml so that characters such as < or & in the user's text
            // keep the document well-formed.
            builder.append("<keywords>" + escapeXml(profile.getKeywords()) + "</keywords>");
        }

        if (profile.getSortDirection() != null) {
            builder.append("<sortdirection>" + profile.getSortDirection().getValue() + "</sortdirection>");
        }

        if (profile.getSortOrder() != null) {
            builder.append("<sortorder>" + profile.getSortOrder().getValue() + "</sortorder>");
        }

        // Each area list becomes a wrapper of id elements and is left out entirely when empty; the
        // lists themselves must not be null.
        if (profile.getMunicipalities().size() > 0) {
            builder.append("<municipalities>");
            for (int municipality : profile.getMunicipalities()) {
                builder.append("<id>" + municipality + "</id>");
            }
            builder.append("</municipalities>");
        }

        if (profile.getDistricts().size() > 0) {
            builder.append("<districts>");
            for (int district : profile.getDistricts()) {
                builder.append("<id>" + district + "</id>");
            }
            builder.append("</districts>");
        }

        if (profile.getSubCountries().size() > 0) {
            builder.append("<subcountries>");
            for (int subcountry : profile.getSubCountries()) {
                builder.append("<id>" + subcountry + "</id>");
            }
            builder.append("</subcountries>");
        }

        if (since != null) {
            builder.append("<since>" + DateUtils.formatIsoDate(since) + "</since>");
        }

        builder.append("</detailsearchcriteria>");

        String urlString = "https://ws.search-portal.example/detailsearch";
        // Both endpoints receive the same XML body; only the URL differs.
        if (countOnly) {
            urlString = "https://ws.search-portal.example/detailcount";
        }

        // Blocks this worker thread until Volley delivers a response or an error; the Response
        // fields read below hold the outcome.
        ServerClient.Response<String> resp = SyncServerClient.getInstance().postStringSync(urlString, builder.toString());
        // Response sets statusCode only from an error's network response, so after a success it
        // stays -1.
        int statusCode = resp.statusCode;
        Exception error = resp.error;
        String responseData = resp.body;

        // A 204 ends the call with a null Bundle before any error handling, the same Bundle the
        // error branch below sends.
        if (statusCode == 204) {
            if (resultReceiver != null) {
                resultReceiver.send(0, null);
            }
            return;
        }

        // On error nothing is parsed or stored.
        if (error != null) {
            if (resultReceiver != null) {
                Bundle data = new Bundle();
                data.putSerializable(EXTRA_EXCEPTION, error);
                resultReceiver.send(0, null);
            }
        } else {

            if (countOnly) {
                // Signal some callback
                if (resultReceiver != null) {
                    Bundle result = new Bundle();
                    // A null or empty body reports -1 as the row count instead of being parsed.
                    if (responseData != null && responseData.length() != 0) {
                        EstateListParser parser = new EstateListParser(responseData);
                        EstateSearchResult searchResult = parser.parse();
                        result.putInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY, searchResult.getNumberOfAvailableRows());
                    } else {
                        result.putInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY, -1);
                    }
                    resultReceiver.send(0, result);
                }
            } else {
                EstateListParser parser = new EstateListParser(responseData);
                EstateSearchResult searchResult = parser.parse();

                // Store in local database
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                for (Estate estate : searchResult.getEstates()) {
                    // Do not override noteflag
                    estate.setNoteFlag(Estate.existsByUid(estate.getUid()));

                    // tags stays null when the estate has no tags, so such a row stores null
                    // rather than an empty string.
                    String tags = null;
                    if (estate.getTags() != null && estate.getTags().size() > 0) {
                        tags = StringUtil.joinCommaSeparated(estate.getTags());
                    }

                    // Each estate becomes one insert into the search results table, with is_new
                    // and on_server_available set to 1, booleans stored as 1 or 0, and estate type
                    // and legal form stored as their getValue() codes. getEstateType() and
                    // getLegalForm() are dereferenced, so an estate missing either throws and
                    // stops the loop. The builder keeps its values in a ContentValues keyed by
                    // column, so the second "tags" value, from the local tags variable, replaces
                    // the first.
                    ContentProviderOperation op = ContentProviderOperation
                            .newInsert(SearchResultsContract.descriptor.getContentUri())
                            .withValue("title", estate.getTitle())
                            .withValue("zip", estate.getZip())
                            .withValue("size", estate.getSize())
                            .withValue("num_rooms", estate.getRooms())
                            .withValue("amount", estate.getAmount())
                            .withValue("region", estate.getStreet())
                            .withValue("posting_date", estate.getCreationTime())
                            .withValue("subtitle", estate.getSubtitle())
                            .withValue("uid", estate.getUid())
                            .withValue("estate_type", estate.getEstateType().getValue())
                            .withValue("currency", estate.getCurrency())
                            .withValue("raw_description", estate.getLegacyDescription())
                            .withValue("markup_description", estate.getMarkupDescription())
                            .withValue("hostname", estate.getProvider())
                            .withValue("legal_form", estate.getLegalForm().getValue())
                            .withValue("insert_time", estate.getPostingTime())
                            .withValue("primary_image_name", estate.getPrimaryImageName())
                            .withValue("freeofcommission", estate.isFreeOfCommission() ? 1 : 0)
                            .withValue("target_url_string", estate.getTargetUrl())
                            .withValue("host_id", estate.getHostId())
                            .withValue("price_per_square_meter", estate.getPricePerSquareMeter())
                            .withValue("tags", StringUtil.joinCommaSeparated(estate.getTags()))
                            .withValue("is_new", 1)
                            .withValue("on_server_available", 1)
                            .withValue("number_of_images", estate.getImages().size())
                            .withValue("formatted_address", estate.getTitleLine())
                            .withValue("formatted_size_and_num_rooms", estate.getSizeAndRooms())
                            .withValue("formatted_tags", estate.getHashTags())
                            .withValue("tags", tags)
                            .withValue("on_watchlist", estate.hasNote() ? 1 : 0)
                            .withValue("hostallowlinklistingdetailpage", estate.isHostAllowLinkListingDetailPage() ? 1 : 0)
                            .build();
                    // All operations for the page go into one list that is applied after the loop,
                    // with each estate's row placed ahead of its image operations.
                    ops.add(op);

                    // This delete is added before the image inserts of the same estate, so when it
                    // runs, the image rows already stored for this uid are removed before the
                    // fresh ones are written.
                    if (estate.hasNote()) {
                        // Delete all images
                        ContentProviderOperation op2 = ContentProviderOperation
                                .newDelete(ImageMetaTables.imageMetaTable.getContentUri())
                                .withSelection("real_estate_id = ?", new String[] { estate.getUid() })
                                .build();
                        ops.add(op2);
                    }

                    // Every image is inserted keyed by the estate uid, whether or not older rows
                    // were deleted above. number_of_images in the estate row counts these same
                    // entries.
                    for (EstateImage image : estate.getImages()) {
                        ContentProviderOperation op2 = ContentProviderOperation
                                .newInsert(ImageMetaTables.imageMetaTable.getContentUri())
                                .withValue("real_estate_id", estate.getUid())
                                .withValue("name", image.fullName)
                                .withValue("width", image.width)
                                .withValue("height", image.height)
                                .withValue("image_host", image.imageHost)
                                .build();
                        ops.add(op2);
                    }
                }
                // applyBatch runs the operations in list order. A failure is only logged and the
                // code carries on, so the receiver below still gets the row count.
                try {
                    getContentResolver().applyBatch(BaseContentProvider.authority, ops);
                } catch (Exception e) {
                    LogUtils.logThrowable(e);
                }

                // Signal some callback
                if (resultReceiver != null) {
                    // The count is sent after the batch has been applied, so a receiver that
                    // queries the table afterwards finds the stored rows whenever the batch
                    // succeeded.
                    Bundle result = new Bundle();
                    result.putInt(EstateSearchResult.NUMBER_OF_AVAILABLE_ROWS_KEY, searchResult.getNumberOfAvailableRows());
                    resultReceiver.send(0, result);
                }
            }
        }
    }

    /**
     * Nothing is sent when hostId or targetUrl is null. The user id is added only when present,
     * and origin is always "2". The post goes through ServerClient's asynchronous queue, so this
     * returns before the request completes, and nothing is reported to the receiver.
     */
    public void trackClick(String hostId, String targetUrl, String myElsatroUserId) {
        if (hostId == null || targetUrl == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("hostUid", hostId);
        params.put("targetUrl", targetUrl);
        if (myElsatroUserId != null) {
            params.put("elsatroUserId", myElsatroUserId);
        }
        params.put("origin", "2");

        // The content type is passed explicitly so that FormStringRequest sends it as the
        // Content-Type header, and the params map becomes the form body.
        ServerClient.getInstance().postForm("https://www.search-portal.example/click",
                params,
                "application/x-www-form-urlencoded; charset=UTF-8",
                new ResponseCallback() {
                    @Override
                    public void onResult(Object result, Exception exception, int statusCode) {
                        // The result of the click tracking is not evaluated
                    }
                });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing operation extra defaults to 0, which runs a search. Any other unlisted value
        // is ignored. Each intent's own receiver gets its result, or none if it carried none.
        resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        int operation = intent.getIntExtra(EXTRA_OPERATION, 0);
        switch (operation) {
            case 0:
                // The cast throws ClassCastException if EXTRA_CRITERIA holds another Serializable.
                // A missing extra gives null, which searchEstates cannot accept.
                SearchProfile profile = (SearchProfile) intent.getSerializableExtra(EXTRA_CRITERIA);
                // page defaults to 0 and countOnly to false when absent. A missing since timestamp
                // gives null, so no since element is written.
                searchEstates(profile,
                        intent.getIntExtra(EXTRA_PAGE, 0),
                        intent.getBooleanExtra(EXTRA_COUNT_ONLY, false),
                        (Date) intent.getSerializableExtra(EXTRA_SINCE_TIMESTAMP));
                break;
            case 2:
                trackClick(intent.getStringExtra(EXTRA_HOST_ID), intent.getStringExtra(EXTRA_TARGET_URL), intent.getStringExtra(EXTRA_ELSATRO_USER_ID));
                break;
            default:
                break;
        }
    }
}
