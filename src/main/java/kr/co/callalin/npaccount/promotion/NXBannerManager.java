/*
 * Fetches promotional banner lists from the server, drops banners hidden for today by a date
 * stored per banner in preferences, and shows the rest in a full-screen dialog, or shows a closing
 * banner cached in preferences. Clicks from those dialogs come back into clickBanner or
 * clickClosingBanner, which open a browser or an in-app web page or hand the landing info to the
 * caller's listener. showBanner and showEndingBanner store the listener that the click and dismiss
 * methods later report to, so a show call has to come before the dialog's callbacks arrive. Clicks
 * that lead to a landing first post a click-count request whose response is ignored.
 */
package kr.co.callalin.npaccount.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXDateUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;

import java.util.ArrayList;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.model.NXToyBanner;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.listener.NPBannerListener;
import kr.co.callalin.npaccount.listener.NPEndingBannerListener;
import kr.co.callalin.npaccount.promotion.request.NXToyGetBannerListRequest;
import kr.co.callalin.npaccount.promotion.request.NXToyIncrBannerClickCountRequest;
import kr.co.callalin.npaccount.promotion.result.NXToyBannerListResult;
import kr.co.callalin.toy.android.ui.banner.NPFullBannerDialog;
import kr.co.callalin.toy.android.ui.banner.NXPClosingBannerDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXBannerManager {
    /**
     * Group codes sent with click-count requests: the ending value is used by clickClosingBanner
     * and the starting value by clickBanner.
     */
    public static final String BANNER_GROUPCODE_ENDING_BANNER = "0";
    public static final String BANNER_GROUPCODE_STARTING_BANNER = "1";

    /**
     * Click type codes; clickClosingBanner compares its clickType against the REQ_ENDINGBANNER
     * values, and both click methods pass clickType unchanged to the click-count request.
     */
    public static final int REQ_BANNER_CLICK_IMG = 0;
    public static final int REQ_BANNER_CLICK_BTN = 1;
    public static final int REQ_ENDINGBANNER_CLICK_IMG = 0;
    public static final int REQ_ENDINGBANNER_CLICK_BTN = 1;
    public static final int REQ_ENDINGBANNER_CLICK_END = 2;
    public static final int REQ_ENDINGBANNER_DISMISS = 3;

    /**
     * Source of the per-banner hide dates and the cached ending banner.
     */
    private NXToyCommonPreferenceController commonPrefCtl = NXToyCommonPreferenceController.getInstance();

    private static NXBannerManager instance;
    private NXToyLocaleManager localeManager;

    /**
     * Replaced on every showBanner call; dismissBannerDialog and clickBanner read it and skip the
     * callback while it is still null.
     */
    private NPBannerListener bannerListener;
    private NPEndingBannerListener endingBannerListener;

    /**
     * Double-checked locking builds the instance once, so the context only matters on the first
     * call and later contexts are ignored until the finalizer clears the instance.
     */
    public static NXBannerManager getInstance(Context context) {
        if(instance == null){
            synchronized (NXBannerManager.class) {
                if(instance == null) {
                    instance = new NXBannerManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clearing the instance makes the next getInstance build a new manager with a fresh locale
     * manager.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };


    private NXBannerManager(Context context) {

        localeManager = NXToyLocaleManager.getInstance(context);

    }

    /**
     * The listener is stored before the request is posted, so dismiss and click callbacks raised
     * by the dialog shown later reach this same listener.
     */
    public void showBanner(final Activity activity, int bannerGroupCode, final NPBannerListener bannerListener) {

        this.bannerListener = bannerListener;

        NXToyGetBannerListRequest request = new NXToyGetBannerListRequest(bannerGroupCode);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {

                // A failed request goes to the listener unchanged, with no dialog shown.
                if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    bannerListener.onFailed(result);
                    return;
                } else {
                    NXToyBannerListResult bannerResult = (NXToyBannerListResult) result;
                    final ArrayList<NXToyBanner> bannersFromServer = new ArrayList<>(bannerResult.result.bannerList);
                    // An empty server list becomes a NOT_REGISTERED_BANNER failure tagged as
                    // GetBannerList, so the caller can tell which request produced it.
                    if(bannersFromServer.size()==0){
                        NXToyBannerListResult notRegisteredResult =
                                new NXToyBannerListResult(
                                        NXToyErrorCode.NOT_REGISTERED_BANNER.getCode(),
                                        localeManager.getString(R.string.npres_banner_not_registered)
                                );
                        notRegisteredResult.requestTag  = NXToyRequestTag.GetBannerList.getValue();
                        bannerListener.onFailed(notRegisteredResult);
                        return;
                    }else{
                        //필요한것만 걸러내고 보여줄 배너리스트 다시 만들자
                        ArrayList<NXToyBanner> banners = new ArrayList<>();
                        // Today's date in the same year-month-day format that is stored per
                        // banner, so a plain string comparison decides whether a banner is hidden.
                        String currentDateStr = NXDateUtil.getCurrentTimeFormat("yyyyMMdd");
                        for(NXToyBanner banner : bannersFromServer){
                            String notShowDateStr = commonPrefCtl.getNotShowDateForBanner(banner.sn);
                            // A banner is skipped only when its stored date equals today; once the
                            // day changes the stored date no longer matches and the banner shows
                            // again.
                            if(notShowDateStr.equalsIgnoreCase(currentDateStr)){
                                continue;
                            } else {
                                banners.add(banner);
                            }
                        }
                        // Banners exist but all are hidden for today: reported with
                        // HAVENT_SHOW_BANNER, though the message text is the same as for an empty
                        // list.
                        if(banners.size() == 0){
                            NXToyBannerListResult notRegisteredResult =
                                    new NXToyBannerListResult(
                                            NXToyErrorCode.HAVENT_SHOW_BANNER.getCode(),
                                            localeManager.getString(R.string.npres_banner_not_registered)
                                    );
                            notRegisteredResult.requestTag  = NXToyRequestTag.GetBannerList.getValue();
                            bannerListener.onFailed(notRegisteredResult);
                            return;
                        }else{
                            //return only filtered banners

                            final NXToyBannerListResult.ResultSet resultSet = bannerResult.result;
                            // The filtered list replaces the server list on the result object, so
                            // the dialog only receives banners that may be shown today.
                            resultSet.bannerList = banners;

                            //보여주자.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    NPFullBannerDialog bannerDialog = NPFullBannerDialog.newInstance(activity);
                                    bannerDialog.setBannerInfoList(resultSet.bannerList);
                                    bannerDialog.showDialog(activity, "NPFullBannerDialog");

                                }
                            });

                        }

                    }

                }
            }
        });


    }

    /**
     * To hide a banner for today the value has to be today's date in the year-month-day format
     * that showBanner compares against.
     */
    public void setNotShowDateForBanner(int sn, String nextShowDateStr){
        commonPrefCtl.setNotShowDateForBanner(sn, nextShowDateStr);
    }

    /**
     * The dialog is dismissed first, then the listener from the last showBanner call is told, if
     * there is one.
     */
    public void dismissBannerDialog(Dialog bannerDialog){
        bannerDialog.dismiss();
        if(bannerListener != null ) bannerListener.onDismissBanner();
    }




    /**
     * Posted with a null listener, so the outcome is never checked and a failure does not affect
     * the click handling.
     */
    private void incrBannerClickCount(String groupCode, int id , int clickType){

        NXToyIncrBannerClickCountRequest request = new NXToyIncrBannerClickCountRequest(groupCode, id, clickType);
        NXToyRequestPostman.getInstance().postRequest(request, null);

    }

    /**
     * Every counted click here uses the starting-banner group code, whatever group the banner was
     * loaded with.
     */
    public void clickBanner(Activity activity, NPFullBannerDialog bannerDialog, NXToyBanner selectedBanner, int clickType){

        // land type 0: external browser, 2: no landing, 3: in-app web page, others: handled by the listener
        if (selectedBanner.landType == 0) {
            try {
                // The click is counted before the browser is launched, so it is recorded even if
                // the launch throws.
                incrBannerClickCount(NXBannerManager.BANNER_GROUPCODE_STARTING_BANNER, selectedBanner.sn, clickType);

                // parseUriFromUrlString gives null for a null or empty URL; any exception from
                // building or starting the intent is caught and only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(selectedBanner.landURL));
                // NEW_TASK lets the browser start as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                ToyLog.d("FullBanner uri moving failed. exception:" + e.toString());
            }
        } else if (selectedBanner.landType == 2) {
            // The no-landing type returns before counting, so these clicks are not recorded.
            return;
        } else if (selectedBanner.landType == 3) {
            incrBannerClickCount(NXBannerManager.BANNER_GROUPCODE_STARTING_BANNER, selectedBanner.sn, clickType);
            NXBoardManager.getInstance(activity.getApplicationContext()).showWebNoTitle(activity, selectedBanner.landURL);
        } else {

            incrBannerClickCount(NXBannerManager.BANNER_GROUPCODE_STARTING_BANNER, selectedBanner.sn, clickType);

            // The dialog is dismissed directly, not through dismissBannerDialog, so the listener's
            // onDismissBanner is not called on this path.
            bannerDialog.dismiss();
            if (bannerListener != null)
                bannerListener.onBannerClick(activity, selectedBanner.landInfo);
        }

    }




    /**
     * Returns the raw server result with no date filtering, no empty-list check and no dialog; the
     * listener is not stored on the manager.
     */
    public void getBanners(int bannerGroupCode, final NPListener listener) {
        NXToyGetBannerListRequest request = new NXToyGetBannerListRequest(bannerGroupCode);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if( listener != null ) listener.onResult(result);
            }
        });
    }


    /**
     * Image clicks use the banner's imgLandType, imgLandURL and imgLandInfo, and button clicks use
     * landType, landURL and landInfo; both are counted under the ending-banner group code before
     * branching, so even the no-landing type 2 is recorded.
     */
    public void clickClosingBanner(final Activity activity, final NXPClosingBannerDialog closeBannerDialog, NXToyBanner selectedBanner, int clickType) {
        if (clickType == REQ_ENDINGBANNER_CLICK_IMG) {
            incrBannerClickCount(NXBannerManager.BANNER_GROUPCODE_ENDING_BANNER, selectedBanner.sn, clickType);

            if (selectedBanner.imgLandType == 0) {
                // A null URL skips the launch without any message and leaves the dialog open.
                if(selectedBanner.imgLandURL != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(selectedBanner.imgLandURL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToyLog.d("endingBanner image uri moving failed. exception:" + e.toString());
                    }
                }

            } else if (selectedBanner.imgLandType == 2) {
                return;
            } else {
                // Other image landing types close the dialog and pass the image landing info to
                // the listener from showEndingBanner.
                closeBannerDialog.dismiss();
                endingBannerListener.onBannerClick(activity, selectedBanner.imgLandInfo);
            }
        }else if (clickType == REQ_ENDINGBANNER_CLICK_BTN) {
            incrBannerClickCount(NXBannerManager.BANNER_GROUPCODE_ENDING_BANNER, selectedBanner.sn, clickType);
            if (selectedBanner.landType == 0) {
                if(selectedBanner.landURL != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, parseUriFromUrlString(selectedBanner.landURL));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToyLog.d("endingBanner button uri moving failed. exception:" + e.toString());
                    }
                }

            } else if (selectedBanner.landType == 2) {
                return;
            } else {
                closeBannerDialog.dismiss();
                endingBannerListener.onBannerClick(activity, selectedBanner.landInfo);
            }

        }else if (clickType == REQ_ENDINGBANNER_CLICK_END){
            // Exit and dismiss only notify the listener: they send no click count and do not
            // dismiss the dialog here. Any other clickType does nothing.
            endingBannerListener.onExit(activity);
        }else if (clickType == REQ_ENDINGBANNER_DISMISS){
            endingBannerListener.onDismissBanner();
        }
    }

    /**
     * No network request is made: the dialog is built from the ending banner already cached in
     * preferences, and the listener is stored first for clickClosingBanner.
     */
    public void showEndingBanner(Activity activity, NPEndingBannerListener endingBannerListener){
        this.endingBannerListener = endingBannerListener;

        //엔딩 배너 보여주자
        NXPClosingBannerDialog dialog = NXPClosingBannerDialog.newInstance(activity, commonPrefCtl.getEndingBanner());
        dialog.showDialog(activity, "NXPClosingBannerDialog");

    }

    /**
     * Returns null for a null or empty string; otherwise surrounding whitespace is trimmed before
     * parsing.
     */
    public Uri parseUriFromUrlString(String urlString){
        if(urlString== null || urlString.isEmpty()){
            ToyLog.d("In parseUriFromUrlString, url is emtpy string:[" + urlString + "]");
            return null;
        }

        return Uri.parse(urlString.trim());
    }
}
