package com.telvora.telvora.util;

import android.content.Context;

public class SizeUtils {

    /**
     * dp to px, rounded to the nearest pixel. For example, 20 dp at density 3 gives 60 px.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
