/*
 * Turns NXToyRequest objects into Volley JSON posts to the configured Bolt server and hands each
 * outcome to a listener as an NXToyResult. initialize must run before the first postRequest,
 * because the request queue is built lazily from the context it stores. Success and failure both
 * end in complete, which logs the outcome and stamps the request's tag on the result.
 */
package com.callalin.core.requestpostman;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXJsonUtil;

import org.json.JSONObject;

/**
 * Sends the SDK's requests to the toy server.
 */
public class NXToyRequestPostman {

    public static NXToyRequestPostman getInstance() {
        return Singleton.instance;
    }

    private static class Singleton {
        private static final NXToyRequestPostman instance = new NXToyRequestPostman();
    }

    private Context applicationContext;
    private RequestQueue requestQueue;

    private NXToyRequestPostman() {
    }

    public void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Posts the request's parameters as JSON to the Bolt server and reads the answer into the
     * request's result class. The listener, which may be null, is called on the main thread; a
     * failed request gives NETWORK_ERROR.
     */
    public void postRequest(final NXToyRequest request, final NXToyRequestListener listener) {
        // The base URL plus the request's path; a base of host:8080 and a path of /list give
        // host:8080/list.
        String url = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Bolt).getUrl() + request.path;
        // A non-null body makes Volley send a POST; the params map is copied into that body.
        JsonObjectRequest volleyRequest = new JsonObjectRequest(url, new JSONObject(request.params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                NXToyResult result;
                try {
                    // Gson reads the body into the request's result class; a parse failure becomes
                    // NETWORK_ERROR, with the raw body as its detail.
                    result = NXJsonUtil.fromObject(response.toString(), request.resultClass);
                } catch (RuntimeException e) {
                    result = new NXToyResult(NXToyErrorCode.NETWORK_ERROR.getCode(), e.toString(), response.toString());
                }
                complete(request, result, listener);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The detail reads, for example, HTTP 500 when the server answered, and is empty
                // when no response came back, as on a failed connection.
                String detail = error.networkResponse == null ? "" : "HTTP " + error.networkResponse.statusCode;
                complete(request, new NXToyResult(NXToyErrorCode.NETWORK_ERROR.getCode(), error.toString(), detail), listener);
            }
        });
        // Each post must reach the server, so no answer is taken from Volley's cache.
        volleyRequest.setShouldCache(false);
        getRequestQueue().add(volleyRequest);
    }

    private void complete(NXToyRequest request, NXToyResult result, NXToyRequestListener listener) {
        ToyLog.d("toy request " + request.path + " errorCode:" + result.errorCode);
        // Overwrites any requestTag that Gson read from the body, so the listener always sees the
        // request's own tag.
        result.requestTag = request.requestTag;
        if (listener != null) {
            listener.onComplete(result);
        }
    }

    /**
     * Synchronized, so concurrent first posts share one queue.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext);
        }
        return requestQueue;
    }
}
