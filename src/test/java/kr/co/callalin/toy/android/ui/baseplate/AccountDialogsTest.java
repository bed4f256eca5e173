/*
 * Opens the account dialogs through NPAccount, NXPPush and NXPPermissionDialog inside a DialogHost
 * activity. Each test finds the dialog by its fragment tag and reads its views. Most tests first
 * call signIn, which writes a session or clears it and then re-initializes NXToySessionManager, so
 * it has to run before the dialog is opened. idle() drains the main looper so that shown fragments
 * are committed before they are looked up.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import static kr.co.callalin.toy.android.ui.board.MainLooper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.permission.NXPPermission;
import kr.co.callalin.mdev.android.permission.NXPRequestPermissionInfo;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.toy.android.ui.board.DialogHost;
import kr.co.callalin.toy.android.ui.board.NPWebDialogFullScreen;
import kr.co.callalin.toy.android.ui.permission.NXPPermissionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signin.ToySignIn;

/**
 * The account screens an app opens: terms list, user info, permission confirm and push settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDialogsTest {
    /**
     * This Application context backs both the shared preferences that signIn clears and the
     * session manager's initialize call.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The push-menu callbacks are collected here in order, and each assertion consumes the oldest
     * one with remove(0).
     */
    private final List<NXToyResult> results = new ArrayList<>();
    private DialogHost activity;

    @Before
    public void setUp() {
        // The English locale is set before the activity is built so that dialog titles and labels
        // resolve to the English strings the tests compare.
        NXToyCommonPreferenceController.getInstance().setLocale("en_US");
        activity = Robolectric.buildActivity(DialogHost.class).setup().get();
    }

    @Test
    public void termsTapOpensThatTermsPage() {
        NXToyTerm privacy = new NXToyTerm();
        privacy.termID = 8;
        privacy.title = "Privacy";
        // The first term is a blank NXToyTerm, which places "Privacy" at adapter position 1.
        signIn(NXToyLoginType.LoginTypeGoogle, new NXToyTerm(), privacy);
        NPAccount.getInstance(activity).showTermsList(activity, "Terms");
        idle();
        DialogFragment terms = shown(NPTermsListDialog.TAG);
        assertEquals("Terms", ((TextView) terms.getDialog().findViewById(R.id.title)).getText().toString());
        ListView list = (ListView) terms.getDialog().findViewById(R.id.list);
        // The row is taken straight from the adapter instead of from laid-out children. Each row
        // is itself a TextView.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Privacy", ((TextView) row).getText().toString());
        row.performClick();
        idle();
        WebView page = (WebView) ((ViewGroup) shown(NPWebDialogFullScreen.TAG).getDialog().findViewById(R.id.webViewContainer)).getChildAt(0);
        // Clicking the row opens a full-screen web dialog whose first container child is the
        // WebView. Its last loaded URL ends with the tapped term's id, 8.
        assertEquals("https://page.example.com/terms/8", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void userInfoShowsTheLoginTypesIconAndTheEmailInBold() {
        signIn(NXToyLoginType.LoginTypeGoogle);
        NPAccount.getInstance(activity).showMyAccount(activity, null);
        idle();
        DialogFragment info = shown(NPUserInfoDialog.TAG);
        assertEquals("Setting", ((TextView) info.getDialog().findViewById(R.id.title)).getText().toString());
        ImageView icon = (ImageView) info.getDialog().findViewById(R.id.loginTypeIcon);
        // The icon's drawable is checked against the Google account resource, which follows from
        // the Google sign-in.
        assertEquals(R.drawable.btn_account_google, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Spanned text = (Spanned) ((TextView) info.getDialog().findViewById(R.id.userName)).getText();
        assertEquals("Signed in with Google as player@example.com.", text.toString());
        // The only StyleSpan covers exactly the email, so the rest of the sentence stays in the
        // regular style.
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("player@example.com", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
    }

    @Test
    public void userInfoOfAGuestShowsItsTextWithNothingBold() {
        signIn(NXToyLoginType.LoginTypeGuest);
        NPAccount.getInstance(activity).showMyAccount(activity, null);
        idle();
        Spanned text = (Spanned) ((TextView) shown(NPUserInfoDialog.TAG).getDialog().findViewById(R.id.userName)).getText();
        assertEquals("Signed in as a guest.", text.toString());
        // The guest text carries no StyleSpan at all.
        assertEquals(0, text.getSpans(0, text.length(), StyleSpan.class).length);
    }

    @Test
    public void permissionDialogListsThePermissionsUnderItsTitleWithTheAppsImage() {
        NXToyCommonPreferenceController.getInstance().setServiceTitle("Game");
        // The request title here is empty. With the service title "Game" set, the dialog title
        // becomes "[Game] Permission request".
        NXPRequestPermissionInfo info = new NXPRequestPermissionInfo("", "Needed to play.", true, true);
        // The third NXPPermission argument marks the label: 1 is shown as [Required] and 2 as
        // [Optional]. Entries are joined with a newline as "Name : description".
        info.getRequestPermissionsHashMap().put("storage", new NXPPermission("Storage", "saves", 1));
        info.getRequestPermissionsHashMap().put("phone", new NXPPermission("Phone", "calls", 2));
        NXPPermissionDialog dialog = showPermission(activity, info);
        assertEquals("[Game] Permission request", text(dialog, R.id.title));
        assertEquals("[Required] Storage : saves\n[Optional] Phone : calls", text(dialog, R.id.permissionContents));
        assertEquals("Needed to play.", text(dialog, R.id.footer));
        // The app's drawable exists only in landscape: in portrait the asset image shows.
        assertEquals(24, imageWidth(dialog));
        List<View> confirmed = new ArrayList<>();
        // The confirm listener receives the clicked View. One click gives exactly one call and
        // also dismisses the dialog.
        dialog.setOnConfirmClickListener(confirmed::add);
        dialog.getDialog().findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals(1, confirmed.size());
        assertFalse(dialog.isAdded());

        NXToyCommonPreferenceController.getInstance().setServiceTitle("");
        // With no service title, the request's own title "Photos" is shown. With both flags false,
        // the app image is GONE.
        dialog = showPermission(activity, new NXPRequestPermissionInfo("Photos", "", false, false));
        assertEquals("Photos", text(dialog, R.id.title));
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.appImage).getVisibility());

        // "+land" adds the landscape qualifier to the current configuration. A new activity is
        // built after it so that the landscape drawable, 32 px wide, is picked instead of the 24
        // px portrait asset.
        RuntimeEnvironment.setQualifiers("+land");
        Activity landscape = Robolectric.buildActivity(DialogHost.class).setup().get();
        assertEquals(32, imageWidth(showPermission(landscape, info)));
    }

    @Test
    public void pushMenuNeedsASignInAndPicksTheDialogByPolicyVersion() {
        // signIn(null) leaves no session, so the error result arrives without any idle(). The call
        // fails with TOYSERVER_AUTH_NOT_VALID.
        signIn(null);
        NXPPush.showPushSettingDialog(activity, null, results::add);
        assertEquals(NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), results.remove(0).errorCode);

        signIn(NXToyLoginType.LoginTypeGoogle);
        // Push agreement is stored as bit flags. With SMS alone, the push switch starts off and
        // the SMS switch starts on. Tapping push turns the stored value into PUSH | SMS.
        NXToyCommonPreferenceController.getInstance().setPushAgree(NPPushSettingDialog.SMS);
        NXPPush.showPushSettingDialog(activity, null, results::add);
        idle();
        DialogFragment settings = shown("NPPushSettingDialog");
        assertEquals("Notification settings", ((TextView) settings.getDialog().findViewById(R.id.title)).getText().toString());
        Switch push = (Switch) settings.getDialog().findViewById(R.id.pushSwitch);
        assertFalse(push.isChecked());
        assertTrue(((Switch) settings.getDialog().findViewById(R.id.smsSwitch)).isChecked());
        push.performClick();
        assertEquals(NPPushSettingDialog.PUSH | NPPushSettingDialog.SMS, NXToyCommonPreferenceController.getInstance().getPushAgree());
        settings.getDialog().findViewById(R.id.btnClose).performClick();
        idle();
        // Closing the settings reports SUCCESS through the callback.
        assertEquals(NXToyErrorCode.SUCCESS.getCode(), results.remove(0).errorCode);

        // With policy API version 2, an NPAdInformationDialog opens instead of
        // NPPushSettingDialog. Its switches take their labels from NXPPushMenuOption. Turning SMS
        // off leaves only PUSH of the earlier PUSH | SMS.
        NXToyCommonPreferenceController.getInstance().setPolicyApiVer(2);
        NXPPush.showPushSettingDialog(activity, new NXPPushMenuOption("Ads", "Push", "Text"), results::add);
        idle();
        assertNull(shown("NPPushSettingDialog"));
        DialogFragment ads = shown("NPAdInformationDialog");
        assertEquals("Push", ((TextView) ads.getDialog().findViewById(R.id.pushSwitch)).getText().toString());
        ((Switch) ads.getDialog().findViewById(R.id.smsSwitch)).performClick();
        assertEquals(NPPushSettingDialog.PUSH, NXToyCommonPreferenceController.getInstance().getPushAgree());
    }

    private void signIn(NXToyLoginType loginType, NXToyTerm... terms) {
        if (loginType == null) {
            // commit() writes synchronously, so the initialize call below already sees the cleared
            // "NPASession" preferences.
            app.getSharedPreferences("NPASession", 0).edit().clear().commit();
        } else {
            ToySignIn.signIn(app, loginType, "player@example.com", terms);
        }
        // The session manager is re-initialized after every change so that it reads the session
        // just written or cleared.
        NXToySessionManager.getInstance().initialize(app);
    }

    private static NXPPermissionDialog showPermission(Activity activity, NXPRequestPermissionInfo info) {
        NXPPermissionDialog dialog = NXPPermissionDialog.newInstance(activity, info);
        dialog.showDialog(activity, NXPPermissionDialog.TAG);
        // idle() lets the show transaction finish so that getDialog() and its views exist when the
        // caller reads them.
        idle();
        return dialog;
    }

    private static String text(NXPPermissionDialog dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static int imageWidth(NXPPermissionDialog dialog) {
        ImageView image = (ImageView) dialog.getDialog().findViewById(R.id.appImage);
        // The drawable is cast to BitmapDrawable and its pixel width is read. The width tells
        // which image was loaded: 24 for the portrait asset, 32 for the landscape drawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /**
     * This returns null when no fragment has the tag, which is what lets a test assert that a
     * dialog was not opened.
     */
    private DialogFragment shown(String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }
}
