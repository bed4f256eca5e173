/*
 * Reads version limits and an optional patch description from a successful version-check body.
 * Build numbers are read as text and then parsed, so a numeric JSON value and a quoted one both
 * work. Absent or JSON-null values leave numbers at 0 and versions at null. A JSON error stops
 * parsing, and only the fields read before it keep their values.
 */
package com.callalin.pub.bar;

import android.content.Context;

import org.json.JSONException;

abstract class PatchVersionBase {

    private int latestBuildNumber;
    private String latestBuildVersion;
    private int minBuildNumber;
    private String minBuildVersion;
    private NXPatcher.Patch patch;
    private int patchCode;

    PatchVersionBase(Context context, ApiResponse apiResponse) {
        if (apiResponse != null && apiResponse.getBody() != null) {
            try {
                latestBuildVersion = apiResponse.getBody().optString("latest_build_version", null);
                // isNull is also true for a missing key, so getString runs only when a real value
                // exists.
                String latestBuildNumStr = apiResponse.getBody().isNull("latest_build_number") ? null : apiResponse.getBody().getString("latest_build_number");
                if (latestBuildNumStr != null) {
                    latestBuildNumber = Integer.parseInt(latestBuildNumStr);
                }

                minBuildVersion = apiResponse.getBody().optString("min_build_version", null);
                String minBuildNumStr = apiResponse.getBody().isNull("min_build_number") ? null : apiResponse.getBody().getString("min_build_number");
                if (minBuildNumStr != null) {
                    minBuildNumber = Integer.parseInt(minBuildNumStr);
                }

                // The patch is built only for a present, non-null value, and otherwise getPatch
                // returns null.
                if (apiResponse.getBody().has("patch") && !apiResponse.getBody().isNull("patch")) {
                    patch = new NXPatcher.Patch(context, apiResponse.getBody().getJSONObject("patch"));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    public int getLatestBuildNumber() {
        return latestBuildNumber;
    }

    public int getMinBuildNumber() {
        return minBuildNumber;
    }

    public NXPatcher.Patch getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return "Latest\n" +
            latestBuildVersion + "(" + latestBuildNumber + ')' +
            '-' + patchCode +
            "\nMin\n" +
            minBuildVersion + "(" + minBuildNumber + ')' +
            '-' +
            "\nPatch\n" +
            patch;
    }
}
