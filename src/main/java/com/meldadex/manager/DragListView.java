/*
 * Lets the user reorder rows by dragging them by a handle. A touch down on a row's drag_handle
 * snapshots the row into a bitmap shown in a separate floating window. While dragView is set,
 * onTouchEvent moves that image, tracks the row under the finger in targetPosition and scrolls
 * near the edges. On release it removes the image and passes sourcePosition and targetPosition to
 * the OnDropListener, which receives only the two positions while no adapter data is changed here.
 */
package com.meldadex.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;


public class DragListView extends ListView {

		public ImageView dragView;

		public WindowManager windowManager;

		public WindowManager.LayoutParams dragParams;

		public int sourcePosition;

		public int targetPosition;

		public int touchSlop;

		/**
		 * Scroll thresholds in list coordinates, set at each drag start. Example: height 900,
		 * touch at y 100 and slop 16 give a top bound of min(84, 300) = 84 and a bottom bound of
		 * max(116, 600) = 600.
		 */
		public int scrollTopBound;

		public int scrollBottomBound;

		/**
		 * Distance from the touched row's top to the finger, so the floating image keeps the grip
		 * point under the finger.
		 */
		public int touchOffsetY;

		/**
		 * Screen Y minus list Y at touch down; the floating window is laid out in screen
		 * coordinates, so this is added to every list Y.
		 */
		public int rawOffsetY;

		public OnDropListener dropListener = null;

		public DragListView(Context context, AttributeSet attrs) {
			super(context, attrs);

			ViewConfiguration vc = ViewConfiguration.get(context);
			touchSlop = vc.getScaledTouchSlop();
		}

		public void updateDragView(int y)
		{
			int dy = 0;
			if (dragView != null) {
				dragParams.alpha = 0.8f;
				dragParams.y = y - touchOffsetY
						+ rawOffsetY;
				windowManager.updateViewLayout(dragView, dragParams);
			}

			// find and calculate target item position
			int position = pointToPosition(0,y);
			// The row is looked up at x 0, so only the vertical position matters; over a gap
			// between rows the last target stays.
			if (position != INVALID_POSITION)
				targetPosition = position;

			// check if scrolling
			if (y < scrollTopBound)
				dy = 16;
			else if (y > scrollBottomBound)
				dy = -16;

			// Moving the target row's top down by 16 reveals earlier rows and moving it up by 16
			// reveals later ones, giving one step of scrolling per move event.
			if (dy != 0) {
				int targetPositionFromTop = getChildAt(targetPosition-getFirstVisiblePosition()).getTop();
				setSelectionFromTop(targetPosition, targetPositionFromTop+dy);
			}
		}

		public void dropAt(int y) {
			// The row under y wins; a drop over a gap keeps the target from the last move.
			int position = pointToPosition(0, y);
			if (position != INVALID_POSITION)
				targetPosition = position;
			if (y < getChildAt(0).getTop()) //dropped above the first visible item
				targetPosition = 0;
			if (y > getChildAt(getChildCount() - 1).getBottom()) //dropped below the last visible item
				targetPosition = getAdapter().getCount() - 1;

			// The range check skips the callback for INVALID_POSITION or for an empty adapter.
			if (targetPosition >= 0 && targetPosition < getAdapter().getCount()) {
				if (dropListener != null) {
					dropListener.onDrop(sourcePosition, targetPosition);
				}
			}
		}

		@SuppressWarnings("deprecation")
		public void startDrag(Bitmap bitmap, int y) {
			// Any earlier floating image is removed first, so at most one is attached.
			removeDragView();

			dragParams = new WindowManager.LayoutParams();
			dragParams.gravity = Gravity.TOP;
			dragParams.x = 0;
			dragParams.y = y - touchOffsetY
					+ rawOffsetY;

			dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			// NOT_TOUCHABLE lets touches pass through the image to the list beneath it.
			dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			dragParams.format = PixelFormat.TRANSLUCENT;
			dragParams.windowAnimations = 0;

			ImageView v = new ImageView(getContext());
			v.setImageBitmap(bitmap);

			windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.addView(v, dragParams);
			dragView = v;
		}

		public void removeDragView()
		{
			if (dragView != null) {
				windowManager.removeView(dragView);
				dragView = null;
			}
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();

			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// sourcePosition is fixed here for the whole drag, while targetPosition then
				// follows the finger.
				sourcePosition = targetPosition = pointToPosition(x, y);

				if (targetPosition == INVALID_POSITION) {
					return super.onInterceptTouchEvent(ev);
				}

				View item = getChildAt(targetPosition - getFirstVisiblePosition());
				if ((item instanceof ViewGroup)) {
					touchOffsetY = y - item.getTop();
				}
				else
					return super.onInterceptTouchEvent(ev);

				rawOffsetY = (int)(ev.getRawY() - y);

				View dragHandle = item.findViewById(R.id.drag_handle);
				// A drag starts only when the touch lies right of the handle's left edge minus 20
				// pixels of slack.
				if (dragHandle != null && (x > dragHandle.getLeft() - 20)) {
					scrollTopBound = Math.min(y - touchSlop, getHeight() / 3);
					scrollBottomBound = Math.max(y + touchSlop, getHeight() * 2 / 3);
					item.setDrawingCacheEnabled(true);
					Bitmap bm = Bitmap.createBitmap(item.getDrawingCache());
					startDrag(bm, y);
				}
				return false;

			}
			return super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			try {
				if (dragView != null && targetPosition != INVALID_POSITION) {
					int y = (int) ev.getY();
					switch (ev.getAction()) {
						// The image is removed before dropAt, so the listener runs with no
						// floating view left.
						case MotionEvent.ACTION_UP:
							removeDragView();
							dropAt(y);
							break;
						case MotionEvent.ACTION_MOVE:
							updateDragView(y);
							break;
						case MotionEvent.ACTION_CANCEL:
							// An interrupted drag drops nothing, but its floating view goes too.
							removeDragView();
							break;
					}
					return true;
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			return super.onTouchEvent(ev);
		}

		public void setDropListener(OnDropListener listener) {
			this.dropListener = listener;
		}

		public interface OnDropListener {
			public void onDrop(int from, int to);
		}
	}
