package com.sylarel.snappy.networks.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A String request whose reply is cached under its URL.
 */
public class VolleyStringRequest extends StringRequest {

    public VolleyStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public String getCacheKey() {
        return getUrl();
    }
}
