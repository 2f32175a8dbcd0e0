package com.sylarel.snappy.networks.volley;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Hands a Volley error on with the "msg" of the JSON body that came with it, or with no message.
 */
public abstract class VolleyErrorListener implements Response.ErrorListener {

    private final Context context;

    public VolleyErrorListener(Context context) {
        this.context = context;
    }

    public abstract void handleVolleyError(VolleyError error, String message);

    @Override
    public void onErrorResponse(VolleyError error) {
        String message = null;
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).optString("msg", null);
            } catch (JSONException e) {
                // The body is not JSON: no message.
            }
        }
        handleVolleyError(error, message);
    }
}
