/*
 * Answers whether the device has a connected active network, taking the ConnectivityManager from
 * the application's static instance so callers pass no Context.
 */
package com.sylarel.snappy.networks.volley;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sylarel.snappy.SylarelApplication;

public class NetworkUtil {

    /**
     * True when the application's ConnectivityManager reports a connected active network.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) SylarelApplication.getApplicationInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so it counts as not connected
        // rather than failing.
        return networkInfo != null && networkInfo.isConnected();
    }
}
