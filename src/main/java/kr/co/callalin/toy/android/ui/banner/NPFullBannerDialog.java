/*
 * The app builds it with newInstance, fills it through setBannerInfoList, then shows it.
 * createView sets the layout on the dialog that already exists, adds one clickable image per
 * banner in list order, and wires the close and "don't show today" buttons. Each image downloads
 * on its own thread and is posted back to its view, so banners can appear in any order as their
 * downloads finish. All clicks go through NXClickListener.
 */
package kr.co.callalin.toy.android.ui.banner;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callalin.core.log.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.npaccount.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.auth.result.model.NXToyBanner;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.toy.android.ui.NPDialogBase;

/**
 * The starting banners, one image under another. A click on an image goes to
 * NXBannerManager.clickBanner; close, the back key and "don't show today", which hides every banner
 * shown here until tomorrow, go to dismissBannerDialog.
 */
public class NPFullBannerDialog extends NPDialogBase {

    /**
     * Starts empty, so a dialog shown without a list has no images. setBannerInfoList swaps in the
     * caller's list itself rather than copying it.
     */
    private List<NXToyBanner> bannerInfoList = new ArrayList<>();

    public static NPFullBannerDialog newInstance(Activity activity) {
        NPFullBannerDialog dialog = new NPFullBannerDialog();
        Bundle args = new Bundle();
        // NPDialogBase.onCreateDialog reads this back as the dialog's theme.
        args.putInt("android:theme", getToyDefaultTheme(activity));
        dialog.setArguments(args);
        return dialog;
    }

    public void setBannerInfoList(List<NXToyBanner> bannerInfoList) {
        this.bannerInfoList = bannerInfoList;
    }

    @Override
    public View createView() {
        // The dialog already exists here because the base makes it before the view, so the content
        // is set on the dialog directly.
        final Dialog dialog = getDialog();
        dialog.setContentView(R.layout.nxp_full_banner);
        // Fetched once and shared by all the click listeners below.
        final NXBannerManager bannerManager = NXBannerManager.getInstance(applicationContext);

        LinearLayout bannerList = (LinearLayout) dialog.findViewById(R.id.bannerList);
        for (final NXToyBanner banner : bannerInfoList) {
            // Built in code, one per banner. adjustViewBounds with a match-parent width and
            // wrap-content height keeps each image's aspect ratio as it fits the list's width.
            ImageView imageView = new ImageView(getActivity());
            imageView.setAdjustViewBounds(true);
            imageView.setOnClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    // Reports a click on the image, passing the dialog and the
                    // REQ_BANNER_CLICK_IMG code along with the banner.
                    bannerManager.clickBanner(getActivity(), NPFullBannerDialog.this, banner, NXBannerManager.REQ_BANNER_CLICK_IMG);
                }
            });
            bannerList.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The view is added before its image loads, so rows keep list order even when
            // downloads finish out of order.
            loadImage(imageView, banner.imgURL);
        }

        dialog.findViewById(R.id.btnClose).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                bannerManager.dismissBannerDialog(dialog);
            }
        });
        dialog.findViewById(R.id.btnDontShowToday).setOnClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                // The date is taken once, so every banner shown gets the same day even if the tap
                // happens near midnight.
                String today = NXDateUtil.getCurrentTimeFormat("yyyyMMdd");
                for (NXToyBanner banner : bannerInfoList) {
                    bannerManager.setNotShowDateForBanner(banner.sn, today);
                }
                bannerManager.dismissBannerDialog(dialog);
            }
        });
        // Returns getView(), which is null at this point, because the content was already set on
        // the dialog.
        return getView();
    }

    @Override
    public void onBackPressed() {
        // Replaces the base's plain dismiss, so the back key closes through the manager just like
        // the close button.
        NXBannerManager.getInstance(applicationContext).dismissBannerDialog(getDialog());
    }

    /**
     * Loads the image at imageUrl off the main thread and shows it; a failed load leaves the view
     * empty.
     */
    static void loadImage(final ImageView imageView, final String imageUrl) {
        // A new plain thread per image, because networking has to stay off the main thread, where
        // Android throws on URL.openStream.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(imageUrl).openStream();
                    final Bitmap bitmap;
                    try {
                        // decodeStream returns null for data that is not an image; that null is
                        // then set, which leaves the view empty.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // Closed in finally, so the stream is released even if decoding fails with
                        // an exception.
                        in.close();
                    }
                    // Views may only be changed on the main thread, so the bitmap is posted to the
                    // view's queue.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // Only IOException is caught: a malformed URL or a failed read ends here with
                    // a log line, and the view stays empty.
                    ToyLog.d("banner image load failed. url:" + imageUrl + " exception:" + e);
                }
            }
        }).start();
    }
}
