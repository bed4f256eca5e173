/*
 * Maps integer login-type codes, converted once per call to NXToyLoginType, to drawable resource
 * ids, localized button labels and numeric display priorities, and sorts a list of login-type
 * codes in place by those priorities. Every method is static and keeps no state. Each lookup is
 * its own switch, so a type missing from one switch can still appear in another.
 * sortDisplayPriority is the only method that calls the others, picking one of two priority tables
 * before sorting.
 */
package kr.co.callalin.toy.android.ui.auth.util;

import com.callalin.core.log.ToyLog;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.npaccount.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NPLoginUIUtil {

    /**
     * Returns the account icon drawable for a login type, with NXCom and NXNet sharing one icon
     * and Naver and NaverChannel sharing another; types without a case here, such as Kakao,
     * MapleId and PlayPark, return -1, so callers must check for -1 before using the value as a
     * resource id.
     */
    public static int loginIconType(int loginType)
    {
        NXToyLoginType loginTypeEnum = NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType);
        switch (loginTypeEnum)
        {
            case LoginTypeNXCom:
            case LoginTypeNXNet:
                return R.drawable.btn_account_nexon;
            case LoginTypeGoogle:
                return R.drawable.btn_account_google;
            case LoginTypeFaceBook:
                return R.drawable.btn_account_facebook;
            case LoginTypeTwitter:
                return R.drawable.btn_account_twitter;
            case LoginTypeNaver:
            case LoginTypeNaverChannel:
                return R.drawable.btn_account_naver;
            case LoginTypeGuest:
                return R.drawable.btn_account_guest;
            case LoginTypeDaumChannel:
                return R.drawable.btn_account_daum;
            case LoginTypeEmail:
                return R.drawable.btn_account_email;
            case LoginTypeGameCenter:
                return R.drawable.btn_account_playgame_white;
            case LoginTypeVKontakte:
                return R.drawable.btn_account_vkontakte;
        }

        // Reached for every enum value that has no case above.
        return -1;
    }

	/**
	 * Returns the localized label through the locale manager singleton, or an empty string for
	 * unmatched types; it matches getLoginButtonDisplayText except that GameCenter uses
	 * nplogin_type_gamecenter_btn here rather than the btn2 string.
	 */
	public static String getNameFromLoginType(int loginType){
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();
		NXToyLoginType loginTypeEnum = NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType);
		switch (loginTypeEnum) {
			case LoginTypeFaceBook:
				return localeManager.getString(R.string.nplogin_type_facebook_btn);
			case LoginTypeGoogle:
				return localeManager.getString(R.string.nplogin_type_gplus_btn);
			case LoginTypeTwitter:
				return localeManager.getString(R.string.nplogin_type_twitter_btn);
			case LoginTypeNXCom:
			case LoginTypeNXNet:
				return localeManager.getString(R.string.nplogin_type_nexon_btn);
			case LoginTypeNaver:
			case LoginTypeNaverChannel:
				return localeManager.getString(R.string.nplogin_type_naver_btn);
			case LoginTypeDaumChannel:
				return localeManager.getString(R.string.nplogin_type_daum_btn);
			case LoginTypeEmail:
				return localeManager.getString(R.string.nplogin_type_email_btn);
			case LoginTypeGuest:
				return localeManager.getString(R.string.nplogin_type_guest_btn);
			case LoginTypeGameCenter:
				return localeManager.getString(R.string.nplogin_type_gamecenter_btn);
			case LoginTypeVKontakte:
				return localeManager.getString(R.string.nplogin_type_vkontakte_btn);
			case LoginTypeKakao:
				return localeManager.getString(R.string.nplogin_type_kakao_btn);
			case LoginTypeMapleId:
				return localeManager.getString(R.string.nplogin_type_mapleid_btn);
			case LoginTypePlayPark:
				return localeManager.getString(R.string.nplogin_type_playpark_btn);
		}
		return "";
	}

	/**
	 * Only Facebook, Google and Naver have a selector here; NaverChannel and every other type
	 * return -1.
	 */
	public static int getTPALoginSelectorResourceId(int loginType)
	{
		NXToyLoginType loginTypeEnum = NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType);
		switch (loginTypeEnum)
		{
			case LoginTypeFaceBook:
				return R.drawable.btn_facebook_login_tpa_selector;
			case LoginTypeGoogle:
				return R.drawable.btn_google_login_tpa_selector;
			case LoginTypeNaver:
				return R.drawable.btn_naver_login_tpa_selector;
			default:
				break;
		}

		return -1;
	}

    /**
     * Sign-in button selector lookup; Kakao, MapleId, PlayPark and other types without a case
     * return -1.
     */
    public static int getLoginSelectorResourceId(int loginType)
    {
        NXToyLoginType loginTypeEnum = NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType);
        switch (loginTypeEnum)
        {
            case LoginTypeFaceBook:
                return R.drawable.btn_facebook_signin_selector;
            case LoginTypeGoogle:
                return R.drawable.btn_google_signin_selector;
            case LoginTypeTwitter:
                return R.drawable.btn_twitter_signin_selector;
            case LoginTypeNXCom:
            case LoginTypeNXNet:
                return R.drawable.btn_nexon_signin_selector;
            case LoginTypeNaver:
            case LoginTypeNaverChannel:
                return R.drawable.btn_naver_signin_selector;
            case LoginTypeDaumChannel:
                return R.drawable.btn_daum_signin_selector;
            case LoginTypeEmail:
                return R.drawable.btn_email_signin_selector;
            case LoginTypeGuest:
                return R.drawable.btn_guest_signin_selector;
            case LoginTypeGameCenter:
                return R.drawable.btn_gamecenter_signin_selector;
            case LoginTypeVKontakte:
                return R.drawable.btn_vkontakte_signin_selector;
        }

        return -1;
    }
    
	/**
	 * Same mapping as getNameFromLoginType except for GameCenter, which reads
	 * nplogin_type_gamecenter_btn2.
	 */
	public static String getLoginButtonDisplayText(int loginType){
		NXToyLoginType loginTypeEnum = NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType);
		NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance();

		switch (loginTypeEnum) {
		case LoginTypeFaceBook:
			return localeManager.getString(R.string.nplogin_type_facebook_btn);
		case LoginTypeGoogle:
			return localeManager.getString(R.string.nplogin_type_gplus_btn);
		case LoginTypeTwitter:
			return localeManager.getString(R.string.nplogin_type_twitter_btn);
		case LoginTypeNXCom:
		case LoginTypeNXNet:
			return localeManager.getString(R.string.nplogin_type_nexon_btn);
		case LoginTypeNaver:
		case LoginTypeNaverChannel:
			return localeManager.getString(R.string.nplogin_type_naver_btn);
		case LoginTypeDaumChannel:
			return localeManager.getString(R.string.nplogin_type_daum_btn);
		case LoginTypeEmail:
			return localeManager.getString(R.string.nplogin_type_email_btn);
		case LoginTypeGuest:
			return localeManager.getString(R.string.nplogin_type_guest_btn);
		case LoginTypeGameCenter:
			return localeManager.getString(R.string.nplogin_type_gamecenter_btn2);
		case LoginTypeVKontakte:
			return localeManager.getString(R.string.nplogin_type_vkontakte_btn);
		case LoginTypeKakao:
			return localeManager.getString(R.string.nplogin_type_kakao_btn);
		case LoginTypeMapleId:
			return localeManager.getString(R.string.nplogin_type_mapleid_btn);
		case LoginTypePlayPark:
			return localeManager.getString(R.string.nplogin_type_playpark_btn);
		}
		return "";
	}
	
	/**
	 * Lower numbers sort first: Google 0, Facebook 1, Twitter 2, NXCom 3, NaverChannel 4, Email 5,
	 * DaumChannel 6, NXNet 9, Naver 10, VKontakte 11. Unlisted types get 100, which places them
	 * after these but before GameCenter 9998 and Guest 9999. Example: codes for [Guest, Kakao,
	 * Google] give priorities 9999, 100, 0 and sort to [Google, Kakao, Guest].
	 */
	public static int getDisplayPriority(int loginTypeValue){
		NXToyLoginType loginType =  NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginTypeValue);
		
		switch (loginType) {
		case LoginTypeFaceBook:
			return 1;
		case LoginTypeGoogle:
			return 0;
		case LoginTypeTwitter:
			return 2;
		case LoginTypeNXCom:
			return 3;
		case LoginTypeNaverChannel:
			return 4;
		case LoginTypeEmail:
			return 5;
		case LoginTypeDaumChannel:
			return 6;
		case LoginTypeGuest:
			return 9999;
		case LoginTypeGameCenter:
			return 9998;
		case LoginTypeVKontakte:
			return 11;
		case LoginTypeNXNet:
			return 9;
		case LoginTypeNaver:
			return 10;
		}
		
		return 100;
	}

	/**
	 * Same table as getDisplayPriority except that NXCom moves to 0 and comes first, and Google
	 * and Twitter shift to 2 and 3 so that Facebook (1) is next.
	 */
	public static int getDisplayPriorityForNXcom(int loginTypeValue){
		NXToyLoginType loginType =  NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginTypeValue);

		switch (loginType) {
			case LoginTypeFaceBook:
				return 1;
			case LoginTypeGoogle:
				return 2;
			case LoginTypeTwitter:
				return 3;
			case LoginTypeNXCom:
				return 0;
			case LoginTypeNaverChannel:
				return 4;
			case LoginTypeEmail:
				return 5;
			case LoginTypeDaumChannel:
				return 6;
			case LoginTypeGuest:
				return 9999;
			case LoginTypeGameCenter:
				return 9998;
			case LoginTypeVKontakte:
				return 11;
			case LoginTypeNXNet:
				return 9;
			case LoginTypeNaver:
				return 10;
		}

		return 100;
	}

	/**
	 * Sorts membershipList in place, so the list must be modifiable. A null list is only logged,
	 * and a list with fewer than two entries is left as is.
	 */
	public static void sortDisplayPriority(int loginType, List<Integer> membershipList) {
		ToyLog.d("setMembershipList :" + membershipList);
		if(membershipList == null){
			ToyLog.d("membershipList is null");
			return;
		}

		if(membershipList.size() >= 2){
			// Computed once before sorting, so every comparison in one sort uses the same table;
			// contains compares the boxed codes with equals.
			final boolean hasNXcomLoginType = membershipList.contains(NXToyLoginType.LoginTypeNXCom.getValue());
			Collections.sort(membershipList, new Comparator<Integer> (){
				@Override
				public int compare(Integer lhs, Integer rhs) {
					// The NXcom table is used when the list holds the NXCom code or when the
					// caller's own loginType is NXCom. Priorities range from 0 to 9999, so the
					// subtraction cannot overflow, and Collections.sort is stable, so types with
					// equal priority, such as two unlisted types at 100, keep their input order.
					if(hasNXcomLoginType || loginType == NXToyLoginType.LoginTypeNXCom.getValue()) {
						return NPLoginUIUtil.getDisplayPriorityForNXcom(lhs) - NPLoginUIUtil.getDisplayPriorityForNXcom(rhs);
					}
					return NPLoginUIUtil.getDisplayPriority(lhs) - NPLoginUIUtil.getDisplayPriority(rhs);
				}
			});

		}
	}
}
