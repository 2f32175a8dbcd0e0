package com.sylarel.snappy.networks.volley.http;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The requests a screen can make. Results reach the screen's HttpResponseListener, keyed by reqTag.
 */
public interface HttpRestApi {

    void makeDeviceTokenRequest(String url, HashMap<String, String> headers, String reqTag, boolean cacheable);

    void makeJsonHttpPostRequest(String strUrl, JSONObject jsonObject, String reqTag, boolean cacheable);

    void makeStringHttpPostRequest(String strUrl, Map<String, String> reqParams, String reqTag, boolean cacheable);

    void makeHttpGetRequest(int type, String strUrl, String reqTag, boolean cacheable);
}
