/*
 * Dialog that shows a title, an icon for the account's login type and a localized sentence
 * describing the signed-in account, with the email set in bold. newInstance packs the title, login
 * type and email into the fragment arguments. createView reads them back, builds the sentence
 * through getUserNameText and applies the bold span. Both the close listener and onCloseBtnClick
 * dismiss the dialog.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.baseplate.view.NXPUserInfoView;

public class NPUserInfoDialog extends NPDialogBase{

	public static final String TAG = "NPUserInfoDialog";
	public static final String KEY_LOGIN_TYPE = "loginType";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_TITLE = "title";

	private int loginType;
	private String email;
	private String title;

	/**
	 * All values go into the fragment arguments together with the theme under the "android:theme"
	 * key; createView reads them back.
	 */
	public static NPUserInfoDialog newInstance(Activity activity, String title, int loginType, String email) {
		int theme = getToyDefaultTheme(activity);

		NPUserInfoDialog dialog = new NPUserInfoDialog();

		Bundle args = new Bundle();
		args.putInt("android:theme", theme);

		args.putString(KEY_TITLE, title);
		args.putInt(KEY_LOGIN_TYPE, loginType);
		args.putString(KEY_EMAIL, email);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public View createView() {
		final NXPUserInfoView userInfoView = (NXPUserInfoView) View.inflate(applicationContext, R.layout.nxp_user_info_view,null);

		// Missing arguments fall back to login type 0 and empty strings for the email and title.
		loginType = getArguments().getInt(KEY_LOGIN_TYPE, 0);
		email = getArguments().getString(KEY_EMAIL, "");
		title = getArguments().getString(KEY_TITLE, "");

		// When NXStringUtil.isNotNull rejects the title, the fixed English text "Setting" is shown
		// instead.
		if(NXStringUtil.isNotNull(title)) {
			userInfoView.setTitle(title);
		} else {
			userInfoView.setTitle("Setting");
		}
		userInfoView.setLoginTypeIcon(loginType);
		NXToyLoginType loginTypeEnum = NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType);
		// Trimmed before the email is searched for, so the span offsets below refer to the text
		// that is actually displayed.
		String userInfoText = getUserNameText(loginTypeEnum, email).trim();
		SpannableString span = new SpannableString(userInfoText);

		// The email is bold only where it appears; the guest message, for example, has none.
		int start = userInfoText.indexOf(email);
		int end =  email.length() + start;
		if (start >= 0) {
			span.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
		}

		userInfoView.setUserNameText(span);
		userInfoView.setOnCloseButtonClickListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				dismiss();
			}
		});
		
		return userInfoView;
	}

	/**
	 * Dismisses the dialog in the same way as the close listener set in createView.
	 */
	public void onCloseBtnClick(View view) {
		dismiss();
	}
	
	/**
	 * Fills a localized template with the email for each supported type, with Naver and
	 * NaverChannel sharing one template and NXCom and NXNet sharing another. Guest uses a template
	 * without the email. Types with no case, such as Kakao, MapleId and PlayPark, return an empty
	 * string, which leaves the dialog's user text empty.
	 */
	private String getUserNameText(NXToyLoginType loginType, String email){
    	String result = "";
    	NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);
    	switch (loginType) {
		case LoginTypeNaverChannel:
		case LoginTypeNaver:
			result = String.format(localeManager.getString(R.string.nplogin_login_text_msg_naver), email);
			break;
		case LoginTypeNXCom:
		case  LoginTypeNXNet:
			result = String.format(localeManager.getString(R.string.nplogin_login_text_msg_nxcom), email);
			break;
		case LoginTypeFaceBook:
			result = String.format(localeManager.getString(R.string.nplogin_login_text_msg_facebook), email);
			break;
		case LoginTypeTwitter:
			result = String.format(localeManager.getString(R.string.nplogin_login_text_msg_twitter), email);
			break;
		case LoginTypeGoogle:
			result = String.format(localeManager.getString(R.string.nplogin_login_text_msg_google), email);
			break;
		case LoginTypeDaumChannel:
			result = String.format(localeManager.getString(R.string.nplogin_login_text_msg_daum), email);
			break;
		case LoginTypeGuest:
			result =  localeManager.getString(R.string.nplogin_login_text_msg_guest);	
			break;
		case LoginTypeGameCenter:
			result =  String.format(localeManager.getString(R.string.nplogin_login_text_msg_gamecenter), email);	
			break;
		case LoginTypeEmail:
			result = String.format(localeManager.getString(R.string.nplogin_login_text_msg_email), email);
			break;
		case LoginTypeVKontakte:
			result = String.format(localeManager.getString(R.string.nplogin_login_text_msg_vkontakte), email);
			break;
		}
    	return result;
    }
	
}
