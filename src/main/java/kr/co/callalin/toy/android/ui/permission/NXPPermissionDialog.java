/*
 * Builds a full-screen dialog that lists the runtime permissions about to be requested and waits
 * for confirmation. newInstance stores the request info as JSON in the arguments. Every call to
 * createView parses it again and fills a confirm view with a title, a caution footer, one line per
 * permission and an optional image. A configuration change rebuilds the whole view. Confirming
 * forwards the click to an optional listener and then dismisses.
 */
package kr.co.callalin.toy.android.ui.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.log.ToyLog;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.Iterator;

import kr.co.callalin.mdev.android.permission.NXPPermission;
import kr.co.callalin.mdev.android.permission.NXPRequestPermissionInfo;
import kr.co.callalin.mdev.android.util.NXGraphicUtil;
import kr.co.callalin.mdev.android.util.NXResourcesUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.permission.view.NXPPermissionConfirmFullScreenView;

public class NXPPermissionDialog extends NPDialogBase implements NXPPermissionConfirmFullScreenView.NXPPermissionConfirmListener {
    /**
     * Rebuilt from the arguments JSON in every createView call, so it matches the arguments after
     * a rebuild.
     */
    private NXPRequestPermissionInfo permissionInfo;
    private static final String KEY_PERMISSION_INFO = "permissionsInfo";
    private static final String PATH_IMAGE_RES_FOLDER = "toy/custom/res/drawable/";
    /**
     * Fallback image file path, used when the app has no drawable resource with that name.
     */
    private static final String PATH_PERMISSION_APP_IMAGE_FILE = PATH_IMAGE_RES_FOLDER + "permission_confirm_dialog.png";
    public static final String TAG = NXPPermissionDialog.class.getSimpleName();

    private View.OnClickListener confirmClickListener;
    
    /**
     * Storing the info as a JSON string in the arguments lets createView rebuild it without
     * keeping the original object.
     */
    public static NXPPermissionDialog newInstance(Activity activity, NXPRequestPermissionInfo permissionInfo){
        ToyLog.d("NXPPermissionInfo: " + permissionInfo);
        String permissionInfoJson = NXJsonUtil.toJsonString(permissionInfo);
        
        NXPPermissionDialog instance = new NXPPermissionDialog();
        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_PERMISSION_INFO, permissionInfoJson);
        instance.setArguments(args);
        return instance;
    }
    
    @Override
    public View createView() {
        //inflate layout
        NXPPermissionConfirmFullScreenView confirmView = (NXPPermissionConfirmFullScreenView)View.inflate(applicationContext, R.layout.nxp_permission_confirm_full_screen_view, null);
        
        //set permission info
        String permissionInfoJson = getArguments().getString(KEY_PERMISSION_INFO);
        permissionInfo = NXJsonUtil.fromObject(permissionInfoJson, NXPRequestPermissionInfo.class);
        
        //set locale info
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);
        confirmView.setConfirmButtonText(localeManager.getString(R.string.confirm));
        confirmView.setOnConfirmButtonClickListener(this);
        
        //set dialog title
        String title = permissionInfo.getTitle();
        // A missing title falls back to the localized default title.
        if(NXStringUtil.isNull(title)) {
            title = localeManager.getString(R.string.npres_runtime_permission_title);
        }
        
        String serviceTitle = NXToyCommonPreferenceController.getInstance().getServiceTitle();
        if(NXStringUtil.isNotNull(serviceTitle)) {
        	// For example, service title "Game" and title "Permissions" become "[Game]
        	// Permissions".
        	title = String.format("[%s] %s", serviceTitle, title);
        }
        confirmView.setTitle(title);
        
        //set caution text
        String cautionText = permissionInfo.getCautionText();
        if(NXStringUtil.isNull(cautionText)) {
            // A missing caution text becomes empty, so the footer shows nothing instead of "null".
            cautionText = "";
        }
        confirmView.setFooterText(cautionText);
        
        //set permission contents
        StringBuilder permissionContents = new StringBuilder();
        
        // Lines appear in the order the map's values() yields them.
        Iterator<NXPPermission> iterator = permissionInfo.getRequestPermissionsHashMap().values().iterator();
        while (iterator.hasNext()) {
            NXPPermission requestPermission = iterator.next();
            String contents = requestPermission.getGroupName() + " : " + requestPermission.getDescription();
            // With the prefix flag on, each "group : description" is wrapped in a localized
            // format. Option 1 picks the necessary text, and any other value picks the optional
            // text.
            if(permissionInfo.getVisiblePrefix()) {
                contents = String.format(localeManager.getString(requestPermission.getOption() == 1 ? 
                        R.string.npres_permission_confirm_permission_necessary_contents : R.string.npres_permission_confirm_permission_optional_contents), contents);
            }
            
            permissionContents.append(contents);
            // Newlines go only between entries, so there is no trailing newline, and an empty map
            // produces an empty string.
            if(iterator.hasNext()) {
                permissionContents.append("\n");
            }
        }
        confirmView.setPermissionContentsText(permissionContents.toString());
        
        //set image info
        Drawable imageDrawable = null;
        // getIdentifier returns 0 when the app has no drawable with this name, so only a positive
        // id is loaded.
        int resId = getResources().getIdentifier("permission_confirm_dialog", "drawable", getActivity().getPackageName());
        if(resId > 0) {
            try {
                imageDrawable = NXResourcesUtil.getDrawableByResId(getActivity(), resId);
            } catch (Resources.NotFoundException e) {
                // Failing to load the resource is only logged, and the file fallback below is
                // tried next.
                ToyLog.d("No matching id exists from screen orientation.");
            }
        }

        if(imageDrawable == null) {
            imageDrawable = NXGraphicUtil.getImageByFile(getActivity(), PATH_PERMISSION_APP_IMAGE_FILE);
        }

        final boolean isVisibleImage = permissionInfo.getVisibleImage();
        // Three outcomes: the found image is shown, the view's default image is shown when none
        // was found, or the image area is hidden when the image is turned off.
        if(isVisibleImage == true && imageDrawable != null) {
            confirmView.setAppImageResource(imageDrawable);
        } else if(isVisibleImage == true && imageDrawable == null) {
            confirmView.setDefaultImageResource();
        } else {
            confirmView.setVisibilityImageResource(View.GONE);
        }

        return confirmView;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Dialog dialog = getDialog();
        if(dialog != null){
            // Replaces the content with a freshly built view so the layout and any per-orientation
            // drawable match the new configuration.
            dialog.setContentView(createView());
        }
    }
    
    public void setOnConfirmClickListener(View.OnClickListener confirmClickListener){
        this.confirmClickListener = confirmClickListener;
    }

    @Override
    public void onConfirm(View v) {
        // The listener is optional, and the dialog is dismissed whether or not one is set.
        if(this.confirmClickListener != null){
            confirmClickListener.onClick(v);
        }
        dismiss();
    }
}
