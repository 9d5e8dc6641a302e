package es.lannerio.verba7.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import es.lannerio.verba7.AppTest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class CustomRequestTest extends AppTest {

    @Test
    public void postsFormToBaseUrlAndSendsNonJsonRepliesToTheErrorListener() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("email", "jugador2@verba7.example");
        params.put("password", "secret");
        JSONObject[] reply = new JSONObject[1];
        VolleyError[] error = new VolleyError[1];
        CustomRequest request = new CustomRequest("login", params, json -> reply[0] = json, e -> error[0] = e);
        assertEquals("http://app.wordgame.example/api2/login", request.getUrl());
        NetworkSingleton.getInstance(app).addToRequestQueue(request);
        waitFor(() -> reply[0] != null);
        assertEquals("jugador2", reply[0].getString("username"));

        Response<JSONObject> parsed = request.parseNetworkResponse(new NetworkResponse("not json".getBytes(StandardCharsets.UTF_8)));
        assertTrue(parsed.error instanceof ParseError);

        params.put("id", "2");
        NetworkSingleton.getInstance(app).addToRequestQueue(new CustomRequest("no/such/path", params, json -> reply[0] = null, e -> error[0] = e));
        waitFor(() -> error[0] != null);
        assertEquals(404, error[0].networkResponse.statusCode);
        assertNull(error[0].getMessage());
    }
}
