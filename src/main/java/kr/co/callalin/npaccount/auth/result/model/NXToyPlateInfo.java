package kr.co.callalin.npaccount.auth.result.model;

import java.util.Map;

/**
 * One item of a plate menu: the code that says what a click does, its title, and the values that
 * action takes (url, query, forumId, the push labels, or the meta handed to the app).
 */
public class NXToyPlateInfo {
    public String code;
    public String title;
    /**
     * This map is also what a performed action hands to the app, as a JSON string.
     */
    public Map<String, String> meta;
}
