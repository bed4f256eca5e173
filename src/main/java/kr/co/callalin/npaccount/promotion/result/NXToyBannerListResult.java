/*
 * Answer to a banner list request, holding the banners in result.bannerList. result stays null
 * until it is filled.
 */
package kr.co.callalin.npaccount.promotion.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyBanner;

public class NXToyBannerListResult extends NXToyResult {

    public ResultSet result;

    public NXToyBannerListResult(int errorCode, String errorText) {
        super(errorCode, errorText, "");
    }

    public static class ResultSet {
        public List<NXToyBanner> bannerList;
    }
}
