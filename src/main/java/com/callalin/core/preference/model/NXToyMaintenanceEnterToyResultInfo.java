package com.callalin.core.preference.model;

/**
 * The result of entering the toy server while it is in maintenance, kept as JSON in the common
 * preferences.
 */
public class NXToyMaintenanceEnterToyResultInfo {

    /**
     * The same three error fields as NXToyResult, without a request tag.
     */
    public int errorCode;
    public String errorText;
    public String errorDetail;
}
