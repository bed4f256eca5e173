/*
 * Fills the plate menu's container with one button per plate item, in the items' order. A button's
 * click goes to the registered item listener along with that item. The listener is read at click
 * time, so it can be set before or after setBaseplateInfo. setScrollEnabled adds or removes a
 * touch listener on the scroll view to freeze or release scrolling.
 */
package kr.co.callalin.toy.android.ui.baseplate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.result.model.NXToyBasePlate;
import kr.co.callalin.npaccount.auth.result.model.NXToyPlateInfo;
import kr.co.callalin.toy.android.ui.common.view.NXPTitleBarView;

/**
 * The plate menu: one button per item, in a scroll view (layout nxp_baseplate_view).
 */
public class NXPBaseplateView extends NXPTitleBarView {

    public interface BaseplateItemClickListener {
        void onItemClick(NXToyPlateInfo item);
    }

    /**
     * May stay null, in which case item clicks do nothing.
     */
    private BaseplateItemClickListener itemClickListener;

    public NXPBaseplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBaseplateInfo(NXToyBasePlate plate) {
        ViewGroup container = (ViewGroup) findViewById(R.id.itemContainer);
        // A plate with no item list adds nothing and leaves the container as it was.
        if (plate.items == null) {
            return;
        }
        // Buttons are only appended and existing children are never removed, so calling this twice
        // shows each item twice.
        for (final NXToyPlateInfo item : plate.items) {
            Button button = new Button(getContext());
            button.setText(item.title);
            button.setOnClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(item);
                    }
                }
            });
            container.addView(button);
        }
    }

    /**
     * With scrolling off the scroll view takes every touch of its own, so it no longer scrolls;
     * the items still get their clicks.
     */
    public void setScrollEnabled(boolean enabled) {
        // Passing null removes the blocking listener and gives the scroll view its default touch
        // handling back.
        findViewById(R.id.scrollView).setOnTouchListener(enabled ? null : new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void setItemClickListener(BaseplateItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
