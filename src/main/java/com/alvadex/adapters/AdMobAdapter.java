/*
 * Registers itself under network type 1 only when the AdMob AdView class can be loaded, then, when
 * handled, builds a banner sized to the device width and requests an ad. handle() runs SDK
 * initialization before the first load and calls loadAdView directly after that. The listener
 * sends results back to the layout held in adViewLayoutReference. On success the view is added,
 * success is reported, the requester is marked loaded, the view is shown through the layout's
 * handler and a reload is scheduled. On failure the listener is detached and failure reported.
 * clean() detaches the listener and drops the view.
 */
package com.alvadex.adapters;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import support.AdSlot;
import support.AdStatusManager;
import app.support.AdView2;
import support.AdSizes;
import support.AdRegistry;
import support.AdRequest;
import support.AdEventListener;
import support.InitCompleteListener;
import support.InitStatus;
import support.LoadError;

import java.text.SimpleDateFormat;

public class AdMobAdapter extends AdViewAdapter {
	private AdView adView;

	private boolean bAdmobInited = false;

	public static void load(AdRegistry registry) {
		try {
			// register only when the AdMob SDK is on the classpath
			Class.forName("com.google.android.gms.ads.AdView");
			registry.register(networkType(), AdMobAdapter.class);
		} catch (ClassNotFoundException e) {
		}
	}

	private static int networkType() {
		return 1;
	}

	private void loadAdView(final Activity activity,
			final AdView2 adViewLayout) {
		adView = new AdView(activity);


		// Chooses the ad unit by which marker ration.id contains; when neither matches, no unit id
		// is set here.
		if(ration.id.contains("ADMOB_PUBLISHER_ID_1")) {
			adView.setAdUnitId("ADMOB_AD_UNIT_ID_1");
		}else if (ration.id.contains("ADMOB_PUBLISHER_ID_2")) {
			adView.setAdUnitId("ADMOB_AD_UNIT_ID_2");
		}

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Converts pixels to density-independent width, e.g. 1080 px at density 3.0 gives 360,
		// which selects the banner size.
		int deviceWidth = (int) (dm.widthPixels / dm.density);
		adView.setAdSize(AdSizes.getSize(activity, deviceWidth));
		AdRequest.Builder builder = new AdRequest.Builder();

		adView.setAdListener(new AdEventListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();

				// clean() can null adView before this callback arrives, in which case the result
				// is dropped.
				if (adView == null) {
					return;
				}

				AdView2 viewLayout = adViewLayoutReference.get();
				if (viewLayout == null) {
					return;
				}

				viewLayout.addToContainer(adView);

				AdMobAdapter.super.onSuccessed(viewLayout, ration);

				viewLayout.requester.markLoaded();
				// show the ad
				viewLayout.handler.post(new AdView2.ShowViewTask(viewLayout, adView));
				viewLayout.scheduleReload();
			}

			@Override
			public void onAdFailedToLoad(LoadError loadError) {
				super.onAdFailedToLoad(loadError);
				// Detaches the listener so the failed view sends no further callbacks.
				adView.setAdListener(null);
				AdView2 viewLayout = adViewLayoutReference.get();
				if (viewLayout == null) {
					return;
				}

				AdMobAdapter.super.onFailed(viewLayout, ration);

			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}


		});
		adView.b(builder.build());
	}

	/**
	 * Formats the stored birthday as yyyyMMdd, e.g. 5 March 1990 becomes 19900305, and returns
	 * null when none is set.
	 */
	public String birthdayForAdViewTargeting() {
		if (AdStatusManager.getBirthday() != null) {
			return (new SimpleDateFormat("yyyyMMdd")).format(AdStatusManager
					.getBirthday().getTime());
		} else {
			return null;
		}
	}

	@Override
	public void initAdapter(AdView2 adViewLayout, AdSlot adRation) {

	}

	@Override
	public void clean() {
		super.clean();
		if (adView != null) {
			adView.setAdListener(null);
			adView.a();
		}
		adView = null;
	}

	@Override
	public void handle() {
		AdView2 adViewLayout = adViewLayoutReference.get();
		if (adViewLayout == null) {
			return;
		}
		// Nothing loads without both the layout and an activity; either being gone ends the call
		// silently.
		final Activity activity = (Activity) AdView2.activityRef.get();
		if (activity == null) {
			return;
		}
		// The flag is per instance and set only in the completion callback, so calls made before
		// initialization completes start it again.
		if (!bAdmobInited) {
			MobileAds.a(activity, new InitCompleteListener() {
				@Override
				public void onInitializationComplete(InitStatus initStatus) {
					bAdmobInited = true;
					loadAdView(activity, adViewLayout);
				}
			});
		} else {
			loadAdView(activity, adViewLayout);
		}
	}
}
