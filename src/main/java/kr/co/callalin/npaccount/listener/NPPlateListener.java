/*
 * Callback that receives the result of a performed plate action.
 */
package kr.co.callalin.npaccount.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

public interface NPPlateListener {
    void onActionPerformedResult(NXToyResult result);
}
