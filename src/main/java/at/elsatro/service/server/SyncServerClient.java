package at.elsatro.service.server;

import at.elsatro.ELSATROApplication;

import com.android.volley.e_2;

import app.ui.LogUtils;

import l1.g_2;
import l1.l_2;
import l1.n_2;

import org.json.JSONObject;

/**
 * Every call blocks the calling thread until its request completes. SearchService calls it from
 * its worker thread. Failures come back inside the Response instead of being thrown.
 */
public class SyncServerClient {
    private static SyncServerClient instance;

    /**
     * Called from ServerClient.init(). getInstance() returns null before that.
     */
    public static void init() {
        instance = new SyncServerClient();

        // Separate request queue for the blocking requests of this client.
        instance.requestQueue = n_2.b(ELSATROApplication.context, new g_2(null, ServerClient.createSocketFactory()));
    }

    public static SyncServerClient getInstance() {
        return instance;
    }

    private e_2 requestQueue;

    public ServerClient.Response<String> postStringSync(final String url, String body) {
        // The same future is passed as both the success listener and the error listener.
        l_2<String> future = l_2.e();
        ServerClient.XmlRequest request = new ServerClient.XmlRequest(1,
                url,
                body,
                future,
                future);
        requestQueue.a(request);
        try {
            String response = future.get();
            return new ServerClient.Response<>(response, null);
        } catch (Exception e) {
            return new ServerClient.Response<>(null, e);
        }
    }

    /**
     * method uses the same codes as the wrappers: 1 for postJsonSync and 2 for putJsonSync. Only
     * this method logs the failure before returning it.
     */
    public ServerClient.Response<JSONObject> sendJsonSync(int method, final String url, JSONObject jsonObject) {
        l_2<JSONObject> future = l_2.e();
        ServerClient.JsonObjectRequest request = new ServerClient.JsonObjectRequest(method,
                url,
                jsonObject,
                future,
                future);
        requestQueue.a(request);

        try {
            JSONObject response = future.get();
            return new ServerClient.Response<>(response, null);
        } catch (Exception e) {
            LogUtils.logThrowable(e);
            return new ServerClient.Response<>(null, e);
        }
    }

    public ServerClient.Response<JSONObject> getJsonSync(final String url, JSONObject jsonObject) {
        l_2<JSONObject> future = l_2.e();
        ServerClient.JsonObjectRequest request = new ServerClient.JsonObjectRequest(0,
                url,
                jsonObject,
                future,
                future);
        requestQueue.a(request);

        try {
            JSONObject response = future.get();
            return new ServerClient.Response<>(response, null);
        } catch (Exception e) {
            return new ServerClient.Response<>(null, e);
        }
    }

    public ServerClient.Response<JSONObject> deleteJsonSync(final String url, JSONObject jsonObject) {
        l_2<JSONObject> future = l_2.e();
        ServerClient.JsonObjectRequest request = new ServerClient.JsonObjectRequest(3,
                url,
                jsonObject,
                future,
                future);
        requestQueue.a(request);

        try {
            JSONObject response = future.get();
            return new ServerClient.Response<>(response, null);
        } catch (Exception e) {
            return new ServerClient.Response<>(null, e);
        }
    }

    public ServerClient.Response<JSONObject> postJsonSync(final String url, JSONObject jsonObject) {
        return sendJsonSync(1, url, jsonObject);
    }

    public ServerClient.Response<JSONObject> putJsonSync(final String url, JSONObject jsonObject) {
        return sendJsonSync(2, url, jsonObject);
    }
}
