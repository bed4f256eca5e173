package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * A screen of the SDK was closed; screenName tells which.
 */
public class NXToyCloseResult extends NXToyResult {

    /**
     * null until a screen sets it.
     */
    public String screenName;

    public NXToyCloseResult() {
        // A close always counts as success, with empty error text and detail.
        super(NXToyErrorCode.SUCCESS.getCode(), "", "");
    }
}
