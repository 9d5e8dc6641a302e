package es.lannerio.verba7.helpers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import es.lannerio.verba7.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the params as a form to BuildConfig.BASE_URL + path and hands the reply, parsed as a
 * JSONObject, to the listener. A reply that is not a JSON object goes to the error listener.
 */
public class CustomRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public CustomRequest(String path, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, BuildConfig.BASE_URL + path, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
