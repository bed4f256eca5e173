package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * A web shop page handed the game a META link; result.meta is the link.
 */
public class NXToyWebShopResult extends NXToyResult {

    /**
     * Made up front so result.meta can be set without a null check.
     */
    public ResultSet result = new ResultSet();

    public NXToyWebShopResult() {
        // Handing on a link always counts as success.
        super(NXToyErrorCode.SUCCESS.getCode(), "", "");
    }

    public static class ResultSet {
        public String meta;
    }
}
