package com.sylarel.snappy.networks.volley;

import com.android.volley.VolleyError;

/**
 * An error that the server reported in a successful reply, with its code and message.
 */
public class CustomError extends VolleyError {

    public final int code;

    public CustomError(int code, String message) {
        super(message);
        this.code = code;
    }
}
