/*
 * Lays its children out in a horizontal strip, each one page wide, and moves between them by
 * scrolling the group itself. Touches are intercepted only once a horizontal drag starts or while
 * a snap is still animating. onTouchEvent then drags the strip and, on release, picks the target
 * page from the fling speed or the nearest page. snapToScreen starts the Scroller and
 * computeScroll advances it frame by frame. mCurScreen is the one record of the current page, and
 * setScreen both clamps it and notifies the listener.
 */
package cn.dallefen.game.plumber2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages laid side by side, one screen wide each. A swipe past half a page or a fling moves to the
 * next or previous page and snaps to it; every change of page is reported to the
 * OnItemSelectedListener.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling threshold in pixels per second, compared with the velocity computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean bDragging;
	private OnItemSelectedListener mItemSelectedListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mItemSelectedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Children get the group's own specs, so each page measures to the full size of the
			// group.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int iWidth = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans x from i * width to (i + 1) * width; at a width of 480 the second page
			// starts at 480.
			child.layout(i * iWidth, 0, (i + 1) * iWidth, child.getMeasuredHeight());
		}
		if (changed) {
			// After a size change the scroll is reapplied so the current page stays in view. This
			// also corrects a setCurScreen made before the first layout, when getWidth() was still
			// 0.
			scrollTo(mCurScreen * iWidth, 0);
		}
	}

	/** Shows a page at once, without scrolling to it. */
	public void setCurScreen(int iScreen) {
		mScroller.forceFinished(true);
		setScreen(iScreen);
		scrollTo(mCurScreen * getWidth(), 0);
	}

	private void snapToScreen(int iScreen) {
		setScreen(iScreen);
		int iDelta = mCurScreen * getWidth() - getScrollX();
		// The duration is two ms per pixel left to travel, e.g. 960 ms for a 480 px gap, and zero
		// when already in place.
		mScroller.startScroll(getScrollX(), 0, iDelta, 0, Math.abs(iDelta) * 2);
		invalidate();
	}

	private void setScreen(int iScreen) {
		// Clamped to the pages that exist. The listener hears every call, even one that lands on
		// the same page.
		mCurScreen = Math.max(0, Math.min(iScreen, getChildCount() - 1));
		if (mItemSelectedListener != null) {
			mItemSelectedListener.onItemSelected(mCurScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps requesting frames until the Scroller reports it has finished.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is still running is taken over at once instead of
			// reaching the page's children.
			bDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				bDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bDragging = false;
			break;
		}
		return bDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops any snap so the finger takes over from the current position.
			mScroller.forceFinished(true);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float fVelocityX = mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, which reveals the previous page.
			if (fVelocityX > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (fVelocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Otherwise the nearest page wins by rounding: at width 480 a scroll of 250 gives
				// (250 + 240) / 480 = page 1. Math.max avoids dividing by zero before layout.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
			}
			// The tracker is released at the end of each gesture and obtained again on the next
			// event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			bDragging = false;
			break;
		}
		// Always consuming keeps the rest of the gesture coming here.
		return true;
	}
}
