/*
 * Turns raw touches into swipe callbacks: onTouch feeds every event to a GestureDetector, whose
 * listener sorts each fling by its main axis and calls onSwipeLeft, onSwipeRight or onSwipeDown.
 * The three callbacks do nothing here, so a subclass overrides the ones it needs.
 */
package com.prilenex.woodz.interfaces;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports flings down, left and right.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Least travel in pixels along the fling's main axis; shorter flings are ignored.
     */
    public static final int SWIPE_DISTANCE = 100;
    /**
     * Least speed in pixels per second along that axis.
     */
    public static final int SWIPE_VELOCITY = 100;

    public final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to see the rest of the gesture,
                // the fling included.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without the start event no distance can be measured, so the fling is not
                // handled.
                if (e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // A tie between |dx| and |dy| counts as vertical. E.g. dx -150, dy 40, velocityX
                // -800 passes both thresholds and calls onSwipeLeft.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                        return false;
                    }
                    if (dx > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
                // dy is compared without abs, so only a downward fling of at least 100 px counts;
                // any upward fling returns false.
                if (dy < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                    return false;
                }
                onSwipeDown();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
