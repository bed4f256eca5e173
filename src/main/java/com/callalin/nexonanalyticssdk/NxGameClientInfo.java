package com.callalin.nexonanalyticssdk;

/**
 * What the game gives the SDK at initialize: its analytics service id, the device's mid and the
 * host of its region's log server.
 */
public class NxGameClientInfo {
    public String serviceId;
    public String mid;
    /**
     * A host only. NxLogSendWorker adds the protocol before it and "/" after it.
     */
    public String regionDomain;
}
