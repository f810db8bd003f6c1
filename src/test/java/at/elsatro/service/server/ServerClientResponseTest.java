package at.elsatro.service.server;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * ServerClient.Response turns a failed request into status code, server message and error, as the
 * sync classes read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerClientResponseTest {

    private static VolleyError answer(int statusCode, String body) {
        return new VolleyError(new NetworkResponse(statusCode, body.getBytes(StandardCharsets.UTF_8), false, 0, new ArrayList<Header>()));
    }

    @Test
    public void errorsCarryStatusCodeAndTheServersMessage() {
        // RequestFuture.get throws the VolleyError as the cause of an ExecutionException.
        VolleyError conflict = answer(409, "{\"message\":\"E-Mail bereits registriert\"}");
        ServerClient.Response<JSONObject> refused = new ServerClient.Response<JSONObject>(null, new ExecutionException(conflict));
        assertEquals(409, refused.statusCode);
        assertEquals("E-Mail bereits registriert", refused.errorMessage);
        assertSame(conflict, refused.error);

        // A 201 reported as an error, with a JSON body, is a success.
        ServerClient.Response<JSONObject> created = new ServerClient.Response<JSONObject>(null, answer(201, "{\"uid\":\"7\"}"));
        assertNull(created.error);
        assertEquals("7", created.body.optString("uid"));

        IOException offline = new IOException("offline");
        ServerClient.Response<JSONObject> failed = new ServerClient.Response<JSONObject>(null, offline);
        assertEquals(-1, failed.statusCode);
        assertSame(offline, failed.error);
    }
}
