/*
 * Fetches a URL and hands the listener the response body bytes unchanged, along with the cache
 * entry Volley builds from the response headers.
 */
package be.evdevio.museedesartsanciens.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A request whose answer is the response body's raw bytes, for saving media files.
 */
public class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;
    private final HashMap<String, String> params;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes these into the body of POST and PUT requests; the map given to the
        // constructor is returned as it is.
        return params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Volley calls this after parsing succeeds, on its delivery thread, which is the main
        // thread by default; failures go to the error listener instead.
        listener.onResponse(response);
    }
}
