package com.callalin.core.session.model;

import java.util.List;

/**
 * The signed-in user, as the sign-in stored it, with the terms the user agreed to. A new session is nobody's: its type is -1.
 */
public class NXToySession {

    /**
     * Field names are the stored JSON keys, so renaming one stops stored sessions from reading
     * back. Keys missing from the JSON keep the defaults below.
     */
    private long npsn;
    private String nptoken = "";
    private String npaCode = "";
    private String umKey = "";
    private String accountId = "";
    private String serviceId = "";
    /**
     * -1 matches no NXToyLoginType value, so it marks nobody as signed in.
     */
    private int type = -1;
    private List<NXToyTerm> terms;

    public long getNpsn() {
        return npsn;
    }

    public String getNptoken() {
        return nptoken;
    }

    public String getNpaCode() {
        return npaCode;
    }

    public String getUMKey() {
        return umKey;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * The login type's value, or -1 when nobody is signed in.
     */
    public int getType() {
        return type;
    }

    /**
     * Null when the sign-in stored no terms.
     */
    public List<NXToyTerm> getTerms() {
        return terms;
    }
}
