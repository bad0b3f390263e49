/*
 * Shows or hides a row's last child on a horizontal swipe, measured from the touch's down point to
 * its up point.
 */
package com.pellarel.perfect.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView whose row shows its last child, the delete view, under a swipe to the left and hides
 * it under a swipe to the right.
 */
public class SlideListView extends ListView {
    /**
     * Set on ACTION_DOWN. The up handler measures the swipe from here and acts on the row under
     * this point, not under the release point.
     */
    private float downX, downY;

    public SlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            int position = pointToPosition((int) downX, (int) downY);
            // The swipe counts only on a real row, and only when it is more horizontal than
            // vertical and longer than the touch slop. For example, dx -40, dy 10 and slop 16 show
            // the view, while dx 40 hides it.
            if (position != INVALID_POSITION && Math.abs(dx) > Math.abs(ev.getY() - downY)
                    && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // Child indexes count from the first visible row: position 12 with row 10 at the
                // top is child 2. Each row must be a ViewGroup for this cast.
                ViewGroup row = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
                row.getChildAt(row.getChildCount() - 1).setVisibility(dx < 0 ? VISIBLE : GONE);
                // Returning without calling super keeps ListView from also handling this ACTION_UP
                // as a tap on the row.
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }
}
