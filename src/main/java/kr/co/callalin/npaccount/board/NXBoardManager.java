package kr.co.callalin.npaccount.board;

import android.app.Activity;
import android.content.Context;

import kr.co.callalin.toy.android.ui.board.NPWebDialogFullScreen;

/**
 * Opens the SDK's board pages.
 */
public class NXBoardManager {

    private static NXBoardManager instance;

    /**
     * The context is neither used nor kept.
     */
    public static synchronized NXBoardManager getInstance(Context context) {
        if (instance == null) {
            instance = new NXBoardManager();
        }
        return instance;
    }

    /**
     * The page at url in the full-screen web dialog, which has no title bar.
     */
    public void showWebNoTitle(Activity activity, String url) {
        // A new dialog each call; the url goes to it unchanged.
        NPWebDialogFullScreen.newInstance(activity, url).showDialog(activity, NPWebDialogFullScreen.TAG);
    }
}
