/*
 * Two setters fill the user info layout: one maps a login type number through NPLoginUIUtil to the
 * icon resource shown, and the other sets the account line's text.
 */
package kr.co.callalin.toy.android.ui.baseplate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.common.view.NXPTitleBarView;

/**
 * The signed-in account: the login type's icon and a line naming the account (layout
 * nxp_user_info_view).
 */
public class NXPUserInfoView extends NXPTitleBarView {

    public NXPUserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoginTypeIcon(int loginType) {
        ((ImageView) findViewById(R.id.loginTypeIcon)).setImageResource(NPLoginUIUtil.loginIconType(loginType));
    }

    /**
     * Takes a CharSequence, so styled text keeps its spans when shown.
     */
    public void setUserNameText(CharSequence text) {
        ((TextView) findViewById(R.id.userName)).setText(text);
    }
}
