package com.baidu.mobads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * STAND-IN for the Baidu ad SDK's splash ad (an ad service is not rebuilt here; README,
 * "Stand-ins"). There is no ad server, so no ad is ever shown: the listener is told, on the main
 * thread, that the ad failed, and the splash screen closes.
 */
public class SplashAd {
    public SplashAd(Context context, ViewGroup parent, final SplashAdListener listener, String placeId, boolean canClick) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed("no ad service");
            }
        });
    }
}
