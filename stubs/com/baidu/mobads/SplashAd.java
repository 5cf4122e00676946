package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * STAND-IN for the Baidu ad SDK's splash ad (an ad service is not rebuilt here; README,
 * "Stand-ins"). It shows a plain placeholder ad in the parent and tells the listener, on the main
 * thread, that the ad is present; after a test's own call to failNextForTest it reports a failure
 * instead.
 */
public class SplashAd {
    private static boolean failNext;

    public static void failNextForTest() {
        failNext = true;
    }

    /**
     * placeId and canClick are ignored, and onAdDismissed and onAdClick are never called, unlike
     * Baidu's SDK, which requests an ad for the place.
     */
    public SplashAd(Context context, final ViewGroup parent, final SplashAdListener listener, String placeId, boolean canClick) {
        final boolean fail = failNext;
        failNext = false;
        final TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.WHITE);
        placeholder.setBackgroundColor(0xFF3949AB);
        placeholder.setGravity(Gravity.CENTER);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fail) {
                    listener.onAdFailed("no ad");
                    return;
                }
                parent.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onAdPresent();
            }
        });
    }
}
