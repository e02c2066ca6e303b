/*
 * Turns raw touches on a view into swipe, tap, double-tap and long-press callbacks. onTouch feeds
 * each event to a GestureDetector whose inner listener classifies the gesture and calls the empty
 * public hooks, which a subclass overrides to act on them.
 */
package com.jalrito.screenrecorder.tool;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureHandler implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public GestureHandler(Context mContext) {
        gestureDetector = new GestureDetector(mContext, new GestureListener());
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes onTouch report the down event as consumed. The view then keeps
            // delivering the move and up events the detector needs for flings and taps.
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            GestureHandler.this.onDoubleTap();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception here is printed and swallowed, so a failing swipe hook does not
            // propagate out of touch handling.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger axis decides the direction. Both distance and velocity on that axis
                // must exceed 100, e.g. dx 150, dy 40, vx 300 gives a right swipe, while dx 80
                // gives nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            // Returns false whether or not a swipe was reported.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            GestureHandler.this.onLongPress();
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The detector reports the up of the first tap of a double tap here too, so a double
            // tap also calls onSingleTap first.
            onSingleTap();
            return super.onSingleTapUp(e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    public void onSingleTap() {
    }

    public void onDoubleTap() {
    }

    public void onLongPress() {
    }
}
