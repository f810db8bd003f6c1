// Stand-in for the account server ws.homes.example: registers and logs in users kept in memory, each with a user guid and the bearer UserData.bearer(guid).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class Users {

    static class User {
        final String guid = UUID.randomUUID().toString();
        String email;
        String unconfirmedEmail;
        /** The password as typed; the app sends it in Base64 of its UTF-8 bytes. */
        String password;
        /** "facebook:token" or "google:token" for a user who signs in that way. */
        String socialLogin;
    }

    /** Every user by guid. */
    static final Map<String, User> USERS = new ConcurrentHashMap<String, User>();

    /** The last mail sent to each address (a new password, a confirmation request). */
    static final Map<String, String> MAILS = new ConcurrentHashMap<String, String>();

    static User byEmail(String email) {
        for (User user : USERS.values()) {
            if (email != null && email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    /** The password that StringUtil.encode sent, or null when it is not Base64. */
    static String decode(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean isEmail(String text) {
        return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static void json(HttpExchange exchange, int status, JSONObject json) throws Exception {
        StandInServer.send(exchange, status, "application/json; charset=UTF-8", json.toString());
    }

    /** The session that the app stores. */
    static void session(HttpExchange exchange, int status, User user) throws Exception {
        json(exchange, status, new JSONObject().put("bearer", UserData.bearer(user.guid)).put("userGuid", user.guid)
                .putOpt("emailAddressUnconfirmed", user.unconfirmedEmail));
    }

    static void socialLogin(HttpExchange exchange, String body, String service) throws Exception {
        String token = new JSONObject(body).optString("accessToken");
        if (token.isEmpty()) {
            StandInServer.fail(exchange, 401, "Die Anmeldung wurde nicht bestätigt.");
            return;
        }
        for (User user : USERS.values()) {
            if ((service + ":" + token).equals(user.socialLogin)) {
                session(exchange, 200, user);
                return;
            }
        }
        User user = new User();
        user.socialLogin = service + ":" + token;
        USERS.put(user.guid, user);
        session(exchange, 201, user);
    }

    static void addEndpoints(Map<String, StandInServer.Endpoint> endpoints) {
        endpoints.put("ws.homes.example/user/register", new StandInServer.Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                JSONObject json = new JSONObject(body);
                String email = json.optString("emailAddress");
                String password = decode(json.optString("password"));
                if (!isEmail(email) || password == null || password.length() < 6) {
                    StandInServer.fail(exchange, 400, "E-Mail-Adresse oder Passwort ungültig.");
                } else if (byEmail(email) != null) {
                    StandInServer.fail(exchange, 409, "Diese E-Mail-Adresse ist bereits registriert.");
                } else {
                    User user = new User();
                    user.email = email;
                    user.password = password;
                    USERS.put(user.guid, user);
                    session(exchange, 201, user);
                }
            }
        });
        endpoints.put("ws.homes.example/user/login", new StandInServer.Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                JSONObject json = new JSONObject(body);
                User user = byEmail(json.optString("emailAddress"));
                if (user == null || !user.password.equals(decode(json.optString("password")))) {
                    StandInServer.fail(exchange, 401, "E-Mail-Adresse oder Passwort ist falsch.");
                } else {
                    session(exchange, 200, user);
                }
            }
        });
        endpoints.put("ws.homes.example/user/login/facebook", new StandInServer.Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                socialLogin(exchange, body, "facebook");
            }
        });
        endpoints.put("ws.homes.example/user/login/google", new StandInServer.Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                socialLogin(exchange, body, "google");
            }
        });
        endpoints.put("ws.homes.example/user/generatepwd", new StandInServer.Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                User user = byEmail(new JSONObject(body).optString("emailAddress"));
                if (user == null) {
                    StandInServer.fail(exchange, 404, "Zu dieser E-Mail-Adresse gibt es kein Konto.");
                    return;
                }
                user.password = UUID.randomUUID().toString().substring(0, 8);
                MAILS.put(user.email, "Ihr neues Passwort: " + user.password);
                json(exchange, 200, new JSONObject().put("message", "Ein neues Passwort wurde an " + user.email + " gesendet."));
            }
        });
        // user/{guid}, user/{guid}/email, user/{guid}/password: only for the user whose bearer the request carries
        endpoints.put("ws.homes.example/", new StandInServer.Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                String[] path = exchange.getRequestURI().getPath().split("/");
                User user = path.length >= 3 && path[1].equals("user") ? USERS.get(path[2]) : null;
                String method = exchange.getRequestMethod();
                if (user == null) {
                    StandInServer.fail(exchange, 404, "Dieses Konto gibt es nicht.");
                } else if (!("Bearer " + UserData.bearer(user.guid)).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    StandInServer.fail(exchange, 401, "Bitte melden Sie sich an.");
                } else if (path.length == 3 && method.equals("DELETE")) {
                    USERS.remove(user.guid);
                    StandInServer.send(exchange, 200, "text/plain", "");
                } else if (path.length == 4 && path[3].equals("email") && method.equals("PUT")) {
                    String email = new JSONObject(body).optString("emailAddress");
                    if (!isEmail(email)) {
                        StandInServer.fail(exchange, 400, "Diese E-Mail-Adresse ist ungültig.");
                    } else if (byEmail(email) != null) {
                        StandInServer.fail(exchange, 409, "Diese E-Mail-Adresse ist bereits registriert.");
                    } else {
                        user.unconfirmedEmail = email;
                        MAILS.put(email, "Bitte bestätigen Sie Ihre neue E-Mail-Adresse.");
                        json(exchange, 200, new JSONObject().put("message", "Eine Bestätigung wurde an " + email + " gesendet."));
                    }
                } else if (path.length == 4 && path[3].equals("password") && method.equals("PUT")) {
                    JSONObject json = new JSONObject(body);
                    String candidate = decode(json.optString("candidate"));
                    if (user.password == null || !user.password.equals(decode(json.optString("current")))) {
                        StandInServer.fail(exchange, 400, "Das aktuelle Passwort ist falsch.");
                    } else if (candidate == null || candidate.length() < 6) {
                        StandInServer.fail(exchange, 400, "Das neue Passwort muss mindestens 6 Zeichen lang sein.");
                    } else {
                        user.password = candidate;
                        json(exchange, 200, new JSONObject().put("message", "Das Passwort wurde geändert."));
                    }
                } else {
                    StandInServer.fail(exchange, 404, "Unbekannte Anfrage.");
                }
            }
        });
    }
}
