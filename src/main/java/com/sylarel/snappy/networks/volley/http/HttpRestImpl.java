/*
 * Sends HTTP calls through the application's shared Volley queue and reports progress, results and
 * errors to one listener, tagging every callback with the caller's reqTag. Each public entry point
 * hands off to a private worker, fixing the method to POST except in makeHttpGetRequest. Every
 * worker runs the same sequence: check connectivity, return if there is no listener, hide the soft
 * keyboard, show progress, then look up the Volley cache. A live cached entry is delivered
 * synchronously; otherwise a request is queued and its callbacks report later. JSON workers turn a
 * body whose "status" is "failure" into onError, while String workers pass the raw text to
 * onSuccess. Network errors from every worker pass through handleError.
 */
package com.sylarel.snappy.networks.volley.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sylarel.snappy.SylarelApplication;
import com.sylarel.snappy.R;
import com.sylarel.snappy.networks.volley.CustomError;
import com.sylarel.snappy.networks.volley.JsonRequest;
import com.sylarel.snappy.networks.volley.NetworkUtil;
import com.sylarel.snappy.networks.volley.VolleyErrorListener;
import com.sylarel.snappy.networks.volley.VolleyStringRequest;
import com.sylarel.snappy.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests through the application's shared Volley queue and answers a cacheable call from its
 * cache when an unexpired entry exists for the URL and body. Progress, success and errors go to one
 * listener, keyed by reqTag.
 */
public class HttpRestImpl implements HttpRestApi {

    /**
     * Used for toasts, string resources and the Activity cast that hides the keyboard. JSON
     * response callbacks and handleError also check it: when it is null they return without
     * notifying the listener.
     */
    Context context;
    /**
     * Receives showProgress(true/false), onSuccess with a JSONObject or a String, and onError,
     * each carrying reqTag so one listener can tell concurrent calls apart. When it is null, each
     * worker returns after the connectivity check and sends nothing.
     */
    HttpResponseListener httpResponseListener;

    /**
     * The context must be an Activity, because each worker casts it before hiding the keyboard.
     */
    public HttpRestImpl(Context context, HttpResponseListener httpResponseListener) {
        this.context = context;
        this.httpResponseListener = httpResponseListener;
    }

    /**
     * Sends a POST with no body; the caller's headers are merged into the request headers by the
     * worker's getHeaders override.
     */
    @Override
    public void makeDeviceTokenRequest(String url, HashMap<String, String> headers, String reqTag, boolean cacheable) {
        makeDevicesTokenRequest(Request.Method.POST, url, headers, reqTag, cacheable);
    }

    @Override
    public void makeJsonHttpPostRequest(String strUrl, JSONObject jsonObject, String reqTag, boolean cacheable) {
        makeJsonHttpRequest(Request.Method.POST, strUrl, jsonObject, reqTag, cacheable);
    }

    @Override
    public void makeStringHttpPostRequest(String strUrl, Map<String, String> reqParams, String reqTag, boolean cacheable) {
        makeStringHttpRequest(Request.Method.POST, strUrl, reqParams, reqTag, cacheable);
    }

    /**
     * The type value is passed through unchanged as the Volley method, so this issues whatever
     * method the caller names, with no body or form parameters.
     */
    @Override
    public void makeHttpGetRequest(int type, String strUrl, String reqTag, boolean cacheable) {
        makeStringHttpRequest(type, strUrl, reqTag, cacheable);
    }

    /**
     * Device Token
     */
    private void makeDevicesTokenRequest(int reqMethod, String strUrl, final HashMap<String, String> headers, final String reqTag,
                                         boolean cacheable) {

        // The offline check runs before the listener check, so the no-connection toast appears
        // even without a listener. showProgress(false) is sent even though progress was never
        // shown, which lets the caller clear any indicator it started.
        if (!NetworkUtil.isConnected()) {
            Utils.showToast(context, context
                    .getString(R.string.error_no_connection));

            if (httpResponseListener != null) {
                httpResponseListener.showProgress(false, reqTag);
            }
            return;
        }

        if (httpResponseListener == null) {
            return;
        }

        // This cast is outside the try block, so a Context that is not an Activity throws
        // ClassCastException back to the caller before any request is made.
        Utils.hideSoftKeyboard((Activity) context);

        try {
            // The deviceId and appId header values are read only to build this log text, and
            // printDebugString discards it.
            printDebugString(strUrl + (headers != null ? " === deviceId" + headers.get("deviceId") + "AppId:" + headers.get("appId") : ""));

            // Progress is shown before the cache lookup, so even a synchronous cache hit produces
            // a true call followed by a false call.
            httpResponseListener.showProgress(true, reqTag);

            Cache cache = SylarelApplication.getApplicationInstance().getRequestQueue().getCache();
            // This request has no body, so the cache is looked up by URL alone, and calls to the
            // same URL with different headers share one entry.
            Cache.Entry entry = cache.get(strUrl);
            // A hit on a cacheable call whose entry has not expired is delivered synchronously,
            // before this method returns, and no network request is made. A cached body with
            // status "failure" goes to onError, as on the network path. If the bytes are not valid
            // JSON, only the stack trace is printed and the listener gets just the progress hide
            // below.
            if (cacheable && entry != null && !entry.isExpired()) {
                // We found the cached response, and we should parse it and show it on the screen.
                String data = null;
                try {
                    data = new String(entry.data, "utf-8");
                    JSONObject jsonObject = new JSONObject(data);
                    printDebugString(reqTag + " === " + (jsonObject != null ? jsonObject.toString() : ""));
                    if (jsonObject.optString("status").equals("failure")) {
                        final String message = jsonObject.optString("msg");
                        httpResponseListener.onError(new CustomError(jsonObject.optInt("code"), message), message, reqTag);
                    } else {
                        httpResponseListener.onSuccess(jsonObject, reqTag);
                    }
                    httpResponseListener.showProgress(false, reqTag);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                httpResponseListener.showProgress(false, reqTag);
            } else {
                // No cached response, so make a network request
                JsonRequest request = new JsonRequest(reqMethod, strUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null context drops the response entirely, including the progress hide.
                        if(context == null){
                            return;
                        }
                        if (httpResponseListener != null) {
                            // The server signals failure inside a successful HTTP reply. For
                            // example, {"status":"failure","code":401,"msg":"denied"} becomes
                            // onError(CustomError(401,"denied"),"denied",reqTag). optInt gives 0
                            // when code is missing, and optString gives "" when msg is missing.
                            if (response.optString("status").equals("failure")) {
                                final String message =  response.optString("msg");
                                httpResponseListener.onError(new CustomError(response.optInt("code"), message)
                                        , message, reqTag);
                            } else {
                                httpResponseListener.onSuccess(response, reqTag);
                                printDebugString(reqTag + " === " + (response != null ? response.toString() : ""));
                            }
                            httpResponseListener.showProgress(false, reqTag);
                        }
                    }
                }, new VolleyErrorListener(context) {
                    @Override
                    public void handleVolleyError(VolleyError error, String message) {
                        // handleError already sends onError and showProgress(false); the code
                        // below only chooses the text for the discarded debug log.
                        handleError(error, message, reqTag);

                        String causeMsg = "";
                        if (error.getCause() != null) {
                            causeMsg = error.getCause().getMessage();
                        }

                        if (!Utils.isNullOrEmpty(message)) {
                            printDebugString(message);
                        } else if (!Utils.isNullOrEmpty(causeMsg)) {
                            printDebugString(causeMsg);
                        } else {
                            printDebugString("");
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Caller headers are copied over the base headers, so a name present in
                        // both takes the caller's value. Any "accessToken" key is then removed
                        // whichever map supplied it. For example, {deviceId=7, accessToken=t}
                        // sends deviceId=7 plus the base headers, but no accessToken.
                        Map<String, String> params = super.getHeaders();
                        if (headers != null) {
                            for(Map.Entry<String, String> header : headers.entrySet()) {
                                params.put(header.getKey(), header.getValue());
                            }
                        }

                        if (params.containsKey("accessToken")) {
                            params.remove("accessToken");
                        }

                        return params;
                    }
                };

                // With cacheable true, Volley stores the reply. Later cacheable calls to the same URL
                // are then answered by the lookup above, without network, until the entry expires.
                request.setShouldCache(cacheable);
                // Queued on the app-wide queue, so the listeners above run after this method has
                // returned.
                SylarelApplication.getApplicationInstance().addToRequestQueue(request);

            }
        } catch (Exception e) {
            // Any exception thrown here after showProgress(true) is only printed, so the listener
            // receives neither a result nor a progress hide.
            e.printStackTrace();
        }
    }
    /**
     * Http Get Request
     */
    private void makeStringHttpRequest(int reqMethod, String strUrl, final String reqTag, boolean cacheable) {

        if (!NetworkUtil.isConnected()) {
            Utils.showToast(context, context
                    .getString(R.string.error_no_connection));

            if (httpResponseListener != null) {
                httpResponseListener.showProgress(false, reqTag);
            }
            return;
        }

        if (httpResponseListener == null) {
            return;
        }

        Utils.hideSoftKeyboard((Activity) context);

        try {
            printDebugString(strUrl);

            httpResponseListener.showProgress(true, reqTag);

            Cache cache = SylarelApplication.getApplicationInstance().getRequestQueue().getCache();
            // Keyed by URL alone, so every cacheable call to the same URL through this method
            // shares one entry.
            Cache.Entry entry = cache.get(strUrl);
            // A hit hands onSuccess a JSONObject when the cached text is JSON, else the raw String
            // that the network path below always hands it.
            if (cacheable && entry != null && !entry.isExpired()) {
                // We found the cached response, and we should parse it and show it on the screen.
                String data = null;
                try {
                    data = new String(entry.data, "utf-8");
                    JSONObject jsonObject = new JSONObject(data);
                    printDebugString(reqTag + " === " + (jsonObject != null ? jsonObject.toString() : ""));
                    httpResponseListener.onSuccess(jsonObject, reqTag);
                    httpResponseListener.showProgress(false, reqTag);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // data was assigned before parsing failed, so the listener receives the exact
                    // cached text.
                    httpResponseListener.onSuccess(data, reqTag);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                httpResponseListener.showProgress(false, reqTag);
            } else {
                // No cached response, so make a network request

                VolleyStringRequest request = new VolleyStringRequest(reqMethod, strUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        // The body is passed through as a String with no "status" check, so
                        // failure replies in the JSON convention arrive here as onSuccess.
                        httpResponseListener.onSuccess(response, reqTag);
                        printDebugString(reqTag + " === " + (response != null ? response : ""));
                        httpResponseListener.showProgress(false, reqTag);
                    }
                }, new VolleyErrorListener(context) {
                    @Override
                    public void handleVolleyError(VolleyError error, String message) {
                        handleError(error, message, reqTag);
                        httpResponseListener.showProgress(false, reqTag);
                    }
                });

                request.setShouldCache(cacheable);
                SylarelApplication.getApplicationInstance().addToRequestQueue(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends form parameters, and by default a POST as chosen by makeStringHttpPostRequest.
     */
    private void makeStringHttpRequest(int reqMethod, String strUrl, final Map<String, String> reqParams,
                                       final String reqTag, boolean cacheable) {

        if (!NetworkUtil.isConnected()) {
            Utils.showToast(context, context
                    .getString(R.string.error_no_connection));
            if (httpResponseListener != null) {
                httpResponseListener.showProgress(false, reqTag);
            }
            return;

        }

        if (httpResponseListener == null) {
            return;
        }

        Utils.hideSoftKeyboard((Activity) context);

        try {
            printDebugString(strUrl+" === "+(reqParams != null ? reqParams.toString() : ""));

            httpResponseListener.showProgress(true, reqTag);

            Cache cache = SylarelApplication.getApplicationInstance().getRequestQueue().getCache();
            // The key appends the map's toString to the URL. For example, "/items" with {id=5}
            // looks up "/items{id=5}", while a null or empty map looks up "/items" alone.
            Cache.Entry entry = cache.get(reqParams == null || reqParams.isEmpty() ? strUrl : strUrl + reqParams);
            // A hit hands onSuccess a JSONObject when the cached text is JSON, else the raw String
            // that the network path below always hands it.
            if (cacheable && entry != null && !entry.isExpired()) {
                // We found the cached response, and we should parse it and show it on the screen.
                String data = null;
                try {
                    data = new String(entry.data, "utf-8");
                    JSONObject jsonObject = new JSONObject(data);
                    httpResponseListener.onSuccess(jsonObject, reqTag);
                    printDebugString(reqTag + " === " + (jsonObject != null ? jsonObject.toString() : ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                    httpResponseListener.onSuccess(data, reqTag);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // This line runs after a parse failure as well, so every hit ends with progress
                // hidden. If the UTF-8 conversion fails, this is the listener's only callback.
                httpResponseListener.showProgress(false, reqTag);
            } else {
                // No cached response, so make a network request

                VolleyStringRequest request = new VolleyStringRequest(reqMethod, strUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        httpResponseListener.onSuccess(response, reqTag);
                        printDebugString(reqTag + " === " + (response != null ? response : ""));
                        httpResponseListener.showProgress(false, reqTag);
                    }
                }, new VolleyErrorListener(context) {
                    @Override
                    public void handleVolleyError(VolleyError error, String message) {
                        handleError(error, message, reqTag);
                        httpResponseListener.showProgress(false, reqTag);
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() {
                        // Volley form-encodes the returned map as the request body; a null map
                        // becomes an empty one, so no parameters are sent.
                        return reqParams != null ? reqParams : new HashMap<String, String>();
                    }
                };
                request.setShouldCache(cacheable);
                SylarelApplication.getApplicationInstance().addToRequestQueue(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a JSON body and uses the same failure convention and cache rules as the device token
     * worker, with a key that depends on the body.
     */
    private void makeJsonHttpRequest(int reqMethod, String strUrl, final JSONObject jsonObject, final String reqTag, boolean cacheable) {

        if (!NetworkUtil.isConnected()) {
            Utils.showToast(context, context
                    .getString(R.string.error_no_connection));

            if (httpResponseListener != null) {
                httpResponseListener.showProgress(false, reqTag);
            }
            return;
        }

        if (httpResponseListener == null) {
            return;
        }

        Utils.hideSoftKeyboard((Activity) context);

        try {
            printDebugString(strUrl+" === "+(jsonObject != null ? jsonObject.toString() : ""));

            httpResponseListener.showProgress(true, reqTag);

            Cache cache = SylarelApplication.getApplicationInstance().getRequestQueue().getCache();
            // The key is the URL followed by the body's JSON text. For example, "/login" with
            // {"a":1} looks up "/login{"a":1}", so changing any field of the body misses the
            // cache.
            Cache.Entry entry = cache.get(jsonObject != null ? strUrl + jsonObject : strUrl);
            if (cacheable && entry != null && !entry.isExpired()) {
                // We found the cached response, and we should parse it and show it on the screen.
                String data = null;
                try {
                    data = new String(entry.data, "utf-8");
                    JSONObject jsonObj = new JSONObject(data);
                    printDebugString(reqTag + " === " + (jsonObj != null ? jsonObj.toString() : ""));
                    if (jsonObj.optString("status").equals("failure")) {
                        final String message = jsonObj.optString("msg");
                        httpResponseListener.onError(new CustomError(jsonObj.optInt("code"), message), message, reqTag);
                    } else {
                        httpResponseListener.onSuccess(jsonObj, reqTag);
                    }
                    httpResponseListener.showProgress(false, reqTag);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                httpResponseListener.showProgress(false, reqTag);
            } else {
                // No cached response, so make a network request
                JsonRequest request = new JsonRequest(reqMethod, strUrl, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null context drops the response, the same way handleError does on the
                        // error path.
                        if(context == null){
                            return;
                        }
                        if (httpResponseListener != null) {
                            if (response.optString("status").equals("failure")) {
                                final String message =  response.optString("msg");
                                httpResponseListener.onError(new CustomError(response.optInt("code"), message)
                                        , message, reqTag);
                            } else {
                                httpResponseListener.onSuccess(response, reqTag);
                                printDebugString(reqTag + " === " + (response != null ? response.toString() : ""));
                            }
                            httpResponseListener.showProgress(false, reqTag);
                        }
                    }
                }, new VolleyErrorListener(context) {
                    @Override
                    public void handleVolleyError(VolleyError error,String message) {
                        handleError(error,message, reqTag);

                        // causeMsg is used only to choose the debug text; handleError has already
                        // reported the error to the listener.
                        String causeMsg = error.getCause() != null ? error.getCause().getMessage() : "";

                        if (!Utils.isNullOrEmpty(message)) {
                            printDebugString(message);
                        } else if (!Utils.isNullOrEmpty(causeMsg)) {
                            printDebugString(causeMsg);
                        } else {
                            printDebugString("");
                        }
                    }
                });

                request.setShouldCache(cacheable);
                SylarelApplication.getApplicationInstance().addToRequestQueue(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void httpMultiPartRequest() {

    }

    private void handleAuthFailure(String message, VolleyError volleyError, String reqTag) {
        if (httpResponseListener != null) {
            if (context == null) {
                return;
            }

            httpResponseListener.onError(volleyError, message, reqTag);
            httpResponseListener.showProgress(false, reqTag);
        }
    }

    /**
     * Chooses the error text in a fixed order: the message argument, then the cause's message,
     * then "". For example, a null message with a cause whose message is "timeout" gives
     * onError(error,"timeout",reqTag). Every branch ends with showProgress(false).
     */
    private void handleError(VolleyError volleyError,String message, String reqTag) {

        try {
            if(context == null){
                return;
            }

            if (httpResponseListener != null) {
                if (context == null) {
                    return;
                }

                String causeMsg = volleyError.getCause() != null ? volleyError.getCause().getMessage() : "";

                if (!Utils.isNullOrEmpty(message)) {
                    httpResponseListener.onError(volleyError,message, reqTag);

                } else if (!Utils.isNullOrEmpty(causeMsg)) {
                    httpResponseListener.onError(volleyError, causeMsg, reqTag);
                } else {
                    httpResponseListener.onError(volleyError, "", reqTag);
                }
                httpResponseListener.showProgress(false, reqTag);
            }
        } catch (Exception ex) {
            // Exceptions from the listener are caught and logged under this class name, so they do
            // not reach Volley's delivery thread.
            Log.e(HttpRestImpl.class.getName(), String.valueOf(ex.getMessage()));
        }
    }

    private void printDebugString(String logString) {
        // Debug output is disabled; the message is discarded.
        if (Utils.isNullOrEmpty(logString)) {
            return;
        }
    }

    /**
     * The listener parameter shadows the field, so the offline hide, the null check, progress and
     * results in this method use the listener that was passed in. Caching, keys and the failure
     * convention match makeJsonHttpRequest.
     */
    private void makeJsonHttpRequestAPI(int reqMethod, String strUrl, final JSONObject jsonObject, final String reqTag, boolean cacheable, final HttpResponseListener httpResponseListener) {

        if (!NetworkUtil.isConnected()) {
            Utils.showToast(context, context
                    .getString(R.string.error_no_connection));

            if (httpResponseListener != null) {
                httpResponseListener.showProgress(false, reqTag);
            }
            return;
        }

        if (httpResponseListener == null) {
            return;
        }

        Utils.hideSoftKeyboard((Activity) context);

        try {
            printDebugString(strUrl+" === "+(jsonObject != null ? jsonObject.toString() : ""));

            httpResponseListener.showProgress(true, reqTag);

            Cache cache = SylarelApplication.getApplicationInstance().getRequestQueue().getCache();
            // Same key scheme as makeJsonHttpRequest, so both methods share an entry for the same
            // URL and body.
            Cache.Entry entry = cache.get(jsonObject != null ? strUrl + jsonObject : strUrl);
            if (cacheable && entry != null && !entry.isExpired()) {
                // We found the cached response, and we should parse it and show it on the screen.
                String data = null;
                try {
                    data = new String(entry.data, "utf-8");
                    JSONObject jsonObj = new JSONObject(data);
                    printDebugString(reqTag + " === " + (jsonObj != null ? jsonObj.toString() : ""));
                    if (jsonObj.optString("status").equals("failure")) {
                        final String message = jsonObj.optString("msg");
                        httpResponseListener.onError(new CustomError(jsonObj.optInt("code"), message), message, reqTag);
                    } else {
                        httpResponseListener.onSuccess(jsonObj, reqTag);
                    }
                    httpResponseListener.showProgress(false, reqTag);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                httpResponseListener.showProgress(false, reqTag);
            } else {
                // No cached response, so make a network request
                JsonRequest request = new JsonRequest(reqMethod, strUrl, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Checks the shared context field, not the listener, so a null context
                        // drops the response even though a listener was passed in.
                        if(context == null){
                            return;
                        }
                        if (httpResponseListener != null) {
                            if (response.optString("status").equals("failure")) {
                                final String message =  response.optString("msg");
                                httpResponseListener.onError(new CustomError(response.optInt("code"), message)
                                        , message, reqTag);
                            } else {
                                httpResponseListener.onSuccess(response, reqTag);
                                printDebugString(reqTag + " === " + (response != null ? response.toString() : ""));
                            }
                            httpResponseListener.showProgress(false, reqTag);
                        }
                    }
                }, new VolleyErrorListener(context) {
                    @Override
                    public void handleVolleyError(VolleyError error,String message) {
                        handleError(error,message, reqTag);

                        String causeMsg = error.getCause() != null ? error.getCause().getMessage() : "";

                        if (!Utils.isNullOrEmpty(message)) {
                            printDebugString(message);
                        } else if (!Utils.isNullOrEmpty(causeMsg)) {
                            printDebugString(causeMsg);
                        } else {
                            printDebugString("");
                        }
                    }
                });

                // With cacheable false, the reply is not stored, and later lookups for this URL
                // and body find no new entry.
                request.setShouldCache(cacheable);
                SylarelApplication.getApplicationInstance().addToRequestQueue(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
