package kr.co.callalin.npaccount.promotion.request;

import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Counts one click of a banner of a group; clickType is one of NXBannerManager's click codes.
 */
public class NXToyIncrBannerClickCountRequest extends NXToyRequest {

    public NXToyIncrBannerClickCountRequest(String groupCode, int sn, int clickType) {
        // No request tag; the answer is a plain NXToyResult.
        super("/banner/click", NXToyResult.class, 0);
        // groupCode is a String here, unlike the int the list request takes.
        params.put("groupCode", groupCode);
        params.put("sn", sn);
        params.put("clickType", clickType);
    }
}
