/*
 * Single-method callback through which UI code hands back an NXToyResult, such as the SUCCESS sent
 * when the push settings dialog closes.
 */
package kr.co.callalin.toy.listener;

import com.callalin.core.requestpostman.result.NXToyResult;

public interface NPListener {
    void onResult(NXToyResult result);
}
