/*
 * Wraps Volley for the app's network calls. init builds one request queue whose HTTPS connections
 * use a socket factory backed by PinnedTrustManager, and a second default queue used only by an
 * ImageLoader with a shared BitmapCache; it then initializes SyncServerClient. The asynchronous
 * methods wrap each call in one of the nested request classes, which set headers, a 60 second
 * timeout with one retry and, when the session is logged in, a bearer token, and then report the
 * outcome to a ResponseCallback. Response turns a result or a Volley failure into body, error,
 * status code and server message, and SyncServerClient relies on it too. init must run before
 * getInstance is used, because the static instance starts out null.
 */
package at.elsatro.service.server;

import at.elsatro.ELSATROApplication;
import at.elsatro.service.SessionStore;

import image.BitmapCache;
import app.account.ContentTypes;
import app.account.ResponseCallback;
import app.ui.LogUtils;

import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ServerClient {
    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static ServerClient instance;

    private RequestQueue requestQueue;
    private RequestQueue secondaryQueue;
    private ImageLoader imageLoader;
    /**
     * Static, so the bitmap cache outlives any single instance, and clearCache empties the same
     * cache the ImageLoader fills.
     */
    private static final BitmapCache cache = new BitmapCache();

    public static void init() {
        instance = new ServerClient();

        // Requests on this queue open connections through createSocketFactory, so every TLS
        // handshake is checked by PinnedTrustManager.
        instance.requestQueue = Volley.newRequestQueue(ELSATROApplication.context, new HurlStack(null, createSocketFactory()));
        // Secondary request queue for images only.
        instance.secondaryQueue = Volley.newRequestQueue(ELSATROApplication.context);
        // Images go through the queue built without the custom factory, which uses Volley's
        // default stack.
        instance.imageLoader = new ImageLoader(instance.secondaryQueue, cache);

        // SyncServerClient is set up here, so its getInstance also returns null until
        // ServerClient.init has run.
        SyncServerClient.init();
    }

    /**
     * Hands chain verification to the platform's default X509TrustManager and adds its own checks
     * before it.
     */
    public static class PinnedTrustManager implements X509TrustManager {
        // The default trust manager used to verify certificates
        private X509TrustManager delegate = null;

        /**
         * keyStore is passed to TrustManagerFactory.init, and the first trust manager the factory
         * returns becomes the delegate, cast to X509TrustManager.
         */
        public PinnedTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
            // Create a TrustManagerFactory with the default trust management algorithm
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // Pull the TrustManagers from the factory to get the pre-defined delegate X509TrustManager
            trustManagerFactory.init(keyStore);
            TrustManager delegates[] = trustManagerFactory.getTrustManagers();

            // Thrown as a checked exception so that createTrustManager turns it into a
            // RuntimeException.
            if (delegates.length == 0) {
                throw new NoSuchAlgorithmException("no trust manager found");
            }
            this.delegate = (X509TrustManager)delegates[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // Checks the date validity of the first certificate in the chain. Any exception,
                // including those caused by a null or empty chain, becomes a CertificateException
                // with a fixed message.
                chain[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate not valid or trusted.");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A null or empty chain throws IllegalArgumentException, which is unchecked, rather
            // than CertificateException.
            if (chain == null) {
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
            }

            if (chain.length <= 0) {
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
            }

            // authType must contain "RSA": for example "ECDHE_RSA" passes, while "ECDHE_ECDSA" is
            // rejected before any certificate is examined.
            if (!(null != authType && authType.contains("RSA"))) {
                throw new CertificateException("checkServerTrusted: AuthType is not RSA");
            }

            // The leaf certificate's dates are checked first; checkValidity throws
            // CertificateExpiredException or CertificateNotYetValidException, both
            // CertificateExceptions. The delegate then verifies the whole chain.
            chain[0].checkValidity();
            // Verify the chain against the trusted certificates
            this.delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return this.delegate.getAcceptedIssuers();
        }
    }

    /**
     * Any failure while building the trust manager surfaces as an unchecked RuntimeException that
     * keeps the original message and cause.
     */
    private static PinnedTrustManager createTrustManager() {
        try {
            // A null key store makes the delegate use the system's trusted certificates
            return new PinnedTrustManager(null);
        } catch (Throwable t) {
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * Any exception, including the RuntimeException from createTrustManager, is turned into an
     * AssertionError, so a broken TLS setup stops init instead of returning null.
     */
    public static SSLSocketFactory createSocketFactory() {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Create a SSLContext with the certificates in the trust manager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The empty KeyManager array means no client certificate is offered; trust decisions
            // come from the single PinnedTrustManager.
            sslContext.init(new KeyManager[0], new TrustManager[] { createTrustManager() }, new SecureRandom());
            return sslContext.getSocketFactory();

        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Holds the outcome of one request: body on success; otherwise error, statusCode and, for
     * failed HTTP calls, the server's message.
     */
    public static class Response<T> {
        public T body;
        public Exception error;
        /**
         * -1 means no HTTP status is known; the success path never sets it.
         */
        public int statusCode = -1;

        public Response(T response, Exception exception) {
            if (exception != null) {
                // Asynchronous error listeners pass the VolleyError itself, while
                // RequestFuture.get wraps it in an ExecutionException, so both the exception and
                // its cause are checked.
                if (exception instanceof VolleyError || exception.getCause() instanceof VolleyError) {
                    VolleyError e = exception instanceof VolleyError ? (VolleyError)exception : (VolleyError)exception.getCause();
                    this.error = e;
                    if (e != null && e.networkResponse != null) {
                        statusCode = e.networkResponse.statusCode;
                    }
                    // Error handling: a server operation either returns status code 200 or 201 together with a JSON
                    // object or a specific error code together with a JSON object that holds a "message" field.
                    if (statusCode != 200 && statusCode != 201) {
                        // Without a network response, reading its data throws inside this try and
                        // the exception is dropped. errorMessage then stays null, error stays set
                        // and statusCode stays -1.
                        try {
                            JSONObject data = new JSONObject(new String(e.networkResponse.data, StandardCharsets.UTF_8));
                            // Example: a 400 with the body {"message":"Not found"} leaves
                            // statusCode 400, error set and errorMessage "Not found".
                            errorMessage = data.getString("message");
                        } catch (Exception ex) {}
                    } else {
                        // A 200 or 201 that arrives as an error is turned into a success when its
                        // body parses as JSON. error and errorMessage are cleared. If the body
                        // is not JSON, the error remains.
                        try {
                            JSONObject data = new JSONObject(new String(e.networkResponse.data, StandardCharsets.UTF_8));
                            this.body = (T) data;
                            this.error = null;
                            this.errorMessage = null;
                        } catch (Exception ex) {}
                    }
                } else {
                    // Other exceptions, such as an interruption of a waiting thread, are kept as
                    // they are, and statusCode stays -1.
                    this.error = exception;
                }
            } else {
                this.body = response;
            }
        }
        /**
         * Set only for statuses other than 200 and 201 whose body is JSON with a "message" string.
         */
        public String errorMessage;
    }

    public void clearCache() {
        cache.evictAll();
    }

    public static ServerClient getInstance() {
        return instance;
    }

    /**
     * Success passes the response text to the callback with status -1, because Volley's listener
     * does not expose the status. Failure passes the VolleyError and its HTTP status when a
     * response arrived, otherwise -1. This GET sets no params and no content type.
     */
    public void fetchString(final String url, final ResponseCallback callback) {
        FormStringRequest request = new FormStringRequest(Request.Method.GET,
                url,
                null, null,
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onResult(response, null, -1);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int statusCode = -1;
                        if (error != null && error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        callback.onResult(null, error, statusCode);
                    }
                }
        );
        requestQueue.add(request);
    }

    /**
     * Same callback contract as fetchString; params form the request body and contentType becomes
     * the Content-Type header.
     */
    public void postForm(final String url, Map<String, String> params, String contentType, final ResponseCallback callback) {
        FormStringRequest request = new FormStringRequest(Request.Method.POST,
                url,
                params, contentType,
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onResult(response, null, -1);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int statusCode = -1;
                        if (error != null && error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        callback.onResult(null, error, statusCode);
                    }
                }
        );
        requestQueue.add(request);
    }

    public void postJson(final String url, JSONObject jsonObject, final ResponseCallback callback) {
        sendJson(Request.Method.POST, url, jsonObject, callback);
    }

    public void putJson(final String url, JSONObject jsonObject, final ResponseCallback callback) {
        sendJson(Request.Method.PUT, url, jsonObject, callback);
    }

    /**
     * postJson and putJson both land here. On failure, the callback gets errorMessage as its
     * result when the server sent one, and otherwise Response's body, which holds the parsed JSON
     * when a 200 or 201 arrived as an error. Example: a 422 with {"message":"x"} yields
     * onResult("x", error, 422).
     */
    private void sendJson(int method, final String url, JSONObject jsonObject, final ResponseCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(method,
                url,
                jsonObject,
                new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Wrapping a success in Response leaves it unchanged: body is the response
                        // and the status passed on is -1.
                        Response<JSONObject> data = new Response<>(response, null);
                        callback.onResult(data.body, null, -1);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Response<JSONObject> data = new Response<>(null, error);
                        if (data.errorMessage != null) {
                            callback.onResult(data.errorMessage, data.error, data.statusCode);
                        } else {
                            callback.onResult(data.body, data.error, data.statusCode);
                        }
                    }
                }
        );
        requestQueue.add(request);
    }

    /**
     * Sends a DELETE without params, with the same callback contract as fetchString.
     */
    public void sendDelete(final String url, String contentType, final ResponseCallback callback) {
        FormStringRequest request = new FormStringRequest(Request.Method.DELETE,
                url,
                null, contentType,
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onResult(response, null, -1);
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int statusCode = -1;
                        if (error != null && error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        callback.onResult(null, error, statusCode);
                    }
                }
        );
        requestQueue.add(request);
    }

    /**
     * Posts a prepared XML string as a UTF-8 body and asks for XML back;
     * SyncServerClient.postStringSync uses it.
     */
    public static class XmlRequest extends StringRequest {
        private final String body;

        public XmlRequest(int method, String url, String body, Listener<String> listener, ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            // DefaultRetryPolicy(60000, 1, 1.0f) gives a 60 second timeout and one retry. The
            // timeout grows by itself times 1.0 before the retry, so the second attempt may wait
            // 120 seconds.
            setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
            this.body = body;
        }

        @Override
        public byte[] getBody() {
            // body must not be null, because it is encoded without a check.
            return body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public Map<String, String> getHeaders() {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", ContentTypes.xmlContentType());
            headers.put("Accept-Language", "de");
            headers.put("Cache-Control", "no-cache");
            headers.put("Pragma", "no-cache");
            // The same content type is also returned by getBodyContentType.
            headers.put("Content-Type", "application/xml; charset=UTF-8");

            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/xml; charset=UTF-8";
        }
    }

    /**
     * Extends Volley's JsonObjectRequest with the shared timeout policy, body logging outside live
     * releases, and bearer authorization.
     */
    public static class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {
        public JsonObjectRequest(int method,
                                 String url,
                                 JSONObject jsonRequest,
                                 Listener<JSONObject> listener,
                                 ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        }

        @Override
        public byte[] getBody() {
            // The body is logged as sent in builds that are not live releases, then returned
            // unchanged.
            byte[] theBody = super.getBody();
            if (!ELSATROApplication.getInstance().isLiveRelease()) {
                LogUtils.logInfo("JSON request: " + new String(theBody));
            }
            return theBody;
        }

        @Override
        public Map<String, String> getHeaders() {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept", ContentTypes.jsonContentType());
            headers.put("Accept-Language", "de");
            headers.put("Content-Type", "application/json; charset=UTF-8");
            // The bearer is read when Volley asks for the headers, not when the request is built.
            if (SessionStore.getInstance().isLoggedIn()) {
                headers.put("Authorization", "Bearer " + SessionStore.getInstance().getBearer());
            }
            return headers;
        }
    }

    /**
     * String request for GET, POST and DELETE calls whose body, if any, comes from the params map.
     */
    public static class FormStringRequest extends StringRequest {
        private final Map<String, String> params;
        private final String contentType;

        public FormStringRequest(int method, String url, Map<String, String> params, String contentType, Listener<String> listener, ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            // The params map is what getParams() returns. The header map is built separately in getHeaders().
            this.params = params;
            this.contentType = contentType;
            setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        }

        @Override
        public Map<String, String> getHeaders() {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept-Language", "de");
            headers.put("Cache-Control", "no-cache");
            headers.put("Pragma", "no-cache");
            headers.put("Content-Type", contentType);
            headers.put("Accept-Encoding", "");
            if (SessionStore.getInstance().isLoggedIn()) {
                headers.put("Authorization", "Bearer " + SessionStore.getInstance().getBearer());
            }

            return headers;
        }

        @Override
        public Map<String, String> getParams() {
            // Volley's default getBody encodes this map as URL-encoded form data; a null or empty
            // map means no body.
            return params;
        }
    }
}
