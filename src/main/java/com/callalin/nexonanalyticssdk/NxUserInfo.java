package com.callalin.nexonanalyticssdk;

/**
 * The signed-in user, added to the header of every later log.
 */
public class NxUserInfo {
    /**
     * Long rather than long, so an unset npsn stays null.
     */
    public Long npsn;
    public String umk;
    public String accountNo;
    public String sessionId;
}
