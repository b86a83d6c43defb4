/*
 * Shows at most two adapter items as stacked child views and drags the top one by the finger.
 * Touch handling sets the shared state mDownX, mDownY and mDragging; releasing decides between a
 * click, a fling and a spring back. A fling animates the card off screen, then calls
 * removeFirstObjectInAdapter and the exit callback, then refresh. Refresh runs on setAdapter, on
 * every adapter change and after each fling, so it is the only place mTopCard is set to a live
 * card.
 */
package com.syrarel.umooctea.widget.flingswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stack of cards taken from the front of an adapter. The top card follows the finger; let go past
 * a quarter of the width it flies out to that side and the fling listener is told, otherwise it
 * springs back. A tap on the top card reports a click on adapter position 0.
 */
public class SwipeFlingAdapterView extends FrameLayout {

	public interface OnItemClickListener {
		void onItemClicked(int itemPosition, Object dataObject);
	}

	public interface onFlingListener {
		void removeFirstObjectInAdapter();

		void onLeftCardExit(Object dataObject);

		void onRightCardExit(Object dataObject);

		void onAdapterAboutToEmpty(int itemsInAdapter);

		void onScroll(float scrollProgressPercent);
	}

	/**
	 * Also the size of the recycle array in refresh, which holds this many children because
	 * refresh never adds more.
	 */
	private static final int MAX_VISIBLE = 2;
	private Adapter mAdapter;
	private OnItemClickListener mOnItemClickListener;
	private onFlingListener mFlingListener;
	private View mTopCard;
	private float mDownX, mDownY;
	private boolean mDragging;
	/**
	 * Horizontal distance in pixels the finger must travel before a touch counts as a drag and not
	 * a tap.
	 */
	private final int mTouchSlop;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}

		@Override
		public void onInvalidated() {
			refresh();
		}
	};

	public SwipeFlingAdapterView(Context context) {
		this(context, null);
	}

	public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Moves the observer from the old adapter to the new one so that only changes in the current
	 * adapter rebuild the stack.
	 */
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		refresh();
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setFlingListener(onFlingListener listener) {
		mFlingListener = listener;
	}

	/** Rebuilds the stack; the last child is the top card, adapter position 0. */
	private void refresh() {
		// Child i is stored at the adapter position it showed: with two children, child 0 (the
		// bottom card, position 1) goes to slot 1 and child 1 (the top) to slot 0, so getView gets
		// back the view it made before for that position.
		View[] recycled = new View[MAX_VISIBLE];
		int children = getChildCount();
		for (int i = 0; i < children; i++) {
			recycled[children - 1 - i] = getChildAt(i);
		}
		removeAllViews();
		int count = mAdapter == null ? 0 : Math.min(mAdapter.getCount(), MAX_VISIBLE);
		// Adds from the highest position down, so position 0 is added last and drawn on top.
		for (int position = count - 1; position >= 0; position--) {
			View card = mAdapter.getView(position, recycled[position], this);
			// Resets any drag offset or rotation left on a reused view.
			card.setTranslationX(0);
			card.setTranslationY(0);
			card.setRotation(0);
			addView(card);
		}
		mTopCard = count > 0 ? getChildAt(getChildCount() - 1) : null;
		// Fires on every rebuild while two or fewer items remain, including zero, so the listener
		// can load more before the stack runs out.
		if (mFlingListener != null && mAdapter != null && mAdapter.getCount() <= MAX_VISIBLE) {
			mFlingListener.onAdapterAboutToEmpty(mAdapter.getCount());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mTopCard == null) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			mDragging = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mTopCard == null) {
			return false;
		}
		// After an intercept, mDownX comes from the DOWN seen in onInterceptTouchEvent, so dx is
		// measured from where the finger first landed.
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(dx) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				mTopCard.setTranslationX(dx);
				mTopCard.setTranslationY(ev.getY() - mDownY);
				// Tilt grows with the drag: on a 400 px wide view a 200 px drag tilts the card 7.5
				// degrees.
				mTopCard.setRotation(15 * dx / getWidth());
				if (mFlingListener != null) {
					// Reaches plus or minus 1 at a quarter of the width, the same distance that
					// triggers a fling: width 400 and dx 50 gives 0.5.
					mFlingListener.onScroll(Math.max(-1f, Math.min(1f, dx * 4 / getWidth())));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				if (mOnItemClickListener != null) {
					// A release without a drag is a tap, always reported as position 0, the top
					// card.
					mOnItemClickListener.onItemClicked(0, mAdapter.getItem(0));
				}
			} else if (Math.abs(dx) > getWidth() / 4f) {
				flingOut(dx < 0);
			} else {
				springBack();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			springBack();
			break;
		}
		return true;
	}

	private void springBack() {
		// Clearing the listener stops an earlier fling listener from firing when this animation
		// ends.
		mTopCard.animate().setListener(null).translationX(0).translationY(0).rotation(0)
				.setDuration(200);
		if (mFlingListener != null) {
			mFlingListener.onScroll(0);
		}
	}

	private void flingOut(final boolean left) {
		final View card = mTopCard;
		final Object data = mAdapter.getItem(0);
		// No card takes touches until the stack is rebuilt.
		mTopCard = null;
		// Moves the card two widths to the chosen side, which puts it fully off screen whatever
		// its drag offset.
		card.animate().translationX(left ? -2 * getWidth() : 2 * getWidth()).setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The view may be reused by refresh, so its later animations must not call
						// this listener again.
						card.animate().setListener(null);
						if (mFlingListener != null) {
							// The listener drops the item before refresh reads the adapter, so
							// position 0 is then the next card.
							mFlingListener.removeFirstObjectInAdapter();
							if (left) {
								mFlingListener.onLeftCardExit(data);
							} else {
								mFlingListener.onRightCardExit(data);
							}
						}
						refresh();
					}
				});
	}
}
