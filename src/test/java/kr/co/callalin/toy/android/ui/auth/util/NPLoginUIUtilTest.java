/*
 * Checks NPLoginUIUtil's static lookups, which take the int value of an NXToyLoginType. One test
 * covers the display-order sort of a list of login types. The other covers the icon, name, button
 * text and selector resource ids for each type. Robolectric runs the tests so that R ids and
 * localized strings resolve.
 */
package kr.co.callalin.toy.android.ui.auth.util;

import static org.junit.Assert.assertEquals;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login UI's lookups by login type, after app start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class NPLoginUIUtilTest {
    /**
     * The util methods take ints, so each login type's getValue() is cached once here.
     */
    private static final int GUEST = NXToyLoginType.LoginTypeGuest.getValue();
    private static final int NXCOM = NXToyLoginType.LoginTypeNXCom.getValue();
    private static final int FACEBOOK = NXToyLoginType.LoginTypeFaceBook.getValue();
    private static final int GOOGLE = NXToyLoginType.LoginTypeGoogle.getValue();
    private static final int GAMECENTER = NXToyLoginType.LoginTypeGameCenter.getValue();
    private static final int KAKAO = NXToyLoginType.LoginTypeKakao.getValue();

    @Test
    public void sortDisplayPriorityPutsGoogleFirstUnlessNXComIsThere() {
        List<Integer> list = new ArrayList<>(Arrays.asList(GUEST, GAMECENTER, KAKAO, FACEBOOK, GOOGLE));
        // The first argument is the signed-in type. The list is reordered in place, which is why
        // the same list object is asserted afterwards.
        NPLoginUIUtil.sortDisplayPriority(GUEST, list);
        assertEquals(Arrays.asList(GOOGLE, FACEBOOK, KAKAO, GAMECENTER, GUEST), list);

        list = new ArrayList<>(Arrays.asList(GOOGLE, FACEBOOK, NXCOM));
        NPLoginUIUtil.sortDisplayPriority(GUEST, list);
        // NXCom is present in this list, so it moves to the front and Google moves to the end:
        // GOOGLE, FACEBOOK, NXCOM becomes NXCOM, FACEBOOK, GOOGLE.
        assertEquals(Arrays.asList(NXCOM, FACEBOOK, GOOGLE), list);
        // Signed in with NXCom, its table applies to a list without it too.
        list = new ArrayList<>(Arrays.asList(GOOGLE, FACEBOOK));
        NPLoginUIUtil.sortDisplayPriority(NXCOM, list);
        assertEquals(Arrays.asList(FACEBOOK, GOOGLE), list);
    }

    @Test
    public void iconsNamesAndSelectorsFollowTheLoginType() {
        // The locale is set first because the name and button text are compared as English
        // strings. The same type gives a different name ("Game Center") and button text ("Play
        // Games").
        NXToyCommonPreferenceController.getInstance().setLocale("en_US");
        assertEquals(R.drawable.btn_account_playgame_white, NPLoginUIUtil.loginIconType(GAMECENTER));
        // -1 means the type has no resource. Kakao has no icon, and GameCenter has no TPA selector
        // although it does have a plain selector.
        assertEquals(-1, NPLoginUIUtil.loginIconType(KAKAO));
        assertEquals("Game Center", NPLoginUIUtil.getNameFromLoginType(GAMECENTER));
        assertEquals("Play Games", NPLoginUIUtil.getLoginButtonDisplayText(GAMECENTER));
        assertEquals(R.drawable.btn_google_login_tpa_selector, NPLoginUIUtil.getTPALoginSelectorResourceId(GOOGLE));
        assertEquals(-1, NPLoginUIUtil.getTPALoginSelectorResourceId(GAMECENTER));
        assertEquals(R.drawable.btn_gamecenter_signin_selector, NPLoginUIUtil.getLoginSelectorResourceId(GAMECENTER));
    }
}
