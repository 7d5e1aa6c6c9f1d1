/*
 * Follows one gesture across many onTouch calls. ACTION_DOWN records the start and the row under
 * the finger. ACTION_MOVE turns the gesture into a swipe once it goes sideways past the touch
 * slop. ACTION_UP or ACTION_CANCEL puts the row back and decides whether to dismiss it. While a
 * swipe runs, the list is told not to intercept and is sent a cancel, so its own press is dropped.
 * The pause only works if the list also uses the listener from makeScrollListener.
 */
package com.evnovo.hogtools;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the rows of a ListView be swiped away sideways. A row dragged sideways past a third of the
 * list's width is handed to DismissCallbacks.onDismiss, if canDismiss allows it; a shorter drag
 * puts it back. The listener pauses while the list scrolls (see makeScrollListener).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Platform touch slop in pixels. Sideways movement up to this distance does not yet count as a
     * swipe.
     */
    private final int mSlop;
    /**
     * True only while the user drags the list to scroll, so a row under the finger is not swiped
     * during a scroll.
     */
    private boolean mPaused = false;
    private float mDownX;
    private float mDownY;
    private int mDownPosition = ListView.INVALID_POSITION;
    /**
     * The row being dragged. It is null when the touch began off a row, on a row canDismiss
     * refused, or while paused, so later MOVE events are ignored.
     */
    private View mDownView = null;
    private boolean mSwiping = false;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownView = null;
                if (mPaused) {
                    return false;
                }
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                // pointToPosition takes view-relative coordinates, while the saved start uses raw
                // screen coordinates. Later steps only compare raw values with each other.
                mDownPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (mDownPosition != ListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                    // The child index is the adapter position minus the first visible position.
                    // Position 12 with position 10 first visible is child 2.
                    mDownView = mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mDownView == null || mPaused) {
                    return false;
                }
                float deltaX = event.getRawX() - mDownX;
                // A swipe starts only when horizontal travel exceeds both the slop and the
                // vertical travel, so a mostly vertical drag stays a scroll.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getRawY() - mDownY)) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // A copy of the event with action CANCEL makes the ListView drop its pending
                    // press, so lifting after a swipe does not also click the row. The copy is
                    // recycled after use.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // The row follows the finger, and returning true consumes the event.
                    mDownView.setTranslationX(deltaX);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean swiped = mSwiping;
                if (mSwiping) {
                    // The row snaps back either way. Removing it from the data is left to
                    // onDismiss.
                    mDownView.setTranslationX(0);
                    // Integer division. On a 1080-pixel-wide list, a dismiss needs more than 360
                    // pixels of travel.
                    boolean farEnough = Math.abs(event.getRawX() - mDownX) > mListView.getWidth() / 3;
                    // A cancelled gesture never dismisses, however far it went.
                    if (farEnough && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        mCallbacks.onDismiss(mListView, new int[]{mDownPosition});
                    }
                }
                mSwiping = false;
                mDownView = null;
                mDownPosition = ListView.INVALID_POSITION;
                // Returns true only for gestures that became swipes, so a plain tap still reaches
                // the list.
                return swiped;
        }
        return false;
    }
}
