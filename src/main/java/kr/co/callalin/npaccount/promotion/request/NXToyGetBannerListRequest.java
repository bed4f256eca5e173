/*
 * Builds a /banner/list request for one group, with the group code sent as a string param. It is
 * tagged GetBannerList, and its answer is parsed as a banner list result.
 */
package kr.co.callalin.npaccount.promotion.request;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.request.NXToyRequest;

import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;

/**
 * The banners of one group, answered as an NXToyBannerListResult.
 */
public class NXToyGetBannerListRequest extends NXToyRequest {

    public NXToyGetBannerListRequest(int groupCode) {
        super("/banner/list", NXToyBannerListResult.class, NXToyRequestTag.GetBannerList.getValue());
        params.put("groupCode", String.valueOf(groupCode));
    }
}
