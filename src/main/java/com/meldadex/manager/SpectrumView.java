/*
 * Draws a zoomable, pannable Wi-Fi spectrum chart: each visible network is a filled curve or
 * polyline centred on its channel, with its height set by signal level, over a dB grid and a
 * channel axis for 2.4 GHz or one of several 5 GHz channel lists. Settings come from shared
 * preferences in the constructor and from showSettingsDialog, which saves them and calls
 * applyTheme to reload colors. Touch input goes through onTouchEvent to onSingleTouch for dragging
 * and flinging, or to onMultiTouch for pinch zoom. Both handlers update the shared scale and
 * offsetX/offsetY, clamp them with clampOffsets and call invalidate. onDraw reads those fields
 * plus static state in Manager, and records the plot size that clampOffsets depends on.
 */
package com.meldadex.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;

import support.NetUtils;
import app.support.ChannelUtils;
import android.widget.OverScroller;
import app.support.ThemeIds;
import app.support.WifiEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Layout positions are computed in unscaled pixels, then each drawn point is multiplied by scale
 * and shifted by offsetX/offsetY, so content at unscaled x appears at x*scale+offsetX.
 */
public class SpectrumView extends View {

    public Context context;

	public int backgroundColor = Color.WHITE;
	public int lineColor = Color.DKGRAY;
	public int labelColor = Color.DKGRAY;

    /**
     * Fill colors handed out to networks in order of first appearance; applyTheme rebuilds this
     * from a resource array.
     */
    public int[] gradientColors;

	/**
	 * Chosen by applyTheme only when running in the layout editor.
	 */
	public final int[] darkPalette = {15014947, 2464548, 5666812, 16088064, 5731584, 7951688, 6323595, 10233776, 15277667, 4149685, 5606191};
	public final int[] lightPalette = {15014947, 2464548, 5666812, 16750592, 13491257, 7951688, 6323595, 10233776, 15277667, 4149685, 9159498};
	public int fillAlpha;

    /**
     * Center frequencies of the 2.4 GHz channels in MHz, drawn when is5g is false;
     * ChannelUtils.frequencyToChannel turns each one into its axis label.
     */
    public final int[] channels24 = {2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484};
	/**
	 * One 5 GHz frequency list per row, picked by countryIndex (the country spinner position);
	 * rows differ in length, which changes labelLines and totalSteps in onDraw.
	 */
	public final int[][] channels5gByCountry = {
 			{5180, 5200, 5220, 5240, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5660, 5680, 5700, 5745, 5765, 5785, 5805, 5825},
			{5180, 5200, 5220, 5240, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700},
			{5170, 5180, 5190, 5200, 5210, 5220, 5230, 5240, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700},
			{4915, 4920, 4925, 4935, 4940, 4945, 4960, 4980, 5170, 5180, 5190, 5200, 5210, 5220, 5230, 5240, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700},
			{5170, 5180, 5190, 5200, 5210, 5220, 5230, 5240, 5260, 5280, 5300, 5320, 5745, 5765, 5785, 5805, 5825},
			{5180, 5190, 5200, 5210, 5220, 5230, 5240, 5260, 5280, 5300, 5320, 5745, 5765, 5785, 5805, 5825},
			{5170, 5180, 5190, 5200, 5210, 5220, 5230, 5240, 5260, 5280, 5300, 5320},
			{5170, 5180, 5190, 5200, 5210, 5220, 5230, 5240, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5745, 5765, 5785, 5805, 5825},
			{5170, 5180, 5190, 5200, 5210, 5220, 5230, 5240, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700},
			{5180, 5200, 5220, 5240, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5660, 5680, 5700, 5745, 5765, 5785, 5805, 5825},
			{4915, 4920, 4925, 4935, 4940, 4945, 4960, 4980, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700},
			{4915, 4920, 4925, 4935, 4940, 4945, 4960, 4980, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700, 5745, 5765, 5785, 5805, 5825},
			{5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700, 5745, 5765, 5785, 5805, 5825},
			{4915, 4920, 4925, 4935, 4940, 4945, 4960, 4980, 5260, 5280, 5300, 5320, 5500, 5520, 5540, 5560, 5580, 5600, 5620, 5640, 5660, 5680, 5700, 5745, 5765, 5785, 5805, 5825}
	};

	public boolean is5g = false;
	public int mode = 0; // 0 - curve, 1 - polyline
	public int colorTheme = 0; // 0 - app theme, 1 and 2 - fixed themes
	/**
	 * Must stay below channels5gByCountry.length for onDraw to find a row when is5g is true.
	 */
	public int countryIndex = 0;
	/**
	 * When true, network name text grows with scale.
	 */
	public boolean zoomText = true;

	public final int gridSteps = 10;
	public boolean dragging;
	public float downX;
	public float downY;
	public float lastX;
	public float lastY;
	public float velocityX;
	public float velocityY;
	/**
	 * Set once a left drag has scrolled the content; after that the gesture no longer hands
	 * touches back to the parent.
	 */
	public boolean swipedLeft;
	public long dragStartTime = 0L;
	public long lastEventTime = 0L;
	public long downTime = 0L;

	/**
	 * Translation applied after scaling; clampOffsets keeps each value between size - size*scale
	 * and 0, so the scaled content always covers the plot.
	 */
	public float offsetX = 0.0f;
	public float offsetY = 0.0f;
	/**
	 * Offsets at the start of the current gesture; a drag adds the finger displacement to these
	 * instead of accumulating per event.
	 */
	public float startOffsetX = 0.0f;
	public float startOffsetY = 0.0f;

	/**
	 * Plot area size recorded by onDraw; both stay 0 until the first frame, and until then
	 * clampOffsets only enforces the upper bound of 0.
	 */
	public int viewHeight;
	public int viewWidth;

    /**
     * Scale at which the chart counts as unzoomed; single-finger dragging starts only when scale
     * differs from it.
     */
    public float baseZoom = 1.0f;
    public double pinchStartDistance;
    /**
     * Scale when the current pinch began; it is multiplied by the ratio of finger distances.
     */
    public float pinchStartScale = 1.0f;
    public float scale = 1.0f;
    public float pinchCenterX;
    public float pinchCenterY;

	/**
	 * True from a second finger going down until the pinch ends; while set, onTouchEvent routes
	 * even one-pointer events to onMultiTouch.
	 */
	public volatile boolean multiTouch = false;
    public OverScroller scroller;
	/**
	 * Set by ACTION_DOWN and cleared when a fling starts; the fling runnable stops as soon as it
	 * reads true, so touching the view halts a running fling.
	 */
	public boolean flinging;
	public VelocityTracker velocityTracker = null;

	public Spinner bandSpinner;
	public Spinner colorSpinner;
	public Spinner countrySpinner;
	public CheckBox zoomCheckBox;

	public float firstX;
	public float firstY;

    /**
     * Loads saved settings, except in the layout editor where preferences and string resources are
     * not read, then sets colors and primes the redraw flags.
     */
    public SpectrumView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		SharedPreferences prefs = context.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE);

		if (!isInEditMode()) {
			this.is5g = prefs.getBoolean("spectrum_view_is_5g", false);
			this.mode = prefs.getInt("spectrum_view_mode", 0);
			this.colorTheme = prefs.getInt("spectrum_view_color", 0);
			this.countryIndex = prefs.getInt("spectrum_view_5g_country", 0);
			this.zoomText = prefs.getBoolean("spectrum_view_zoom_text", true);
			label = context.getString(R.string.filter_enabled);
		}

		// Must run after colorTheme is loaded, because it picks the attribute source from it.
		applyTheme();

		// Cleared so that the first invalidate() call reaches super.invalidate().
		invalidatePending.set(false);
		redrawNeeded.set(true);
        scroller = new OverScroller(context);
	}

	/**
	 * Example: viewWidth 1000 and scale 2 allow offsetX from -1000 to 0; at scale 1 both bounds
	 * are 0, so panning is impossible.
	 */
	public void clampOffsets() {
		if (offsetX > 0) {
			offsetX = 0;
		}
		if (offsetY > 0) {
			offsetY = 0;
		}
		// Skipped until the first onDraw has stored the plot size.
		if (viewWidth > 0 && viewHeight > 0) {
			if (offsetX + viewWidth * scale < viewWidth) {
				offsetX = viewWidth - viewWidth * scale;
			}
			if (offsetY + viewHeight * scale < viewHeight) {
				offsetY = viewHeight - viewHeight * scale;
			}
		}
	}

    public boolean isZoomed() {
        return scale != baseZoom;
    }

    public String label = "filter enabled";
	/**
	 * Coalesces redraw requests: the first invalidate() sets it and the end of onDraw clears it,
	 * so calls in between skip super.invalidate().
	 */
	public AtomicBoolean invalidatePending = new AtomicBoolean();
	/**
	 * Set on every invalidate() and on pinch changes, cleared at the start of onDraw.
	 */
	public AtomicBoolean redrawNeeded = new AtomicBoolean();

    /**
     * Maps a network's bssid to its ColorEntry so the network keeps its color across frames;
     * applyTheme clears it.
     */
    public HashMap colorCache = new HashMap();

    /**
     * Color assigned to one network and the time it was last drawn.
     */
    public class ColorEntry {

        public int color;
        public long lastSeen;
    }

	public void onTapUp(MotionEvent ev) {

	}

	/**
	 * Handles one-finger drag and fling. A drag moves the offsets relative to where the finger
	 * went down, and the parent may take the gesture when the content is already at its edge in
	 * the swipe direction.
	 */
	public boolean onSingleTouch(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from taking the gesture while it may become a drag.
                if (scale > 0) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
                flinging = true;
                lastEventTime = downTime = System.currentTimeMillis();
                lastX = downX = ev.getX();
                lastY = downY = ev.getY();
                dragging = false;
                swipedLeft = false;
                // The tracker is created once and reused for later gestures.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > 1.0f && isZoomed()) {
					// The pointer has moved while zoomed, so enable
					// this view's dragging state.
					dragStartTime = 0;
					dragging = true;
				}
				// Offsets follow the finger even before dragging is set; clampOffsets at the end
				// of the method pulls back any move past the edges, which at scale 1 pins both to
				// 0.
				offsetX = startOffsetX + ev.getX() - downX;
				offsetY = startOffsetY + ev.getY() - downY;
                // Hands the gesture to the parent when dragging right with content at its left
                // edge (startOffsetX 0), or dragging left with content at its right edge
                // (startOffsetX at or below viewWidth*(1-scale) with 1 px slack); swipedLeft
                // blocks this once content has moved.
                if (ev.getX() > downX && startOffsetX == 0 && !swipedLeft || (ev.getX() < downX && startOffsetX <= viewWidth * (1 - scale) + 1 && !swipedLeft)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                else {
					if (ev.getX() < downX && offsetX < 0) {
						swipedLeft = true;
					}
                    lastX = ev.getX();
                    lastY = ev.getY();
                    lastEventTime = System.currentTimeMillis();
                    velocityTracker.addMovement(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                multiTouch = false;
                // Commits the drag result as the base for the next gesture.
                startOffsetX = offsetX;
                startOffsetY = offsetY;
                velocityY = velocityX = 0;
                velocityTracker.addMovement(ev);
                // Units of 1000 give velocity in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                velocityX = velocityTracker.getXVelocity();
                velocityY = velocityTracker.getYVelocity();
                lastEventTime = 0;
                // A release with no drag and a horizontal speed of at most 30 px/s counts as a
                // tap.
                if (!dragging && Math.abs(velocityX) <= 30) {
                    onTapUp(ev);
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                else {
                    // The fling runs from origin 0,0 with unbounded limits; only the change in
                    // scroller position between frames is used, and clampOffsets applies the real
                    // limits.
                    scroller.fling(0, 0, (int) velocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                    // Cleared so the runnable keeps going until a new ACTION_DOWN sets it again.
                    flinging = false;
                    post(new Runnable() {

						// Previous scroller position, starting at the fling origin, used to turn
						// absolute positions into per-frame deltas.
						private int lastX = 0;
						private int lastY = 0;

                        @Override
                        public void run() {
                            // Uses the velocities captured at release; if both are under 10 px/s,
                            // no motion is animated.
                            if ((Math.abs(velocityX) < 10 && Math.abs(velocityY) < 10) || flinging) {
                                // abort
                                scroller.abortAnimation();
                                return;
                            }
                            if (scroller.computeScrollOffset()) {
                                // smooth scrolling
                                int x = scroller.getCurrX();
                                int y = scroller.getCurrY();

								int xdiff = x - lastX;
								int ydiff = y - lastY;
								lastX = x;
								lastY = y;

                                offsetX += xdiff;
                                offsetY += ydiff;
								startOffsetX = offsetX;
								startOffsetY = offsetY;

								clampOffsets();
                                invalidate();
                                // Reposts itself each frame until the scroller reports that it has
                                // finished.
                                post(this);
                            }
                        }
                    });
                }
                break;
        }

		// Runs for every action, so the offsets are back in range before each redraw.
		clampOffsets();
		invalidate();

		return true;
    }

    /**
     * Pinch zoom anchored between the two fingers, combined with panning by the movement of their
     * midpoint.
     */
    public boolean onMultiTouch(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_POINTER_2_DOWN:
                firstX = ev.getX(ev.getPointerId(0));
                firstY = ev.getY(ev.getPointerId(0));
                float secondX = ev.getX(ev.getPointerId(1));
                float secondY = ev.getY(ev.getPointerId(1));
                // The start distance and midpoint are the references for the ACTION_MOVE events
                // that follow.
                pinchStartDistance = Math.hypot(firstX - secondX, firstY - secondY);
                pinchCenterX = (firstX + secondX) / 2;
                pinchCenterY = (firstY + secondY) / 2;
                multiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() > 1) {
                    // pinch
                    firstX = ev.getX(ev.getPointerId(0));
                    firstY = ev.getY(ev.getPointerId(0));
                    secondX = ev.getX(ev.getPointerId(1));
                    secondY = ev.getY(ev.getPointerId(1));
                    double pinchEndDistance = Math.hypot(firstX - secondX, firstY - secondY);
                    float pinchEndX = (firstX + secondX) / 2;
                    float pinchEndY = (firstY + secondY) / 2;
                    // A floor of 10 px keeps the distance ratio from shrinking toward zero when
                    // the fingers nearly meet.
                    if (pinchEndDistance < 10) pinchEndDistance = 10;
                    float prevScale = scale;
                    // Example: starting at scale 1 with fingers 100 px apart, spreading them to
                    // 250 px gives scale 2.5; pinching below the start distance holds scale at 1.
                    scale = (float) (pinchStartScale * pinchEndDistance / pinchStartDistance);
                    if (scale < 1.0f) {
						scale = 1.0f;
                    }

					// Keeps the content under the new midpoint in place while scaling, then adds
					// how far the midpoint moved. Example: offsetX 0, scale from 1 to 2, midpoint
					// fixed at 100: x is 100 and offsetX becomes 100 - 200 = -100, so content x
					// 100 still draws at 100*2 - 100 = 100.
					float x = pinchEndX - offsetX;
					float y = pinchEndY - offsetY;
					offsetX = pinchEndX - (x / prevScale) * scale + (pinchEndX - pinchCenterX);
					offsetY = pinchEndY - (y / prevScale) * scale + (pinchEndY - pinchCenterY);

					if (prevScale != scale || pinchCenterX != pinchEndX || pinchCenterY != pinchEndY) {
						redrawNeeded.set(true);
					}

                    // The midpoint becomes the reference for the next move, so panning is added
                    // per event.
                    pinchCenterX = pinchEndX;
                    pinchCenterY = pinchEndY;
                }
                break;
            // Saves the pinch result as the base for the next drag or pinch.
            case MotionEvent.ACTION_UP:
				startOffsetX = offsetX;
				startOffsetY = offsetY;
                pinchStartScale = scale;
                // With one finger left the pinch ends, and the event is turned into a cancel.
                if (ev.getPointerCount() <= 1) {
					lastEventTime = 0;
					multiTouch = false;
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
                break;
        }

		clampOffsets();
		invalidate();

		return true;
	}

	/**
	 * Marks a redraw as needed on every call but forwards to the framework only once until onDraw
	 * clears invalidatePending.
	 */
	@Override
    public void invalidate() {
		redrawNeeded.set(true);
        if (!invalidatePending.compareAndSet(false, true)) return;

        super.invalidate();
	}

	/**
	 * Computes the layout from the view size on each frame, draws the background, frame, dB grid
	 * and channel labels, then each matching network as a translucent shape with its name, and
	 * finally the channel ticks.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Every frame is painted: the system also redraws without calling invalidate(), and a frame
		// left empty then shows blank. redrawNeeded is set by invalidate() and by pinch moves.
		redrawNeeded.set(false);

        Paint paint = new Paint();
		Rect r = new Rect();
        paint.setAntiAlias(true);

		int width = this.getWidth();
		int height = this.getHeight();
		canvas.clipRect(0, 0, width, height, Region.Op.INTERSECT);

		final int[] channels = is5g ? channels5gByCountry[countryIndex] : channels24;
		final int lastChannel = channels[channels.length - 1];
		final int firstChannel = channels[0];
		// Channel labels are staggered over more rows as lists grow: 14 entries use 1 row, 21 use
		// 2, 31 use 3.
		final int labelLines = channels.length > 20 ? (channels.length > 25 ? 3 : 2) : 1;

		// Horizontal steps are 10 + 11 + 1 fixed margin steps plus each channel gap, where a gap
		// over 20 counts as 30. For channels24, twelve gaps of 5 and one of 12 give 22 + 72 = 94.
		int totalSteps = 10 + 11 + 1;
		float factor = 999;
		for (int i = 1; i < channels.length; i++) {
			int diff = channels[i] - channels[i - 1];
			if (diff <= 20) {
				totalSteps += diff;
			}
			else {
				totalSteps += 30;
			}

			// Label room per digit: the gap times the label rows, doubled, divided by digits plus
			// one; the smallest value over all channels caps the label font. Example: a gap of 5,
			// one row and a two-digit label give 10 / 3, about 3.33, so labels get at most about
			// 3.33 dx.
			float f = (float) diff * labelLines * 2 / (1 + String.valueOf(ChannelUtils.frequencyToChannel(channels[i])).length());
			if (factor > f) {
				factor = f;
			}
		}

		final float channelInsideFontSize = width * 0.03f;
		paint.setTextSize(channelInsideFontSize);
		// The axis label column is as wide as the text -90 at this size plus 0.8% of the view
		// width.
		paint.getTextBounds("-90", 0, 3, r);
		final int axisLabelWidth = (int) (r.width() + (width * 0.008));
		final int usableWidth = (width - 1) - axisLabelWidth;
		float dx = (float) usableWidth / totalSteps;

        // Truncated to whole pixels, then held between 5 and the in-chart font size.
        float fontSizeOutside = (int) (factor * dx);

		// The negated test also catches NaN, which fails every comparison.
		if (!(fontSizeOutside > 5)) {
			fontSizeOutside = 5;
		}

		if (fontSizeOutside > channelInsideFontSize) {
			fontSizeOutside = channelInsideFontSize;
		}
		final float channelLabelFontSize = fontSizeOutside;
		// Because fontSizeOutside was capped just above, this always equals channelInsideFontSize.
		final float networkLabelFontSize = fontSizeOutside > channelInsideFontSize ? fontSizeOutside : channelInsideFontSize;

		// Space below the plot for the staggered rows of channel labels.
		final float channelEdgeOffset = channelLabelFontSize * labelLines;
		final float graphHeight = height - channelEdgeOffset;
		// The plot spans 80 dB, from -100 at the bottom to -20 at the top; dy is one dB and
		// dbSpacing is ten.
		final float dy = graphHeight / 80f;
		final float dbSpacing = graphHeight / 8f;
		// Equals graphHeight truncated to an int.
		final int graphBottom = (int) (dbSpacing * 8f);

        float[] channelCenters = new float[channels.length];
		// The first channel sits 11 steps in from the axis; with totalSteps built as above, 11
		// steps also remain to the right of the last channel for any list.
		channelCenters[0] = axisLabelWidth + (11f * dx);
		for (int i = 1; i < channels.length; i++) {
			int diff = channels[i] - channels[i - 1];
			if (diff <= 20) {
				channelCenters[i] = channelCenters[i - 1] + diff * dx;
			}
			else {
				channelCenters[i] = channelCenters[i - 1] + 30 * dx;
			}
		}

        paint.setColor(backgroundColor);
        paint.setAlpha(255);
        canvas.drawRect(0f, 0f, width, height, paint);

        paint.setColor(lineColor);
		// Frame around the plot: top edge, left axis, bottom edge and right edge.
		canvas.drawLines(new float[] { axisLabelWidth, 0, width - 1, 0f,
				axisLabelWidth, 0,
				axisLabelWidth, graphBottom,
				axisLabelWidth, graphBottom, width - 1, graphBottom,
				width - 1, 0, width - 1, graphBottom }, paint);

		canvas.clipRect(0, 0, width, graphBottom + channelEdgeOffset, Region.Op.INTERSECT);

		Paint dashPaint = new Paint();
		dashPaint.setTextSize(20);
		dashPaint.setColor(lineColor);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));

		paint.setTextSize(channelInsideFontSize);
        for (int i = 1; i < 8; i++) {
            // Grid lines at -30 to -90 dB move and scale only vertically; their labels stay in the
            // fixed left column.
            canvas.drawLine(axisLabelWidth, dbSpacing * i * scale + offsetY, width - 1, dbSpacing * i * scale + offsetY, dashPaint);
			String dbLabel = Integer.toString(-20 - (10 * i));
			paint.getTextBounds(dbLabel, 0, dbLabel.length(), r);
			canvas.drawText(dbLabel, 1, (dbSpacing * i + r.height() / 3) * scale + offsetY, paint);
        }

		paint.setTextSize(channelInsideFontSize);
		// Shows the label whenever the scan filter mask is anything other than 0x1F, and always in
		// the layout editor.
		if (Manager.scanFilterMask != 0x1F || isInEditMode()) {
			// Draw the filter label.
			paint.getTextBounds(label, 0, label.length(), r);
			canvas.drawText(label, width - r.width() - 5, r.height() + 1, paint);
		}

		paint.setTextSize(channelLabelFontSize);
		for (int i = 0; i < channels.length; i++) {
			String title = Integer.toString(ChannelUtils.frequencyToChannel(channels[i]));
			paint.getTextBounds(title, 0, title.length(), r);
			int text_width = r.width();
			// Label x follows zoom and pan; its row is picked by i % labelLines below graphBottom,
			// and it does not move vertically.
			canvas.drawText(title, channelCenters[i] * scale - text_width / 2 + offsetX, graphBottom + channelLabelFontSize * (1 + (i % labelLines)), paint);
		}

		canvas.clipRect(0, 0, width, height, Region.Op.INTERSECT);

		// Draw the visible networks.
        ArrayList<WifiEntry> networks = new ArrayList<WifiEntry>();
		// The layout-editor preview uses fixed sample networks with random bssids.
		if (isInEditMode()) {
            int[] levels = {-54, -75, -60, -85, -91, -95, -45};
            double[] frequencies = {2412, 2437, 2472, 2462, 2417, 2452, 5745};
            String[] ssids = {"Cisco", "TP-LINK", "NetGear", "Buffalo", "DD-WRT", "Asus", "Cisco-5G"};
            int[] securities = {0, 1, 2, 3, 4, 2, 2};
            Random random = new Random();
            for (int i = 0; i < levels.length; i++) {
                WifiEntry nw = new WifiEntry();
                nw.frequency = frequencies[i];
                nw.level = levels[i];
                nw.ssid = ssids[i];
                nw.bssid = Integer.toString(random.nextInt());
                nw.security = securities[i];
                networks.add(nw);
            }
        }
        else if (Manager.visibleNetworks != null) {
			// Copied so the loop works on its own list rather than the shared one.
			networks.addAll(Manager.visibleNetworks);
		}

		// Start drawing each network's signal level.
        Path p = new Path();
		if (zoomText) {
			paint.setTextSize(networkLabelFontSize * scale);
		}
		else {
			paint.setTextSize(networkLabelFontSize);
		}

		// Prepare search string.
		String searchStr = "*" + NetUtils.toLowerSafe(Manager.searchQuery) + "*";
		boolean searchEnabled = Manager.searchQuery.length() > 0;
		SearchView searchView = Manager.searchView;
		// Search applies only while the search view exists and is expanded.
		if (searchView == null || searchView.isIconified()) {
			searchEnabled = false;
		}

		// The plot size for clampOffsets comes from this frame's layout.
		viewWidth = usableWidth;
		viewHeight = graphBottom - 1;
		// Networks and ticks are clipped to the inside of the frame.
		canvas.clipRect(axisLabelWidth, 1, width - 1, graphBottom, Region.Op.INTERSECT);

		for (WifiEntry nw: networks) {

			if (searchEnabled) {
				String ssid = NetUtils.toLowerSafe(nw.ssid);
				String soft = NetUtils.toLowerSafe(nw.vendor);
				if (!NetUtils.wildcardMatch(ssid, searchStr) && (soft == null || !NetUtils.wildcardMatch(soft, searchStr))) {
					continue;
				}
			}

            if (nw.ignored) {
				continue;
			}
            if (!Manager.isNetworkVisible(nw)) {
				continue;
			}

            if (!is5g && ChannelUtils.getChannel(nw) > 14) {
				continue; // Skip if this is a 5 GHz, and we only draw 2.4 GHz.
            }

            ColorEntry ce;
            // A new bssid takes the next palette color in order: with 11 colors, the 12th network
            // reuses the first.
            if (colorCache.containsKey(nw.bssid)) {
                ce = (ColorEntry)colorCache.get(nw.bssid);
            }
            else {
                ce = new ColorEntry();
				ce.color = gradientColors[colorCache.size() % gradientColors.length];
				colorCache.put(nw.bssid, ce);
            }
            ce.lastSeen = System.currentTimeMillis();

			double freq = ChannelUtils.channelToFrequency(nw.frequency);
			// Starting guess from the frequency, replaced by the center of the highest listed
			// channel at or below freq; only frequencies below channels[0] keep it.
			float x = (int) (axisLabelWidth + (freq - channels[0] + 20.0) * dx);
			for (int i = 0; i < channels.length; i++) {
				if (channels[i] <= freq) {
					x = channelCenters[i];
				}
			}

			// Signal level to height: level -54 puts the point 46 dy above the bottom, and level
			// -100 puts it on the bottom, less 1 px.
			float y = graphBottom - (100 + nw.level) * dy - 1.0f;

			p.reset();
			if (mode == 0) {
				// Draw a curve.
				int dx24mhz = (is5g ? 20 : 11);
				// The control point sits at twice the height because a quadratic curve only
				// reaches halfway to it, so the peak lands at y, where the name is drawn.
				float yy = graphBottom - 2 * (100 + nw.level) * dy;
				p.moveTo(((x - (float) dx24mhz * dx) * scale) + offsetX, graphBottom * scale + offsetY);
				p.quadTo(x * scale + offsetX, yy * scale + offsetY, ((x + (float) dx24mhz * dx) * scale) + offsetX, graphBottom * scale + offsetY);
			}
			else {
				// Calculate the line graph.
				int[] aroundAps = is5g ? new int[] {-40, -60, -40, -28, -21, -20, -19, 0} : new int[] {-30, -40, -20, -28, -11, -20, -9, 0};
				float baseAmplitude = graphBottom - (100 + nw.level) * dy;
				float yy2 = baseAmplitude - aroundAps[1] * dy;
				// The outer corners go no higher than the plot bottom, so strong signals still get
				// a base on the axis.
				if (yy2 < graphBottom) {
					yy2 = graphBottom;
				}
				float yy1 = baseAmplitude - aroundAps[3] * dy;
				float yy0 = baseAmplitude - aroundAps[5] * dy;
				float mx = (x - aroundAps[0] * dx) * scale + offsetX;
				float my = yy2 * scale + offsetY;
				p.moveTo(mx, my);
				p.lineTo(((x - aroundAps[2] * dx) * scale) + offsetX, yy1 * scale + offsetY);
				p.lineTo(((x - aroundAps[4] * dx) * scale) + offsetX, yy0 * scale + offsetY);
				p.lineTo(((x - aroundAps[6] * dx) * scale) + offsetX, baseAmplitude * scale + offsetY);
				p.lineTo(((x + aroundAps[6] * dx) * scale) + offsetX, baseAmplitude * scale + offsetY);
				p.lineTo(((x + aroundAps[4] * dx) * scale) + offsetX, yy0 * scale + offsetY);
				p.lineTo(((x + aroundAps[2] * dx) * scale) + offsetX, yy1 * scale + offsetY);
				p.lineTo(((x + aroundAps[0] * dx) * scale) + offsetX, yy2 * scale + offsetY);
			}
			p.close();

			paint.setStyle(Paint.Style.FILL);
			paint.setColor(ce.color);
			// fillAlpha comes from applyTheme: 112, or 176 for the alternative look.
			paint.setAlpha(fillAlpha); // add some transparency

			canvas.drawPath(p, paint);

			// Draw the network name.
			paint.getTextBounds(nw.ssid, 0, nw.ssid.length(), r);

			// The name is centred on the channel at peak height, in the network's color with the
			// fill alpha.
			canvas.drawText(nw.ssid, x * scale - (r.right - r.left) / 2 + offsetX, y * scale + offsetY, paint);
		}

		// Draw a tick mark at each channel.
		paint.setColor(lineColor);
		for (int i = 0; i < channels.length; i++) {
			// 5 px ticks at each channel center, scaled and panned only horizontally.
			canvas.drawLine(channelCenters[i] * scale + offsetX, graphBottom - 5, offsetX + channelCenters[i] * scale, graphBottom, paint);
		}

		canvas.clipRect(0, 0, width, height, Region.Op.INTERSECT);

		// Allows the next invalidate() to reach the framework again.
		invalidatePending.set(false);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int height = Math.max(getMeasuredWidth(), getMeasuredHeight());
		try {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			height = Math.min(dm.widthPixels, dm.heightPixels);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		setMeasuredDimension(height, height);
	}

	@Override
    public boolean onTouchEvent(MotionEvent ev) {

		try {
			if (ev.getPointerCount() == 1 && !multiTouch) {
				return onSingleTouch(ev);
			}
			if (ev.getPointerCount() <= 2 || multiTouch) {
				return onMultiTouch(ev);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return super.onTouchEvent(ev);
    }

	/**
	 * Reads background and line colors from the app theme (colorTheme 0), ThemeIds.alternative (1)
	 * or ThemeIds.standard (any other value), then loads the network palette. The alternative
	 * look, from the app theme or colorTheme 1, adds 64 to the fill alpha and uses
	 * alternative_colors.
	 */
	public void applyTheme() {
        int[] attrList = {R.attr.backgroundColor, R.attr.lineColor};
		if (!isInEditMode()) {
			TypedArray attributes;
			if (this.colorTheme == 0) {
				attributes = context.obtainStyledAttributes(attrList);
			}
			else {
				attributes = context.obtainStyledAttributes(this.colorTheme == 1 ? ThemeIds.alternative : ThemeIds.standard, attrList);
			}

			backgroundColor = attributes.getColor(0, 0);
			lineColor = attributes.getColor(1, 0);
			labelColor = attributes.getColor(1, 0);
			attributes.recycle();
		}
		// Base fill alpha of 112 out of 255.
		fillAlpha = 128 - 16;

		if (isInEditMode()) {
			gradientColors = darkPalette;
		}

		int colors = R.array.standard_colors;
		if (Manager.themeId == ThemeIds.alternative || this.colorTheme == 1) {
			fillAlpha += 64;
			colors = R.array.alternative_colors;
			if (isInEditMode()) {
				gradientColors = lightPalette;
			}
		}

		// Undefined entries in the color array read as 0.
		TypedArray gradientColorsTemp = context.getResources().obtainTypedArray(colors);
		gradientColors = new int[gradientColorsTemp.length()];
		for (int i = 0; i < gradientColors.length; i++) {
			gradientColors[i] = gradientColorsTemp.getColor(i, 0x000000);
		}
		gradientColorsTemp.recycle();

        // Clearing the cache reassigns colors from the new palette, starting at index 0.
        colorCache.clear();
    }

    /**
     * Shows spinners preset from the current settings; OK saves all of them to preferences,
     * applies them and redraws, while Cancel leaves everything unchanged.
     */
    public void showSettingsDialog() {
		View v = LayoutInflater.from(context).inflate(R.layout.spectrum_settings, null);
		bandSpinner = (Spinner) v.findViewById(R.id.mode_spinner);
		// Band spinner positions combine two settings: 0 and 1 are 2.4 GHz curve and polyline, 2
		// and 3 are the same for 5 GHz.
		bandSpinner.setSelection(mode + (is5g ? 2 : 0));
		colorSpinner = (Spinner) v.findViewById(R.id.color_spinner);
		colorSpinner.setSelection(colorTheme);
		countrySpinner = (Spinner) v.findViewById(R.id.country_spinner);
		countrySpinner.setSelection(countryIndex);
		zoomCheckBox = (CheckBox) v.findViewById(R.id.zoom_text_checkbox);
		zoomCheckBox.setChecked(zoomText);

		NetUtils.createDialogBuilder(context)
				.setTitle(R.string.settings_title)
				.setView(v)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences prefs = context.getSharedPreferences("com.meldadex.manager_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = prefs.edit();

						// Decodes the combined position: position 3 gives mode 1 and is5g true.
						mode = bandSpinner.getSelectedItemPosition() % 2;
						ed.putInt("spectrum_view_mode", mode);
						is5g = bandSpinner.getSelectedItemPosition() >= 2;
						ed.putBoolean("spectrum_view_is_5g", is5g);

						colorTheme = colorSpinner.getSelectedItemPosition();
						ed.putInt("spectrum_view_color", colorTheme);

						countryIndex = countrySpinner.getSelectedItemPosition();
						ed.putInt("spectrum_view_5g_country", countryIndex);

						zoomText = zoomCheckBox.isChecked();
						ed.putBoolean("spectrum_view_zoom_text", zoomText);

						// apply() writes in the background; the fields are already updated for the
						// redraw below.
						ed.apply();

						// Reloads colors for a possibly new colorTheme before redrawing.
						applyTheme();
						invalidate();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
