package com.sylarel.snappy.networks.volley.http;

import com.android.volley.VolleyError;

/**
 * Implemented by the screens that make requests through HttpRestImpl.
 */
public interface HttpResponseListener {

    void showProgress(boolean show, String reqTag);

    /**
     * response is a JSONObject or a String, depending on the request and on whether it came from the cache.
     */
    void onSuccess(Object response, String reqTag);

    void onError(VolleyError error, String message, String reqTag);
}
