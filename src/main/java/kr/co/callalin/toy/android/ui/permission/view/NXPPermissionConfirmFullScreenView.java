/*
 * Setters fill views of its layout by id: texts for the title, footer, permission lines and
 * confirm button, and the app image as a given drawable, a built-in default, or hidden. The
 * confirm listener is wrapped in an NXClickListener and receives the clicked button.
 */
package kr.co.callalin.toy.android.ui.permission.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;

/**
 * The permission confirm screen: title, image, the permissions' lines, a caution footer and the
 * confirm button (layout nxp_permission_confirm_full_screen_view).
 */
public class NXPPermissionConfirmFullScreenView extends LinearLayout {

    public interface NXPPermissionConfirmListener {
        void onConfirm(View v);
    }

    public NXPPermissionConfirmFullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setFooterText(String text) {
        ((TextView) findViewById(R.id.footer)).setText(text);
    }

    public void setPermissionContentsText(String text) {
        ((TextView) findViewById(R.id.permissionContents)).setText(text);
    }

    public void setConfirmButtonText(String text) {
        ((Button) findViewById(R.id.btnConfirm)).setText(text);
    }

    /**
     * The listener is called without a null check, so one must be passed. It is captured at this
     * call, and calling again replaces the button's listener.
     */
    public void setOnConfirmButtonClickListener(final NXPPermissionConfirmListener listener) {
        findViewById(R.id.btnConfirm).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                listener.onConfirm(v);
            }
        });
    }

    public void setAppImageResource(Drawable drawable) {
        ((ImageView) findViewById(R.id.appImage)).setImageDrawable(drawable);
    }

    /**
     * Shows the bundled nxp_permission_confirm_default picture instead of an app drawable.
     */
    public void setDefaultImageResource() {
        ((ImageView) findViewById(R.id.appImage)).setImageResource(R.drawable.nxp_permission_confirm_default);
    }

    /**
     * Takes a View visibility constant such as View.GONE. It changes only whether the image shows,
     * not which image is set.
     */
    public void setVisibilityImageResource(int visibility) {
        findViewById(R.id.appImage).setVisibility(visibility);
    }
}
