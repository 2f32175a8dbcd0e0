/*
 * Keeps a static reference to the running application, set in onCreate, and builds one Volley
 * queue on first use and reuses it, so code without a Context can reach both.
 */
package com.sylarel.snappy;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's start, created by Android from the manifest. Holds the app's one Volley request queue.
 */
public class SylarelApplication extends Application {

    private static SylarelApplication applicationInstance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getApplicationInstance returns null, so callers such as
        // NetworkUtil must not run before the application is created.
        applicationInstance = this;
    }

    public static SylarelApplication getApplicationInstance() {
        return applicationInstance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
