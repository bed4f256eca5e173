package com.callalin.core.requestpostman.result;

/**
 * The outcome handed to a listener: an NXToyErrorCode value, its texts, and the NXToyRequestTag
 * value of what produced it.
 */
public class NXToyResult {

    public int errorCode;
    public String errorText;
    public String errorDetail;
    /**
     * postRequest sets this after parsing, so a tag in the answer never survives.
     */
    public int requestTag;

    public NXToyResult(int errorCode, String errorText, String errorDetail) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
    }
}
