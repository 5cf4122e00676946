/*
 * Registers unconditionally under network type 999 and, when handled, loads no ad itself but asks
 * the layout for its next ad.
 */
package com.alvadex.adapters;

import support.AdRegistry;
import support.AdSlot;
import app.support.AdView2;

public class EventAdapter extends AdViewAdapter {
	public static void load(AdRegistry registry) {
		registry.register(networkType(), EventAdapter.class);
	}

	private static int networkType() {
		return 999;
	}

	@Override
	public void initAdapter(AdView2 adViewLayout, AdSlot adRation) {
	}

	@Override
	public void handle() {
		AdView2 viewLayout = adViewLayoutReference.get();
		if (viewLayout == null) {
			return;
		}
		// Without a layout there is nothing to advance, so the call above returns early.
		viewLayout.requestNextAd();
	}
}
