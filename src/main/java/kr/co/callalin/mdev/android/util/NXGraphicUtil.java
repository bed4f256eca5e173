package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class NXGraphicUtil {

    /**
     * The image at path in the app's assets, or null when there is none or it can't be decoded.
     */
    public static Drawable getImageByFile(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            // decodeStream gives null for bytes that are not an image, which is why the result is
            // checked.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Passing the resources sets the drawable's density to the screen's.
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }
}
