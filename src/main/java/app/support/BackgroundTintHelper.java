/*
 * Keeps a view's background tint in step with its background, using up to three TintState holders:
 * one filled by the explicit setters, one looked up from the background resource through
 * TintResourceManager, and a scratch one filled from the view's own tint values. Every setter and
 * background change ends in applyBackgroundTint, which picks one holder and passes it, with the
 * view's current drawable state, to TintResourceManager.tintDrawable. The constructor only
 * captures the view and the shared manager; loadFromAttributes reads the starting background, tint
 * and tint mode from XML.
 */
package app.support;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class BackgroundTintHelper {
	/**
	 * -1 means the background did not come from a resource id; onSetBackgroundDrawable resets it
	 * to this value.
	 */
	public int backgroundResId = -1;
	public TintState backgroundTint;
	public TintState drawableTint;
	public final View view;
	/**
	 * Tint taken from the background resource's default tint list, or null when that resource has
	 * none.
	 */
	public TintState internalTint;
	public final TintResourceManager tintManager;


	public BackgroundTintHelper(View hostView) {
		this.view = hostView;
		tintManager = TintResourceManager.get();
	}

	/**
	 * Copies the view-level tint list and mode into the reused drawableTint holder. The holder is
	 * cleared first so values from an earlier call don't linger. It tints only if at least one of
	 * the two values is non-null, and returns false when both are null so the caller can fall back
	 * to the helper's own holders.
	 */
	public final boolean applyTintToDrawable(Drawable drawable) {
		if (drawableTint == null) {
			drawableTint = new TintState();
		}
		TintState info = drawableTint;
		info.clear();
		ColorStateList tintList = ViewSupport.getBackgroundTintList(view);
		if (tintList != null) {
			info.hasTintList = true;
			info.tintList = tintList;
		}
		PorterDuff.Mode tintMode = ViewSupport.getBackgroundTintMode(view);
		if (tintMode != null) {
			info.hasTintMode = true;
			info.tintMode = tintMode;
		}
		if (info.hasTintList || info.hasTintMode) {
			TintResourceManager.tintDrawable(drawable, info, view.getDrawableState());
			return true;
		}
		return false;
	}

	public void applyBackgroundTint() {
		Drawable drawable = this.view.getBackground();
		if (drawable != null) {
			// When the framework path applies and the view carries its own tint, that tint wins
			// and the helper's holders are skipped. Otherwise backgroundTint takes precedence over
			// internalTint. Without a background drawable nothing happens.
			if (shouldApplyFrameworkTint() && applyTintToDrawable(drawable)) {
				return;
			}
			if (backgroundTint != null) {
				TintResourceManager.tintDrawable(drawable, backgroundTint, this.view.getDrawableState());
			} else if (internalTint != null) {
				TintResourceManager.tintDrawable(drawable, internalTint, this.view.getDrawableState());
			}
		}
	}

	public ColorStateList getSupportBackgroundTintList() {
		return (backgroundTint != null) ? backgroundTint.tintList : null;
	}

	public PorterDuff.Mode getSupportBackgroundTintMode() {
		return (backgroundTint != null) ? backgroundTint.tintMode : null;
	}

	public void loadFromAttributes(AttributeSet attributeSet, int defStyleAttr) {
		TypedArrayWrapper wrapper = TypedArrayWrapper.obtain(this.view.getContext(), attributeSet, StyleableAttrs.backgroundHelperAttrs, defStyleAttr, 0);
		Context themedContext = this.view.getContext();
		int[] attrs = StyleableAttrs.backgroundHelperAttrs;
		View hostView = this.view;
		ViewSupport.saveAttributeDataForStyleable(hostView, themedContext, attrs, attributeSet, wrapper.getTypedArray(), defStyleAttr, 0);
		try {
			if (wrapper.hasValue(StyleableAttrs.backgroundHelperBackground)) {
				backgroundResId = wrapper.getResourceId(StyleableAttrs.backgroundHelperBackground, -1);
				// A resource without a default tint list leaves internalTint as it was.
				ColorStateList tintList = tintManager.getTintList(view.getContext(), backgroundResId);
				if (tintList != null) {
					setInternalTintList(tintList);
				}
			}
			if (wrapper.hasValue(StyleableAttrs.backgroundHelperTint)) {
				ViewSupport.setBackgroundTintList(view, wrapper.getColorStateList(StyleableAttrs.backgroundHelperTint));
			}
			if (wrapper.hasValue(StyleableAttrs.backgroundHelperTintMode)) {
				int modeValue = wrapper.getInt(StyleableAttrs.backgroundHelperTintMode, -1);
				PorterDuff.Mode mode = PorterDuffUtil.parseTintMode(modeValue, null);
				ViewSupport.setBackgroundTintMode(view, mode);
			}
		} finally {
			// Recycled in finally so the typed array is released even if a read throws.
			wrapper.recycle();
		}
	}

	public void onSetBackgroundDrawable(Drawable drawable) {
		// A plain drawable has no resource id, so the resource-derived tint is dropped.
		backgroundResId = -1;
		setInternalTintList(null);
		applyBackgroundTint();
	}

	public void onSetBackgroundResource(int resId) {
		backgroundResId = resId;
		TintResourceManager manager = tintManager;
		// With no manager the internal tint is cleared rather than kept from an earlier resource.
		ColorStateList tintList = manager != null ? tintManager.getTintList(view.getContext(), resId) : null;
		setInternalTintList(tintList);
		applyBackgroundTint();
	}

	public void setInternalTintList(ColorStateList tintList) {
		if (tintList != null) {
			if (internalTint == null) {
				internalTint = new TintState();
			}
			TintState info = internalTint;
			info.tintList = tintList;
			info.hasTintList = true;
		} else {
			internalTint = null;
		}
		applyBackgroundTint();
	}

	/**
	 * The list is marked as set even when it is null. Once this or setBackgroundTintMode runs,
	 * backgroundTint stays non-null, so internalTint is no longer the fallback in
	 * applyBackgroundTint.
	 */
	public void setBackgroundTintList(ColorStateList tintList) {
		if (backgroundTint == null) {
			backgroundTint = new TintState();
		}
		TintState info = backgroundTint;
		info.tintList = tintList;
		info.hasTintList = true;
		applyBackgroundTint();
	}

	public void setBackgroundTintMode(PorterDuff.Mode tintMode) {
		if (backgroundTint == null) {
			backgroundTint = new TintState();
		}
		TintState info = backgroundTint;
		info.tintMode = tintMode;
		info.hasTintMode = true;
		applyBackgroundTint();
	}

	// Above API 21 only when an internal tint is set; always on API 21 itself
	public final boolean shouldApplyFrameworkTint() {
		// Below API 21 this returns false, so only the helper's own holders are applied.
		int sdk = Build.VERSION.SDK_INT;
		if (sdk > 21) {
			return internalTint != null;
		}
		if (sdk == 21) {
			return true;
		}
		return false;
	}
}
