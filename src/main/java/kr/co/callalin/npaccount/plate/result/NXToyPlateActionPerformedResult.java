package kr.co.callalin.npaccount.plate.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * A plate item's action for the app; result is the item's meta as a JSON string.
 */
public class NXToyPlateActionPerformedResult extends NXToyResult {

    public String result;

    /**
     * Unlike the close and web shop results, the code and texts come from the caller.
     */
    public NXToyPlateActionPerformedResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
    }
}
