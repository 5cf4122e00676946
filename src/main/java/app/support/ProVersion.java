/*
 * Wraps the store billing for one product: isUnlocked asks BillingService about PRODUCT_ID,
 * startPurchase starts buying that same id, and openMarket opens the market intent through
 * NetUtils.
 */
package app.support;

import android.app.Activity;

import com.meldadex.manager.HelpActivity;

import billing.BillingService;

import support.NetUtils;

/**
 * The paid version: unlocked only when the store's billing service says it was bought.
 */
public class ProVersion {
    public static final String PRODUCT_ID = "pro_version";

    public static boolean isUnlocked(Activity activity) {
        return BillingService.isPurchased(activity, PRODUCT_ID);
    }

    public static void openMarket(Activity activity) {
        NetUtils.startActivitySafely(activity, HelpActivity.getMarketIntent(activity));
    }

    public static void startPurchase(Activity activity) {
        BillingService.launchPurchase(activity, PRODUCT_ID);
    }
}
