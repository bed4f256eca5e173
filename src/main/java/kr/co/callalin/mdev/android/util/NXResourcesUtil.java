package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class NXResourcesUtil {

    /**
     * Throws Resources.NotFoundException when the drawable has no version for the current
     * configuration.
     */
    public static Drawable getDrawableByResId(Context context, int resId) {
        // The theme resolves theme attributes the drawable refers to.
        return context.getResources().getDrawable(resId, context.getTheme());
    }
}
