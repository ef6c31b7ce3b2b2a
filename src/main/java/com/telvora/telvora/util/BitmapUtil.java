package com.telvora.telvora.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * Returns a new bitmap whose JPEG encoding is at most maxKb kilobytes (WeChat thumbnails must
     * stay under 32 KB). The quality drops in steps of 10 down to 10; if that is not enough the
     * picture is halved in size and tried again. The source bitmap is left untouched, so the
     * caller may recycle the result.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {
        Bitmap current = image;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (true) {
            int quality = 100;
            baos.reset();
            current.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            while (baos.size() > maxKb * 1024L && quality > 10) {
                quality -= 10;
                baos.reset();
                current.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            if (baos.size() <= maxKb * 1024L || current.getWidth() < 2 || current.getHeight() < 2) {
                break;
            }
            Bitmap smaller = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
            if (current != image) {
                current.recycle();
            }
            current = smaller;
        }
        if (current != image) {
            current.recycle();
        }
        byte[] data = baos.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
