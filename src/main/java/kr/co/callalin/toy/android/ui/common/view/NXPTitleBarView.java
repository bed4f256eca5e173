package kr.co.callalin.toy.android.ui.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

/**
 * A screen under the title bar of layout nxp_title_bar: a title and a close button.
 */
public class NXPTitleBarView extends LinearLayout {

    /**
     * Children are looked up by id on each call, so the setters work only once title and btnClose
     * are inflated into this view.
     */
    public NXPTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setOnCloseButtonClickListener(View.OnClickListener listener) {
        findViewById(R.id.btnClose).setOnClickListener(listener);
    }
}
