// Stand-in for the floating-bubble library's FloatingView (not served by any registry): a window
// holding one view that is clicked or dragged; the manager b snaps it to a side when let go.
package jp.co.recruit_lifestyle.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FloatingView extends FrameLayout {
    private final b manager;
    /** x from the left edge, y from the bottom edge of the screen. */
    final WindowManager.LayoutParams params;
    private final DisplayMetrics metrics = new DisplayMetrics();
    private final int touchSlop;
    private float downRawX, downRawY;
    private int downX, downY;
    private boolean dragging, longPressed;
    private long lastClickTime;
    private VelocityTracker velocityTracker;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            manager.listener.c();
        }
    };

    FloatingView(Context context, b manager) {
        super(context);
        this.manager = manager;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, b.windowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
    }

    public int getViewParentWidth() {
        manager.windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public int getViewParentHeight() {
        manager.windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        manager.listener.d(event);
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // The view moves under the finger, so speed is measured on screen coordinates.
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        velocityTracker.addMovement(screenEvent);
        screenEvent.recycle();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = params.x;
                downY = params.y;
                dragging = false;
                longPressed = false;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    removeCallbacks(longPress);
                    manager.onDragStart();
                }
                if (dragging) {
                    params.x = downX + (int) dx;
                    params.y = downY - (int) dy;
                    manager.windowManager.updateViewLayout(this, params);
                    manager.onDrag(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    manager.onDrop(this, velocityX);
                } else if (!longPressed && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        manager.listener.a();
        long now = SystemClock.uptimeMillis();
        if (lastClickTime > 0 && now - lastClickTime < ViewConfiguration.getDoubleTapTimeout()) {
            manager.listener.g();
        }
        lastClickTime = now;
        return true;
    }
}
