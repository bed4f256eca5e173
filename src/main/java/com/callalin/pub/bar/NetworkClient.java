/*
 * Sends JSON requests through a single shared Volley queue, one at a time, on one background
 * HandlerThread. Each request blocks that thread for up to 10 seconds while it waits for the
 * response. Every outcome becomes a JSONObject: either the server's body, or an object whose
 * "error" entry holds a code and message. That object is wrapped in ApiResponse and handed to the
 * caller's listener on the same background thread. The handler and the queue are static and
 * created on first use. The security-provider install is posted before anything else, so it runs
 * before the first request.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkClient {
    
    interface ResponseListener {
        void onResponse(ApiResponse response);
    }
    
    enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
    }
    
    /**
     * A single thread serves all requests, so a slow request delays every later one.
     */
    private static Handler networkHandler;
    /**
     * Created lazily from within executeRequest, which in the code shown runs only on the handler
     * thread.
     */
    private static RequestQueue requestQueue;
    
    private static int toVolleyMethod(final HttpMethod method) {
        switch (method) {
            case GET:
                return Request.Method.GET;
            case POST:
                return Request.Method.POST;
            case PUT:
                return Request.Method.PUT;
            case DELETE:
                return Request.Method.DELETE;
        }
        return Request.Method.GET;
    }
    
    static String resolveHostAddress(String url) {
        if(url.contains("://")) {
            url = url.substring(url.lastIndexOf("://") + 3);
        }
        
        if(url.contains("/")) {
            url = url.substring(0, url.indexOf("/"));
        }
        // The host alone is looked up, so "h:8080/x" gives "h".
        if(url.contains(":")) {
            url = url.substring(0, url.indexOf(":"));
        }
        
        // getByName does a DNS lookup, so the caller blocks until it returns.
        try {
            InetAddress address = InetAddress.getByName(url);
            if (address != null) {
                return address.getHostAddress();
            }
            
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * On success, the server's object is returned as is. Otherwise a fresh object is built: a
     * timeout or a lost connection gets the NXPatcher error pair. A 400, 401 or 403 whose body has
     * an "error" object keeps that object along with "status". Anything else gets "status" when a
     * response exists, plus the exception message with no code.
     */
    private static JSONObject awaitResponse(final Context context, RequestFuture<JSONObject> future) {
        JSONObject responseObj;
        
        try {
            // The wait stops after 10 s even if Volley is still retrying. The 3 s, 7.5 s, ...
            // attempt timeouts mean that at most the first attempt and part of the second fit.
            responseObj = future.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            responseObj = new JSONObject();
            
            if(e instanceof TimeoutException) {
                putError(responseObj, NXPatcher.Error.CodeTimeout, NXPatcher.Error.MessageTimeout);
            } else {
                if (e.getCause() instanceof VolleyError) {
                    
                    // Checked before the response is read, because a missing connection carries no
                    // response.
                    if (e.getCause() instanceof NoConnectionError) {
                        putError(responseObj, NXPatcher.Error.CodeNoConnection, NXPatcher.Error.MessageNoConnection);
                        return responseObj;
                    }
                    
                    NetworkResponse response = ((VolleyError)e.getCause()).networkResponse;
                    if(response != null) {
                        try {
                            responseObj.put("status", response.statusCode);
                            // Only these three statuses have their body parsed for a server error.
                            // If the body is not valid JSON or has no "error", the code falls
                            // through to the generic exception message.
                            if (response.statusCode == HttpURLConnection.HTTP_BAD_REQUEST || response.statusCode == HttpURLConnection.HTTP_FORBIDDEN || response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                String jsonError = new String(response.data, "UTF-8");
                                JSONObject errorStatusObj = new JSONObject(jsonError);
                                if(errorStatusObj.has("error")) {
                                    responseObj.put("error", errorStatusObj.getJSONObject("error"));
                                    return responseObj;
                                }
                            }
                        } catch (JSONException | UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                
                // An InterruptedException has no cause, so it always ends here with its own
                // message.
                putException(responseObj, e);
            }
        }
        
        return responseObj;
    }
    
    /**
     * Returns at once. The request runs later on the network thread, and the listener is called
     * there, not on the caller's thread.
     */
    static void sendRequest(final Context context,
                            final HttpMethod method,
                            final String url,
                            final JSONObject requestObject,
                            final ResponseListener listener) {
        
        final Handler handler = getHandler(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject responseObj = executeRequest(context, method, url, requestObject);
                listener.onResponse(new ApiResponse(context, responseObj));
            }
        });
    }
    
    /**
     * The body is built on the network thread, and a null listener means the response is dropped
     * after logging.
     */
    static void sendNetworkRequest(final Context context, final ApiRequest request) {
        final Handler handler = getHandler(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                
                JSONObject responseObj = executeRequest(context, request.getMethod(), request.getUrl(), request.getBody(context));
                if(request.getListener() != null) {
                    request.getListener().onResponse(new ApiResponse(context, responseObj));
                }
            }
        });
        
    }
    
    /**
     * A code of 0 or less is left out. putException passes 0, so exception errors carry only a
     * message.
     */
    private static void putError(JSONObject object, int code, String message) {
        try {
            JSONObject errorObj = new JSONObject();
            if(code > 0) {
                errorObj.put("code", code);
            }
            errorObj.put("message", message);
            object.put("error", errorObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private static void putException(JSONObject object, Exception e) {
        putError(object, 0, e.getLocalizedMessage());
    }
    
    private static RequestQueue getRequestQueue(Context context) {
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }
    
    /**
     * The context is kept only for the provider install, so that install uses the first caller's
     * context.
     */
    private static Handler getHandler(final Context context) {
        if (networkHandler == null) {
            HandlerThread handlerThread = new HandlerThread("com.callalin.pub.bar.network");
            handlerThread.start();
            networkHandler = new Handler(handlerThread.getLooper());
            // Posted before any request can be queued on this looper, so the provider update runs
            // first.
            networkHandler.post(new Runnable() {
                @Override
                public void run() {
                    installProvider(context);
                }
            });
        }
        
        return networkHandler;
    }
    
    /**
     * Asks Google Play services to update the TLS security provider. Both failure kinds are
     * logged, and requests go ahead anyway.
     */
    private static void installProvider(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The future serves as both the success and the error listener, so awaitResponse receives
     * either the object or the Volley error as the cause.
     */
    private static JSONObject executeRequest(Context context, HttpMethod method, String url, JSONObject requestObject) {
        PatchLogger.logDebug("Request : " + url + (requestObject == null ? "" : requestObject.toString()));
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(toVolleyMethod(method), url, requestObject, future, future);
        // The attempt timeout starts at 3 s. Up to 3 retries follow, and each timeout grows by 1.5
        // times itself: 3 s, then 7.5 s, then 18.75 s.
        request.setRetryPolicy(new DefaultRetryPolicy(3 * 1000,
                3,
                1.5f));
        
        getRequestQueue(context).add(request);
        JSONObject responseObj = awaitResponse(context, future);
        PatchLogger.logDebug("Response : " + responseObj.toString());
        return responseObj;
    }
    
}
