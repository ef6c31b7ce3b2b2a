// Stand-in for the Baidu map search SDK (com.baidu.mapapi.search): the geocoding service. A reverse
// geocode answers, on the main thread, with the stand-in's places near the point (StandInPlaces).
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.StandInPlaces;

public class GeoCoder {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener mListener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    ReverseGeoCodeResult result = new ReverseGeoCodeResult();
                    StandInPlaces.find(option.location, null, result.getPoiList(), result);
                    mListener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }
}
