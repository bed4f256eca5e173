package com.callalin.core.requestpostman.request;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the toy server: its path under the Bolt server URL, the parameters posted as a JSON
 * object, the result class the answer is read into, and the NXToyRequestTag value given to that
 * result (0 for none).
 */
public abstract class NXToyRequest {

    public final String path;
    public final Class<? extends NXToyResult> resultClass;
    public final int requestTag;
    /**
     * Subclasses fill this map. Its values must be ones JSONObject can hold, since postRequest
     * posts them that way.
     */
    public final Map<String, Object> params = new HashMap<>();

    /**
     * path is appended to the Bolt URL. resultClass must be one Gson can read.
     */
    protected NXToyRequest(String path, Class<? extends NXToyResult> resultClass, int requestTag) {
        this.path = path;
        this.resultClass = resultClass;
        this.requestTag = requestTag;
    }
}
