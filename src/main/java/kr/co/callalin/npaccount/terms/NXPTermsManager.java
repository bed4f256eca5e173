/*
 * A single instance, made eagerly, opens a term's page in the full-screen web dialog, which has no
 * title bar.
 */
package kr.co.callalin.npaccount.terms;

import android.app.Activity;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;

import kr.co.callalin.npaccount.board.NXBoardManager;

public class NXPTermsManager {

    private static final NXPTermsManager instance = new NXPTermsManager();

    public static NXPTermsManager getInstance() {
        return instance;
    }

    /**
     * The term's page on the page server, /terms/{termID}, in a web dialog.
     */
    public void showTermsDetail(Activity activity, int termID) {
        // Example: term 12 with page server base B opens B/terms/12.
        String url = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl() + "/terms/" + termID;
        NXBoardManager.getInstance(activity).showWebNoTitle(activity, url);
    }
}
