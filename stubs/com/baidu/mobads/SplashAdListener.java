package com.baidu.mobads;

/**
 * STAND-IN for the listener of the Baidu ad SDK's splash ad (an ad service is not rebuilt here;
 * README, "Stand-ins"): the calls that SplashMsspActivity receives.
 */
public interface SplashAdListener {
    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdClick();

    void onAdPresent();
}
