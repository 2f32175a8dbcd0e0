/*
 * A String request whose cache key adds its params to the URL, so two POSTs to one URL with
 * different params get separate cache entries.
 */
package com.sylarel.snappy.networks.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A String request whose reply is cached under its URL and params.
 */
public class VolleyStringRequest extends StringRequest {

    public VolleyStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public String getCacheKey() {
        try {
            Map<String, String> params = getParams();
            // The Map's toString is appended, e.g. url + "{name=a}"; with no params the key is the
            // bare URL.
            return params == null || params.isEmpty() ? getUrl() : getUrl() + params;
        } catch (AuthFailureError e) {
            return getUrl();
        }
    }
}
