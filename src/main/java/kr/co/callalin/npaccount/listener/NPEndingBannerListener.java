/*
 * Callbacks for an ending banner's click, for exit, and for dismissal.
 */
package kr.co.callalin.npaccount.listener;

import android.app.Activity;

public interface NPEndingBannerListener {
    void onBannerClick(Activity activity, String landInfo);

    void onExit(Activity activity);

    void onDismissBanner();
}
