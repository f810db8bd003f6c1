/*
 * Offers blocking versions of ServerClient's calls. Each method queues a ServerClient request on
 * this client's own Volley queue, waits on a RequestFuture, and wraps either the result or the
 * thrown exception in ServerClient.Response, so callers read body, error and statusCode instead of
 * catching. ServerClient.init calls init, which creates the queue with the same TLS socket
 * factory. The methods must run on a background thread such as an IntentService worker, because
 * Volley delivers results on the main thread and get() would never return there.
 */
package at.elsatro.service.server;

import at.elsatro.ELSATROApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import app.ui.LogUtils;

import org.json.JSONObject;

public class SyncServerClient {
    /**
     * null until init runs.
     */
    private static SyncServerClient instance;

    public static void init() {
        instance = new SyncServerClient();

        // Separate request queue for the blocking requests of this client.
        instance.requestQueue = Volley.newRequestQueue(ELSATROApplication.context, new HurlStack(null, ServerClient.createSocketFactory()));
    }

    public static SyncServerClient getInstance() {
        return instance;
    }

    private RequestQueue requestQueue;

    /**
     * The future serves as both listener and error listener. get() has no timeout of its own, so
     * the request's retry policy bounds the wait. A failure arrives as an ExecutionException
     * around the VolleyError, which Response unwraps.
     */
    public ServerClient.Response<String> postStringSync(final String url, String body) {
        RequestFuture<String> future = RequestFuture.newFuture();
        ServerClient.XmlRequest request = new ServerClient.XmlRequest(Request.Method.POST,
                url,
                body,
                future,
                future);
        requestQueue.add(request);
        try {
            String response = future.get();
            return new ServerClient.Response<>(response, null);
        } catch (Exception e) {
            return new ServerClient.Response<>(null, e);
        }
    }

    /**
     * The only method here that logs the exception before wrapping it; postJsonSync and
     * putJsonSync both go through it.
     */
    public ServerClient.Response<JSONObject> sendJsonSync(int method, final String url, JSONObject jsonObject) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        ServerClient.JsonObjectRequest request = new ServerClient.JsonObjectRequest(method,
                url,
                jsonObject,
                future,
                future);
        requestQueue.add(request);

        try {
            JSONObject response = future.get();
            return new ServerClient.Response<>(response, null);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            return new ServerClient.Response<>(null, e);
        }
    }

    /**
     * A GET that still takes a JSON object, which Volley's JsonObjectRequest sends as the body
     * when it is not null.
     */
    public ServerClient.Response<JSONObject> getJsonSync(final String url, JSONObject jsonObject) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        ServerClient.JsonObjectRequest request = new ServerClient.JsonObjectRequest(Request.Method.GET,
                url,
                jsonObject,
                future,
                future);
        requestQueue.add(request);

        try {
            JSONObject response = future.get();
            return new ServerClient.Response<>(response, null);
        } catch (Exception e) {
            return new ServerClient.Response<>(null, e);
        }
    }

    /**
     * Same pattern for DELETE; failures are returned without being logged.
     */
    public ServerClient.Response<JSONObject> deleteJsonSync(final String url, JSONObject jsonObject) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        ServerClient.JsonObjectRequest request = new ServerClient.JsonObjectRequest(Request.Method.DELETE,
                url,
                jsonObject,
                future,
                future);
        requestQueue.add(request);

        try {
            JSONObject response = future.get();
            return new ServerClient.Response<>(response, null);
        } catch (Exception e) {
            return new ServerClient.Response<>(null, e);
        }
    }

    public ServerClient.Response<JSONObject> postJsonSync(final String url, JSONObject jsonObject) {
        return sendJsonSync(Request.Method.POST, url, jsonObject);
    }

    public ServerClient.Response<JSONObject> putJsonSync(final String url, JSONObject jsonObject) {
        return sendJsonSync(Request.Method.PUT, url, jsonObject);
    }
}
