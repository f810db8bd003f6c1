// Stand-in for the HTTPS servers the app calls (search portal, click tracking, tag service, image host): one TLS 1.2 server on loopback port 443.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Answers each request through the endpoint that ENDPOINTS holds for its host and path. Its key and
 * certificate are those of the JVM's trust store (stubs/server/stand-in.p12, see pom.xml), which
 * trusts nothing else; the JVM's hosts file points the host names at this machine. Every request is
 * appended to LOG.
 */
public class StandInServer {

    /** Answers one request; body is the request's body as text. */
    public interface Endpoint {
        void answer(HttpExchange exchange, String body) throws Exception;
    }

    /**
     * Endpoints by host and path. A key ending in "/" answers every path below it. Add an endpoint
     * with one more entry.
     */
    public static final String LOG = System.getProperty("java.io.tmpdir") + "/stand-in.log";

    public static final Map<String, Endpoint> ENDPOINTS = new HashMap<String, Endpoint>();

    static {
        ENDPOINTS.put("ws.search-portal.example/detailsearch", new Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                send(exchange, 200, "application/xml; charset=UTF-8", Listings.search(body, false));
            }
        });
        ENDPOINTS.put("ws.search-portal.example/detailcount", new Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                send(exchange, 200, "application/xml; charset=UTF-8", Listings.search(body, true));
            }
        });
        ENDPOINTS.put("ws.service.example/tagsmodel", new Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                send(exchange, 200, "application/json; charset=UTF-8", Listings.tagModel());
            }
        });
        ENDPOINTS.put("www.search-portal.example/click", new Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                Map<String, String> form = form(body);
                Listings.Listing listing = Listings.byHostUid(form.get("hostUid"));
                boolean known = listing != null && listing.targetUrl().equals(form.get("targetUrl"));
                if (known) {
                    send(exchange, 200, "text/plain", "OK");
                } else {
                    fail(exchange, 404, "Inserat unbekannt");
                }
            }
        });
        // Images: <operation>/<width>/<height>/<full name>; every image of a listing is the placeholder.
        ENDPOINTS.put("media.listings.example/", new Endpoint() {
            public void answer(HttpExchange exchange, String body) throws Exception {
                String[] parts = exchange.getRequestURI().getPath().split("/");
                if (parts.length == 5 && parts[2].matches("\\d+") && parts[3].matches("\\d+") && Listings.hasImage(parts[4])) {
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    byte[] png = Files.readAllBytes(Paths.get(Listings.DATA, "placeholder.png"));
                    exchange.sendResponseHeaders(200, png.length);
                    exchange.getResponseBody().write(png);
                    exchange.close();
                } else {
                    fail(exchange, 404, "Bild unbekannt");
                }
            }
        });
        UserData.addTo(ENDPOINTS);
        Users.addEndpoints(ENDPOINTS);
    }

    /**
     * Starts the server once per JVM (Robolectric loads this class once per sandbox). While another
     * test JVM on this machine serves the port, that one (same key and data) answers.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("standin.started") != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create();
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException e) {
            System.setProperty("standin.started", "elsewhere");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = tls.getDefaultSSLParameters();
                parameters.setProtocols(new String[] {"TLSv1.2"});
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                dispatch(exchange);
            }
        });
        server.start();
        System.setProperty("standin.started", "true");
    }

    /** The lines of LOG: "METHOD host/path body", one per request. */
    public static List<String> requests() throws Exception {
        return Files.exists(Paths.get(LOG)) ? Files.readAllLines(Paths.get(LOG), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    private static void dispatch(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
            String target = host + exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Endpoint endpoint = ENDPOINTS.get(target);
            if (endpoint == null) {
                endpoint = ENDPOINTS.get(host + "/");
            }
            synchronized (StandInServer.class) {
                try (Writer log = new FileWriter(LOG, StandardCharsets.UTF_8, true)) {
                    log.write(exchange.getRequestMethod() + " " + target + " " + body.replace('\n', ' ') + "\n");
                }
            }
            if (endpoint == null) {
                fail(exchange, 404, "Unbekannt: " + target);
            } else {
                endpoint.answer(exchange, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fail(exchange, 500, String.valueOf(e));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An error as the app's servers answer it: {"message": text}. */
    public static void fail(HttpExchange exchange, int status, String message) throws Exception {
        send(exchange, status, "application/json; charset=UTF-8", "{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    public static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return fields;
    }
}
