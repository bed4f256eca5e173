/*
 * Exposes the SDK to the app through one shared instance. The getters read locale, country and
 * session state when they are called. Each show method builds an SDK dialog or web page and shows
 * it over the given activity. The backup and restore calls post a request, and the server's answer
 * is handed to the listener. getLocale and getCountry use the context that getInstance stores, so
 * the instance must come from getInstance.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Context;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;

import java.util.Map;

import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.migration.request.NXToyGameDataMigrationRequest;
import kr.co.callalin.toy.android.ui.baseplate.NPTermsListDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPUserInfoDialog;
import kr.co.callalin.toy.android.ui.board.NPCSDialog;
import kr.co.callalin.toy.android.ui.board.NPFAQDialog;
import kr.co.callalin.toy.android.ui.board.NPForumDialog;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPShowTodayDialog;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The SDK's entry point for an app.
 */
public class NPAccount {

    /**
     * The core NXToyLoginType email value as a plain int, the same form that getLoginType returns.
     */
    public static final int LoginTypeEmail = NXToyLoginType.LoginTypeEmail.getValue();

    private static NPAccount instance;
    private Context context;

    /**
     * The instance is made lazily, once, under the class lock, and every later call reuses it.
     */
    public static synchronized NPAccount getInstance(Context context) {
        if (instance == null) {
            instance = new NPAccount();
        }
        // The application context is stored rather than the caller's context, so the static
        // instance holds no activity; each call overwrites it.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Read from preferences again on every call, through NXToyLocaleManager, so it is never cached
     * here.
     */
    public NXToyLocaleManager.NXToyLocale getLocale() {
        return NXToyLocaleManager.getInstance(context).getLocale();
    }

    public NXToyLocaleManager.NXToyCountry getCountry() {
        return NXToyLocaleManager.getInstance(context).getCountry();
    }

    /**
     * The stored session's login type, or -1 when nobody is signed in.
     */
    public int getLoginType() {
        return NXToySessionManager.getInstance().getSession().getType();
    }

    public void showNotice(Activity activity) {
        NPNoticeDialog.newInstance(activity).showDialog(activity, NPNoticeDialog.TAG);
    }

    public void showFAQ(Activity activity) {
        NPFAQDialog.newInstance(activity).showDialog(activity, NPFAQDialog.TAG);
    }

    /**
     * The terms the signed-in user agreed to.
     */
    public void showTermsList(Activity activity, String title) {
        NPTermsListDialog dialog = NPTermsListDialog.newInstance(activity, title);
        // The terms are taken from the session as it stands when this is called.
        dialog.setTermsList(NXToySessionManager.getInstance().getSession().getTerms());
        dialog.showDialog(activity, NPTermsListDialog.TAG);
    }

    public void showMyAccount(Activity activity, String title) {
        NXToySession session = NXToySessionManager.getInstance().getSession();
        // The dialog gets the session's type and account id as they are at call time, not later
        // values.
        NPUserInfoDialog.newInstance(activity, title, session.getType(), session.getAccountId()).showDialog(activity, NPUserInfoDialog.TAG);
    }

    /**
     * The page server's game info page of this service's client id.
     */
    public void showGameInfo(Activity activity) {
        // Example: with page server base B and service client id 7, the url is
        // B/gameinfo?client_id=7, with the id appended as it is.
        String url = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl()
                + "/gameinfo?client_id=" + NXToyCommonPreferenceController.getInstance().getServiceClientId();
        NXBoardManager.getInstance(activity).showWebNoTitle(activity, url);
    }

    public void showHelpCenter(Activity activity, Map<String, Object> params) {
        // The params map reaches the dialog as a single JSON string, not as a map.
        NPCSDialog.newInstance(activity, NXJsonUtil.toJsonString(params)).showDialog(activity, NPCSDialog.TAG);
    }

    public void showWeb(Activity activity, String title, String url) {
        NPWebDialogTitleBar.newInstance(activity, title, url).showDialog(activity, NPWebDialogTitleBar.TAG);
    }

    public void showForum(Activity activity, int forumId) {
        NPForumDialog.newInstance(activity, forumId).showDialog(activity, NPForumDialog.TAG);
    }

    /**
     * Shows no dialog while the group is hidden for today; the listener then gets the result the
     * dialog gives when it closes.
     */
    public void showToday(Activity activity, int group, boolean useDontShowToday, NPListener listener) {
        // Formatted with the dialog's KEY_DATE_FORMAT so it can be compared as a plain string with
        // the hidden date stored for this group.
        String today = NXDateUtil.getCurrentTimeFormat(NPShowTodayDialog.KEY_DATE_FORMAT);
        // An equal stored date means the group is hidden today. Any other value, including a date
        // from an earlier day, lets the dialog show.
        if (today.equals(NXToyCommonPreferenceController.getInstance().getNotShowDateForShowToday(group))) {
            if (listener != null) {
                // Even when nothing is shown, a non-null listener still gets a close result, so a
                // caller waiting on it is answered either way.
                listener.onResult(NPShowTodayDialog.newCloseResult());
            }
            return;
        }
        NPShowTodayDialog dialog = NPShowTodayDialog.newInstance(activity, group, useDontShowToday);
        dialog.setResultListener(listener);
        dialog.showDialog(activity, NPShowTodayDialog.TAG);
    }

    /**
     * Backs the signed-in user's game data up on the toy server; the server's answer goes to the
     * listener.
     */
    public void showDataBackup(Activity activity, String title, NPListener listener) {
        postGameDataMigration(NXToyGameDataMigrationRequest.BACKUP, listener);
    }

    /**
     * Restores the signed-in user's game data from the toy server's backup; the server's answer
     * goes to the listener.
     */
    public void showDataRestore(Activity activity, String title, NPListener listener) {
        postGameDataMigration(NXToyGameDataMigrationRequest.RESTORE, listener);
    }

    private void postGameDataMigration(String path, final NPListener listener) {
        // The path chooses backup or restore, and the session's npsn and nptoken are read at this
        // moment.
        NXToyGameDataMigrationRequest request = new NXToyGameDataMigrationRequest(path, NXToySessionManager.getInstance().getSession());
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // The result is passed on as it arrives, success or error. It is called without a
                // null check, so callers must pass a listener.
                listener.onResult(result);
            }
        });
    }
}
