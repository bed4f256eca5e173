/*
 * Turns a parsed server reply into either a success body or an error. status is read whenever it
 * is present. If an error key exists, the reply becomes an error and id, apiVersion and body stay
 * null; otherwise the whole reply is kept as the body. The private opt helpers read keys without
 * throwing and fall back to a default when a key is missing or cannot be read as the requested
 * type.
 */
package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class ApiResponse {
    private String id;
    private String apiVersion;
    private JSONObject body;

    private ApiError error;
    private int status;

    ApiResponse(Context context, JSONObject result) {
        // A null reply leaves every field unset, so status is 0, body is null and getCode is 0.
        if (result != null) {
            if (result.has("status")) {
                status = optInt(result, "status");
            }

            // The presence of the key alone picks the error branch; if its value is not an object,
            // ApiError receives null and keeps its defaults.
            if (result.has("error")) {
                error = new ApiError(optJsonObject(result, "error"));
            } else {
                id = optString(result, "id");
                apiVersion = optString(result, "api_version");
                // The body is the full reply, so status, id and api_version remain readable inside
                // it too.
                body = result;
            }
        }
    }

    private static String optStringOr(JSONObject json, String key, String orElse) {
        String value = orElse;
        // A key that is present but of the wrong type prints a stack trace and keeps orElse; the
        // same pattern holds for the int, boolean and object helpers.
        if (json.has(key)) {
            try {
                value = json.getString(key);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    private static int optIntOr(JSONObject json, String key, int orElse) {
        int value = orElse;
        if (json.has(key)) {
            try {
                value = json.getInt(key);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    private static String optString(JSONObject json, String key) {
        return optStringOr(json, key, "");
    }

    private static boolean optBooleanOr(JSONObject json, String key, boolean orElse) {
        boolean value = orElse;
        if (json.has(key)) {
            try {
                value = json.getBoolean(key);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    private static int optInt(JSONObject json, String key) {
        return optIntOr(json, key, 0);
    }

    private static JSONObject optJsonObject(JSONObject json, String key) {
        JSONObject value = null;
        if (json.has(key)) {
            try {
                value = json.getJSONObject(key);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return value;
    }

    JSONObject getBody() {
        return body;
    }

    ApiError getError() {
        return error;
    }

    int getStatus() {
        return status;
    }

    /**
     * 0 covers both the absence of an error and an error whose code was missing.
     */
    int getCode() {
        return error == null ? 0 : error.getCode();
    }

    String getMessage() {
        return error == null ? null : error.getMessage();
    }

    static class ApiError {
        private String type;
        private boolean transientError;

        private int code;
        private String message;

        /**
         * A null object leaves code 0, type and message null, and the transient flag false.
         */
        ApiError(JSONObject error) {
            if (error != null) {
                this.code = ApiResponse.optIntOr(error, "code", 0);
                this.type = ApiResponse.optString(error, "type");
                this.message = ApiResponse.optString(error, "message");
                this.transientError = ApiResponse.optBooleanOr(error, "is_transient", false);
            }
        }

        int getCode() {
            return code;
        }

        String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "Error Code : " + code + ", Type : " + type + ", Message : " + message + ", isTransient : " + transientError;
        }
    }
}
