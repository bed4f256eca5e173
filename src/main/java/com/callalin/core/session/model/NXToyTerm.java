package com.callalin.core.session.model;

/**
 * One entry of the terms the user has agreed to.
 */
public class NXToyTerm {

    /**
     * Field names are the JSON keys that the session's terms are read from.
     */
    public int termID;
    public String title;
}
