package billing;

import android.app.Activity;
import android.content.Context;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here (README, "Stand-ins").
 * It always answers "not purchased"; only a test's own call to setPurchasedForTest changes that.
 * A purchase cannot be made through it.
 */
public final class BillingService {
    private static boolean purchased;

    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }

    public static boolean isPurchased(Context context, String productId) {
        return purchased;
    }

    /**
     * There is no store to buy from: nothing is bought and false is returned.
     */
    public static boolean launchPurchase(Activity activity, String productId) {
        return false;
    }
}
