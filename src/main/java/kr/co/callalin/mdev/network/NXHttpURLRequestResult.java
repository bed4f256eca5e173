package kr.co.callalin.mdev.network;

import java.util.List;
import java.util.Map;

/**
 * What an HttpURLConnection answered: its headers and body.
 */
public class NXHttpURLRequestResult {
    /**
     * Both fields are null until filled.
     */
    public Map<String, List<String>> responseHeaders;
    public byte[] bytes;
}
