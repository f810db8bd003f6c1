// Stand-in for the sync servers ws.homeapp.example and ws.estates.example: version check, watch-list refresh, and each user's search profiles and watch list, kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserData {

    /** The lowest client version (R.integer.clientVersion) that the version check accepts. */
    static final int OLDEST_SUPPORTED_VERSION = 1;

    /** Search profiles by guid and watch-list entries by listing uid, per user guid. */
    static class User {
        final Map<String, JSONObject> profiles = new LinkedHashMap<String, JSONObject>();
        final Map<String, JSONObject> watchlist = new LinkedHashMap<String, JSONObject>();
    }

    private static final Map<String, User> USERS = new HashMap<String, User>();

    /** The bearer that the stand-in accepts for a user guid (and that its login hands out). */
    public static String bearer(String userGuid) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("stand-in " + userGuid).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static void addTo(Map<String, StandInServer.Endpoint> endpoints) {
        endpoints.put("ws.homeapp.example/", new StandInServer.Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                homeapp(exchange, body, exchange.getRequestURI().getPath().split("/"));
            }
        });
        endpoints.put("ws.estates.example/", new StandInServer.Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                estates(exchange, body, exchange.getRequestURI().getPath().split("/"));
            }
        });
    }

    /** api/supports/{version}/2, load, user/{guid}/watchlist/{uid} (PUT notice, DELETE). */
    private static void homeapp(HttpExchange exchange, String body, String[] path) throws Exception {
        String method = exchange.getRequestMethod();
        if (path.length == 5 && path[1].equals("api") && path[2].equals("supports") && path[4].equals("2")) {
            boolean supported = Integer.parseInt(path[3]) >= OLDEST_SUPPORTED_VERSION;
            send(exchange, supported ? 200 : 410, supported ? new JSONObject().put("supported", true)
                    : message("Diese Version wird nicht mehr unterstützt."));
        } else if (path.length == 2 && path[1].equals("load") && method.equals("POST")) {
            List<String> uids = new ArrayList<String>();
            for (String part : body.split("<uidpk>")) {
                if (part.contains("</uidpk>")) {
                    uids.add(part.substring(0, part.indexOf("</uidpk>")).trim());
                }
            }
            List<Listings.Listing> found = new ArrayList<Listings.Listing>();
            for (Listings.Listing listing : Listings.all()) {
                if (uids.contains(listing.uid())) {
                    found.add(listing);
                }
            }
            StandInServer.send(exchange, 200, "application/xml; charset=UTF-8", Listings.xml(found, found.size(),
                    body.contains("<fetchimages>true</fetchimages>"), Collections.<String>emptyList()));
        } else if (path.length == 5 && path[1].equals("user") && path[3].equals("watchlist")) {
            User user = user(exchange, path[2]);
            if (user == null) {
                return;
            }
            synchronized (user) {
                if (method.equals("PUT")) {
                    JSONObject entry = user.watchlist.get(path[4]);
                    if (entry == null) {
                        entry = new JSONObject().put("realEstateUid", path[4]).put("markingDate", now());
                        user.watchlist.put(path[4], entry);
                    }
                    entry.put("notice", new JSONObject(body).optString("notice", null)).put("lastModifiedDate", now());
                    send(exchange, 200, entry);
                } else if (method.equals("DELETE")) {
                    boolean known = user.watchlist.remove(path[4]) != null;
                    send(exchange, known ? 200 : 409, known ? new JSONObject() : message("Eintrag nicht vorhanden."));
                } else {
                    send(exchange, 405, message("Methode nicht erlaubt."));
                }
            }
        } else {
            send(exchange, 404, message("Nicht gefunden."));
        }
    }

    /** user/{guid} GET, user/{guid}/merge and crud PUT, user/{guid}/searchprofile[/{guid}] POST, PUT, DELETE. */
    private static void estates(HttpExchange exchange, String body, String[] path) throws Exception {
        String method = exchange.getRequestMethod();
        if (path.length < 3 || !path[1].equals("user")) {
            send(exchange, 404, message("Nicht gefunden."));
            return;
        }
        User user = user(exchange, path[2]);
        if (user == null) {
            return;
        }
        synchronized (user) {
            String operation = path.length > 3 ? path[3] : "";
            if (path.length == 3 && method.equals("GET")) {
                send(exchange, 200, state(path[2], user));
            } else if (path.length == 4 && method.equals("PUT") && (operation.equals("merge") || operation.equals("crud"))) {
                JSONObject changes = new JSONObject(body);
                // crud names each entry's operation; merge sends the device's whole state without.
                if (operation.equals("crud") && !(named(changes.optJSONArray("searchProfiles")) && named(changes.optJSONArray("watchlistItems")))) {
                    send(exchange, 400, message("Operation fehlt."));
                    return;
                }
                JSONArray profiles = changes.optJSONArray("searchProfiles");
                for (int i = 0; profiles != null && i < profiles.length(); i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    if ("DELETE".equals(profile.optString("operation"))) {
                        user.profiles.remove(profile.optString("guid"));
                    } else {
                        store(user, profile, profile.optString("guid", null));
                    }
                }
                JSONArray items = changes.optJSONArray("watchlistItems");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String uid = item.getString("realEstateUid");
                    if ("DELETE".equals(item.optString("operation"))) {
                        user.watchlist.remove(uid);
                    } else {
                        JSONObject stored = user.watchlist.get(uid);
                        item.put("markingDate", stored != null ? stored.optString("markingDate") : now());
                        user.watchlist.put(uid, item);
                    }
                }
                send(exchange, 200, state(path[2], user));
            } else if (operation.equals("searchprofile") && path.length == 4 && method.equals("POST")) {
                send(exchange, 201, store(user, new JSONObject(body), null));
            } else if (operation.equals("searchprofile") && path.length == 5 && method.equals("PUT")) {
                send(exchange, 200, store(user, new JSONObject(body), path[4]));
            } else if (operation.equals("searchprofile") && path.length == 5 && method.equals("DELETE")) {
                boolean known = user.profiles.remove(path[4]) != null;
                send(exchange, known ? 200 : 409, known ? new JSONObject() : message("Suchprofil nicht vorhanden."));
            } else {
                send(exchange, 404, message("Nicht gefunden."));
            }
        }
    }

    /** Whether every entry names CREATE, UPDATE or DELETE as its operation. */
    private static boolean named(JSONArray entries) throws Exception {
        for (int i = 0; entries != null && i < entries.length(); i++) {
            if (!Arrays.asList("CREATE", "UPDATE", "DELETE").contains(entries.getJSONObject(i).optString("operation"))) {
                return false;
            }
        }
        return true;
    }

    /** The user whose guid the path names, when the request carries that user's bearer; else answers 401. */
    private static User user(HttpExchange exchange, String userGuid) throws Exception {
        if (!("Bearer " + bearer(userGuid)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, message("Nicht angemeldet."));
            return null;
        }
        synchronized (USERS) {
            if (!USERS.containsKey(userGuid)) {
                USERS.put(userGuid, new User());
            }
            return USERS.get(userGuid);
        }
    }

    /** Stores a profile under its guid, or under a new one when it has none. */
    private static JSONObject store(User user, JSONObject profile, String guid) throws Exception {
        if (guid == null || guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
        }
        profile.remove("operation");
        profile.put("guid", guid);
        user.profiles.put(guid, profile);
        return profile;
    }

    /** All of a user's data: profiles as stored, watch-list entries with their listing, the account's e-mail addresses. */
    private static JSONObject state(String userGuid, User user) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject item : user.watchlist.values()) {
            Listings.Listing listing = null;
            for (Listings.Listing each : Listings.all()) {
                if (each.uid().equals(item.getString("realEstateUid"))) {
                    listing = each;
                }
            }
            items.put(new JSONObject(item.toString()).put("realEstate", listing == null
                    ? new JSONObject().put("uidPk", item.getString("realEstateUid")) : realEstate(listing)));
        }
        Users.User account = Users.USERS.get(userGuid);
        return new JSONObject().put("searchProfiles", new JSONArray(user.profiles.values())).put("watchlistItems", items)
                .putOpt("emailAddress", account == null ? null : account.email)
                .putOpt("emailAddressUnconfirmed", account == null ? null : account.unconfirmedEmail);
    }

    /** A listing in the form of a watch-list entry's realEstate, the same values that Listings.xml answers. */
    private static JSONObject realEstate(Listings.Listing listing) throws Exception {
        String[] f = listing.field;
        NumberFormat euro = NumberFormat.getNumberInstance(Locale.GERMAN);
        euro.setMaximumFractionDigits(2);
        JSONArray images = new JSONArray();
        for (int i = 1; i <= listing.number(13); i++) {
            images.put(new JSONObject().put("fullName", f[0] + "-" + i + ".png").put("width", "800").put("height", "600")
                    .put("imageHost", "https://media.listings.example"));
        }
        JSONArray tags = new JSONArray();
        for (String tag : listing.tags()) {
            tags.put(Listings.tagTitle(tag));
        }
        return new JSONObject().put("uidPk", f[0]).put("title", f[15])
                .put("subTitle", new String[] {"", "Wohnung", "Haus", "Grundstück"}[listing.estateType()] + (f[2].equals("1") ? " zum Kauf" : " zur Miete"))
                .put("zip", f[7]).put("region", f[8] + ", " + f[9]).put("amount", "€ " + euro.format(listing.number(3)))
                .put("currency", "EUR").put("size", f[4]).put("numRooms", f[5].equals("-") ? null : f[5])
                .put("pricePerSquareMeter", "€ " + euro.format(listing.number(3) / listing.number(4)))
                .put("estateType", listing.estateType()).put("legalForm", Integer.parseInt(f[2]))
                .put("freeOfCommission", f[11].equals("1")).put("hostName", f[14]).put("hostUid", listing.hostUid())
                .put("targetUrl", listing.targetUrl()).put("hostAllowLinkListingDetailPage", true)
                .put("postingDate", new SimpleDateFormat("dd.MM.yyyy").format(listing.posted()))
                .put("insertTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(listing.posted()))
                .put("description", f[16]).put("descriptionFormatted", f[16]).put("primaryImageName", f[0] + "-1.png")
                .put("tags", tags).put("images", new JSONObject().put("images", images));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
    }

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("message", text);
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws Exception {
        StandInServer.send(exchange, status, "application/json; charset=UTF-8", json.toString());
    }
}
