/*
 * Shows a Baidu splash ad in the adsRl container of a portrait layout, with a skip label that
 * closes the screen when tapped. When the ad appears, a background thread counts down three
 * seconds through SkipCountdownHandler and then finishes the activity. A failed ad finishes it at
 * once. Dismissal is tied to the resumed flag kept by onPause and onResume, so the activity only
 * finishes while in the foreground.
 */
package com.meldadex.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;

public class SplashMsspActivity extends Activity {

    SplashAd splashAd = null;

    TextView skipView;

    Handler handler;

    public boolean resumed = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.splash_mssp);

        // 获取开屏广告容器，用于动态添加广告View
        RelativeLayout adsParent = (RelativeLayout) this.findViewById(R.id.adsRl);

        SplashAdListener listener = new SplashAdListener() {
            @Override
            public void onAdDismissed() {
                SplashMsspActivity.this.onAdDismissedOrResumed();
            }

            @Override
            public void onAdFailed(String reason) {
                SplashMsspActivity.this.closeSplash();
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdPresent() {
                // Sends arg1 values 3, 2, then 1, sleeping a second after each, so finish runs
                // about three seconds after the ad appears; the label shows arg1 minus one, so 2,
                // 1, 0.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int i = 3;
                        for (; i > 0; i--) {
                            try {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = i;
                                handler.sendMessage(msg);
                                // i is always positive inside the loop, so the sleep also follows
                                // the last message.
                                if (i > 0) {
                                    Thread.sleep(1000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        SplashMsspActivity.this.finish();
                    }
                }).start();
            }
        };

        // Created on the main thread in onCreate, so handleMessage can update the TextView; it is
        // assigned before the SplashAd is built, so it exists when onAdPresent starts the
        // countdown thread.
        handler = new SkipCountdownHandler();

        this.skipView = (TextView) SplashMsspActivity.this.findViewById(R.id.skip_view);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashMsspActivity.this.closeSplash();
            }
        });

        // The app id is set before the SplashAd is constructed on the next line.
        AdView.setAppSid(this, "YOUR_APP_SID");
        splashAd = new SplashAd(this, adsParent, listener, "YOUR_AD_PLACE_ID", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume only sets the flag. Example: the ad is clicked, onPause clears the
        // flag, the dismissal arrives and sets it, and on return this check finishes the activity.
        if (this.resumed) {
            this.onAdDismissedOrResumed();
        }
        this.resumed = true;
    }

    // Finishes only while in the foreground; otherwise the next onResume finishes.
    private void onAdDismissedOrResumed() {
        Log.d("test", "this.hasWindowFocus():" + this.hasWindowFocus());

        if (this.resumed) {
            this.finish();
        } else {
            this.resumed = true;
        }
    }

    private void closeSplash() {
        this.finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through BaseActivity.LocaleContextWrapper.applyLocale before the
        // activity uses it.
        super.attachBaseContext(BaseActivity.LocaleContextWrapper.applyLocale(newBase));
    }

    class SkipCountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Messages with other codes are ignored, and so are countdown ticks once skipView
                // is null.
                if (msg.what == 1 && skipView != null) {
                    skipView.setText(String.format("点击跳过 %d", msg.arg1 - 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
