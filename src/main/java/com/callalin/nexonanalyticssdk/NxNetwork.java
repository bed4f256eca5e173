/*
 * Holds one shared instance that posts a JSON string to a URL over HttpURLConnection and hands
 * back the HTTP status, leaving the caller to judge success.
 */
package com.callalin.nexonanalyticssdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the log server.
 */
class NxNetwork {
    private static final NxNetwork instance = new NxNetwork();
    /**
     * Applied to both connecting and reading, so a stalled server holds a post at most about ten
     * seconds per phase.
     */
    private static final int TIMEOUT_MILLIS = 10 * 1000;

    static NxNetwork getInstance() {
        return instance;
    }

    /**
     * HttpURLConnection needs no set-up, so there is nothing to prepare.
     */
    void initialize() {
    }

    /**
     * The server's status code, or -1 when it can't be reached.
     */
    int postJson(String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream here finishes the body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Error statuses such as 404 or 500 come back as plain codes, not exceptions.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code;
        } catch (IOException e) {
            NxLogcat.e("postJson " + url + " : " + e.getMessage());
            return -1;
        }
    }
}
