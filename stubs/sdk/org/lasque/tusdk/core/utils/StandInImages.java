// Part of the TuSDK stand-in (org.lasque.tusdk), not of the SDK's API: makes the placeholder
// pictures the stand-in camera and album hand out (one solid colour each), writes them to the
// app's cache folder and crops pictures for the stand-in editors.
package org.lasque.tusdk.core.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class StandInImages {
    private StandInImages() {
    }

    public static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Writes the bitmap as a JPEG into the cache folder; null if that fails. */
    public static File saveToCache(Context context, Bitmap bitmap, String prefix) {
        File dir = new File(context.getCacheDir(), "tusdk");
        dir.mkdirs();
        File file = new File(dir, prefix + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /** Cuts the centre of the picture to the width/height ratio and scales it to that size. */
    public static Bitmap cropTo(Bitmap src, int width, int height) {
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        int cutWidth = Math.min(src.getWidth(), Math.round(width / scale));
        int cutHeight = Math.min(src.getHeight(), Math.round(height / scale));
        Bitmap cut = Bitmap.createBitmap(src, (src.getWidth() - cutWidth) / 2,
                (src.getHeight() - cutHeight) / 2, cutWidth, cutHeight);
        return Bitmap.createScaledBitmap(cut, width, height, true);
    }
}
