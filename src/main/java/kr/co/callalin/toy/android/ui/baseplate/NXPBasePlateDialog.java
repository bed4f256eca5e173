/*
 * Shows a menu of plate items built from JSON that newInstance stores in the fragment arguments,
 * and sends each tapped item to an account screen, a web page, an external app or the plate
 * listener, chosen by the item's code. createView parses the plate and params JSON with Gson,
 * fills the baseplate view and registers this dialog as its click handler. onConfigurationChanged
 * rebuilds the whole view the same way. Results from meta items, data backup and restore, push
 * settings and closing all go to the listener set through setPlateListener. If no listener is set,
 * these results are dropped, but the dialog still dismisses or closes.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.npaccount.R;

import java.util.Map;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;
import kr.co.callalin.npaccount.auth.result.model.NXToyPlateInfo;
import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.plate.result.NXToyPlateActionPerformedResult;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.baseplate.view.NXPBaseplateView;
import kr.co.callalin.toy.android.ui.board.NPNCSDialog;
import kr.co.callalin.toy.listener.NPListener;

import org.json.JSONObject;

public class NXPBasePlateDialog extends NPDialogBase implements NXPBaseplateView.BaseplateItemClickListener {

    /**
     * Bundle keys under which newInstance stores the raw JSON strings that createView parses again
     * each time it runs.
     */
    public static final String KEY_PLATE_INFO = "plateInfo";
    public static final String KEY_PARAM_DATA = "params";
    public static final String TAG = "NXPBasePlateDialog";

    /**
     * Replaced on every createView call; onItemClick reads its group for the "today" screen, and
     * handleURL reads its title for the help-center dialog.
     */
    private NXToyBasePlate plateInfo;
    /**
     * May stay null; every callback path checks for null first, so results are silently skipped
     * rather than failing.
     */
    private NPPlateListener plateListener;
    private NPAccount account;
    /**
     * Gson parses the JSON object into an untyped Map. It is passed unchanged to the help center
     * and serialized back to JSON in handleURL.
     */
    private Map<String, Object> params;

    /**
     * Baseplate 창을 생성하는 메서드<br/>
     *
     * @param activity      현재 액티비티
     * @param plateInfoJson 자체 생성한 Baseplateview의 Json 데이터
     * @return NXPBasePlateDialog 생성한 Baseplate Dialog Object
     */
    public static NXPBasePlateDialog newInstance(Activity activity, String plateInfoJson, String paramsJson) {

        NXPBasePlateDialog baseplateDialog = new NXPBasePlateDialog();

        // State travels through the arguments Bundle rather than fields, so it is still there when
        // the fragment is recreated and createView parses it again.
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_PLATE_INFO, plateInfoJson);
        args.putString(KEY_PARAM_DATA, paramsJson);
        baseplateDialog.setArguments(args);

        return baseplateDialog;
    }

    @Override
    public View createView() {

        NXPBaseplateView view = (NXPBaseplateView) View.inflate(applicationContext, R.layout.nxp_baseplate_view, null);

        account = NPAccount.getInstance(getActivity());

        // A missing argument gives Gson a null string, and fromJson then returns null, so the
        // title and item setup below is skipped.
        plateInfo = new Gson().fromJson(getArguments().getString(KEY_PLATE_INFO), NXToyBasePlate.class);
        params = new Gson().fromJson(getArguments().getString(KEY_PARAM_DATA), Map.class);

        if (plateInfo != null) {
            view.setTitle(plateInfo.title);
            view.setBaseplateInfo(plateInfo);

            // Example: with a resource value of 5, a plate with 3 items (or none) gets scrolling
            // turned off, while 5 or more items leaves it as the view has it.
            int scrollEnableCount = getResources().getInteger(R.integer.baseplate_view_scroll_enable_count);
            ToyLog.d("Baseplateview scrollableCount:" + scrollEnableCount);

            if (plateInfo.items == null || plateInfo.items.size() < scrollEnableCount) {
                view.setScrollEnabled(false);
            }
        }
        view.setItemClickListener(this);
        // The close button goes through onBackPressed, so the listener gets the same PlateClosed
        // result as the device back button.
        view.setOnCloseButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // createView runs again here, which re-reads the account and re-parses both arguments, so
        // anything held only by the old view is lost.
        Dialog dialog = getDialog();

        if (dialog != null) {
            dialog.setContentView(createView());
        }
    }

    @Override
    public void onItemClick(NXToyPlateInfo item) {

        // Codes are matched without regard to case, so "URL" and "url" both reach handleURL; a
        // code that matches no branch does nothing.
        final String code = item.code;
        final Activity activity = getActivity();

        if (code.equalsIgnoreCase("notice")) {
            account.showNotice(activity);
        } else if (code.equalsIgnoreCase("faq")) {
            account.showFAQ(activity);
        } else if (code.equalsIgnoreCase("terms")) {
            account.showTermsList(activity, item.title);
        } else if (code.equalsIgnoreCase("account")) {
            account.showMyAccount(activity, item.title);
        } else if (code.equalsIgnoreCase("gameinfo")) {
            account.showGameInfo(activity);
        } else if (code.equalsIgnoreCase("cc")) {
            account.showHelpCenter(activity, params);
        } else if (code.equalsIgnoreCase("url")) {
            handleURL(item);
        } else if (code.equalsIgnoreCase("url_extern")) {
            handleURLExtern(item);
        } else if (code.equalsIgnoreCase("meta_js")) {
            handleMeta(item);
        } else if (code.equalsIgnoreCase("forum")) {
            handleForum(item);
        } else if (code.equalsIgnoreCase("game_data_migration_backup")) {
            handleDataBackup(item);
        } else if (code.equalsIgnoreCase("game_data_migration_restore")) {
            handleDataRestore(item);
        } else if (code.equalsIgnoreCase("push_sms")) {
            handlePushSetting(item);
        } else if (code.equalsIgnoreCase("today")) {
            account.showToday(activity, plateInfo.group, false, null);
        }
    }

    /**
     * Baseplate Event Listener 등록하는 메서드
     *
     * @param listener Baseplate 이벤트를 전달 받을 리스너 인터페이스
     */
    public void setPlateListener(NPPlateListener listener) {
        this.plateListener = listener;
    }

    private void handleURL(NXToyPlateInfo item) {
        String url = "";
        if (!item.meta.isEmpty() && item.meta.containsKey("url")) {
            url = item.meta.get("url").toString();
        }
        if (item.meta.containsKey("query")) {
            url += "?" + item.meta.get("query").toString();
        }

        final Activity activity = getActivity();
        // The params map is turned back into JSON because the help-center dialog takes it as a
        // string.
        final String paramsJson = new Gson().toJson(params, Map.class);


        // An address on the help-desk host opens the native help-center dialog instead of the
        // generic web screen.
        if (url.contains("support.helpdesk.example")) {
            //고객센터 URL 인경우 고객센터 네이티브 화면으로..
            ToyLog.d(url);
            NPNCSDialog dialog = NPNCSDialog.newInstance(activity, plateInfo.title, url, paramsJson);
            dialog.showDialog(activity, "NPNCSDialog");
            return;
        }

        account.showWeb(activity, item.title, url);
    }

    /**
     * 외부 어플 실행 URL 처리
     *
     * @param item
     */
    public void handleURLExtern(NXToyPlateInfo item) {

        String url = "";
        if (item.meta.containsKey("url")) {
            url = item.meta.get("url").toString();
        }

        // With no "url" key, an empty URI is parsed; any failure to start an activity for it, such
        // as no app handling it, is caught below and only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starts the target app in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
        } catch (Exception exception) {
            ToyLog.d("exception :" + exception);
        }
    }

    /**
     * Baseplate 버튼 클릭 시, Metainfo를 js callback
     *
     * @param item
     */
    public void handleMeta(NXToyPlateInfo item) {
        // Result code 0 with the PlateButtonClick tag; the result field carries the item's meta as
        // JSON text, for example {"key":"value"}, or "" if meta is null.
        NXToyPlateActionPerformedResult results = new NXToyPlateActionPerformedResult(0, "", "");
        results.requestTag = NXToyRequestTag.PlateButtonClick.getValue();

        if (item.meta != null) {
            ToyLog.d("meta " + item.meta.toString());
            results.result = new JSONObject(item.meta).toString();
        } else {
            results.result = "";
        }

        if (plateListener != null) {
            plateListener.onActionPerformedResult(results);
        }

        // The dialog closes after a meta item whether or not a listener received the result.
        dismiss();
    }

    /**
     * 포럼 이동
     *
     * @param item
     */
    public void handleForum(NXToyPlateInfo item) {
        // -1 stands for "no forum id" when meta has no forumId key.
        int forumId = -1;
        if (item.meta.containsKey("forumId")) {
            forumId = Integer.valueOf(item.meta.get("forumId").toString());
        }
        account.showForum(getActivity(), forumId);
    }

    /**
     * 데이터 백업
     *
     * @param item
     */
    public void handleDataBackup(final NXToyPlateInfo item) {
        // The backup screen's result is passed straight to the plate listener, and only then is
        // this dialog dismissed; restore and push settings below follow the same pattern.
        account.showDataBackup(getActivity(), item.title, new NPListener() {

            @Override
            public void onResult(NXToyResult result) {
                if (plateListener != null) {
                    plateListener.onActionPerformedResult(result);
                }
                dismiss();
            }
        });

    }

    /**
     * 데이터 복구
     *
     * @param item
     */
    private void handleDataRestore(final NXToyPlateInfo item) {

        account.showDataRestore(getActivity(), item.title, new NPListener() {

            @Override
            public void onResult(NXToyResult result) {
                if (plateListener != null) {
                    plateListener.onActionPerformedResult(result);
                }
                dismiss();
            }
        });
    }

    /**
     * 알림 설정
     *
     * @param item
     */
    private void handlePushSetting(NXToyPlateInfo item) {
        NXPPushMenuOption menuOption = new NXPPushMenuOption();
        String titleNM = "";
        String pushNM = "";
        String phnNM = "";
        String endNightNM = "";
        String emailNM = "";

        // Each label falls back to "" when meta lacks its key; the menu title comes from the item
        // itself.
        pushNM = !item.meta.isEmpty() && item.meta.containsKey("push_label") ? item.meta.get("push_label").toString() : "";
        phnNM = !item.meta.isEmpty() && item.meta.containsKey("phone_label") ? item.meta.get("phone_label").toString() : "";
        endNightNM = !item.meta.isEmpty() && item.meta.containsKey("night_push_label") ? item.meta.get("night_push_label").toString() : "";
        emailNM = !item.meta.isEmpty() && item.meta.containsKey("email_label") ? item.meta.get("email_label").toString() : "";
        titleNM = item.title;

        menuOption.setTitle(titleNM);
        menuOption.setPushLabelName(pushNM);
        menuOption.setSmsLabelName(phnNM);
        menuOption.setNightPushLabelName(endNightNM);
        menuOption.setEmailLabelName(emailNM);

        NXPPush.showPushSettingDialog(getActivity(), menuOption, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {

                if (plateListener != null) {
                    plateListener.onActionPerformedResult(result);
                }
                dismiss();
            }
        });
    }

    /**
     * 뒤로가기 및 DeviceBackButton 클릭 시, Listener 전달처리 추가
     */
    @Override
    public void onBackPressed() {

        // Sends a SUCCESS result tagged PlateClosed before the parent handles the back press, so
        // the listener hears of the close before the dialog goes away.
        if (plateListener != null) {

            NXToyResult result = new NXToyResult(NXToyErrorCode.SUCCESS.getCode(), "", "");
            result.requestTag = NXToyRequestTag.PlateClosed.getValue();
            plateListener.onActionPerformedResult(result);
        }

        super.onBackPressed();
    }
}
