// Stand-in for the floating-bubble library's manager (not served by any registry): puts views in
// the WindowManager as FloatingViews, snaps a released one to a side of the screen, and shows a
// trash target while one is dragged; dropped there, every view is removed.
package jp.co.recruit_lifestyle.android.floatingview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class b {
    /** Display modes for s(int). */
    private static final int DISPLAY_MODE_HIDE_ALWAYS = 2;
    /** Move directions for c_2.g. */
    private static final int MOVE_DIRECTION_LEFT = 1;
    private static final int MOVE_DIRECTION_RIGHT = 2;
    private static final int MOVE_DIRECTION_NONE = 3;
    private static final int MOVE_DIRECTION_THROWN = 5;
    /** Horizontal speed (px/s) above which a thrown view goes the way it was thrown. */
    private static final float THROW_VELOCITY = 1000f;

    /** Options for the floating views. */
    public static class c_2 {
        /** Shape of the view: 1.0 a circle. */
        public float a = 1.0f;
        /** How far (px) a snapped view reaches past the screen's side. */
        public int b;
        /** Start x from the left and y from the bottom; Integer.MIN_VALUE: right side, middle. */
        public int c = Integer.MIN_VALUE;
        public int d = Integer.MIN_VALUE;
        /** Where a released view goes: 0/4 nearest side, 1 left, 2 right, 3 stays, 5 thrown. */
        public int g;
        /** A thrown view follows its speed. */
        public boolean h = true;
        /** The first snap is animated. */
        public boolean i = true;
        /** No trash target. */
        public boolean j;
        /** Keeps clear of the soft keyboard. */
        public boolean k;
    }

    final a listener;
    final WindowManager windowManager;
    private final Context context;
    private final c_2 options;
    private final List<FloatingView> floatingViews = new ArrayList<>();
    private final FrameLayout trashLayout;
    private final ImageView fixedTrashIcon;
    private final ImageView actionTrashIcon;
    private final int trashSize;
    private int displayMode = 1;

    public b(Context context, a listener, c_2 options) {
        this.context = context;
        this.listener = listener;
        this.options = options;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        trashSize = (int) (64 * context.getResources().getDisplayMetrics().density);
        trashLayout = new FrameLayout(context);
        fixedTrashIcon = new ImageView(context);
        actionTrashIcon = new ImageView(context);
        actionTrashIcon.setVisibility(View.GONE);
        trashLayout.addView(fixedTrashIcon, new FrameLayout.LayoutParams(trashSize, trashSize, Gravity.CENTER));
        trashLayout.addView(actionTrashIcon, new FrameLayout.LayoutParams(trashSize, trashSize, Gravity.CENTER));
        trashLayout.setVisibility(View.GONE);
    }

    static int windowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /** Adds view to the screen inside a FloatingView. */
    public void j(View view) {
        if (floatingViews.isEmpty()) {
            WindowManager.LayoutParams trashParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, windowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            trashParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            trashParams.y = trashSize / 2;
            windowManager.addView(trashLayout, trashParams);
        }
        final FloatingView floatingView = new FloatingView(context, this);
        floatingView.addView(view);
        floatingView.setVisibility(displayMode == DISPLAY_MODE_HIDE_ALWAYS ? View.GONE : View.VISIBLE);
        floatingView.params.x = options.c == Integer.MIN_VALUE ? floatingView.getViewParentWidth() : options.c;
        floatingView.params.y = options.d == Integer.MIN_VALUE ? floatingView.getViewParentHeight() / 2 : options.d;
        windowManager.addView(floatingView, floatingView.params);
        floatingViews.add(floatingView);
        // Sizes are known once the view is laid out.
        floatingView.post(new Runnable() {
            @Override
            public void run() {
                snap(floatingView, 0, options.i);
            }
        });
    }

    /** Removes every floating view and the trash from the screen; a second call does nothing. */
    public void m() {
        for (FloatingView floatingView : floatingViews) {
            windowManager.removeView(floatingView);
        }
        if (!floatingViews.isEmpty()) {
            windowManager.removeView(trashLayout);
        }
        floatingViews.clear();
    }

    /** The trash icon shown while a dragged view is over it. */
    public void p(Drawable drawable) {
        actionTrashIcon.setImageDrawable(drawable);
    }

    /** 1 shows the floating views, 2 hides them. */
    public void s(int mode) {
        displayMode = mode;
        for (FloatingView floatingView : floatingViews) {
            floatingView.setVisibility(mode == DISPLAY_MODE_HIDE_ALWAYS ? View.GONE : View.VISIBLE);
        }
    }

    /** The trash icon shown while a view is dragged. */
    public void t(int resId) {
        fixedTrashIcon.setImageResource(resId);
    }

    void onDragStart() {
        if (!options.j) {
            trashLayout.setVisibility(View.VISIBLE);
        }
    }

    void onDrag(FloatingView floatingView) {
        boolean over = isOverTrash(floatingView);
        actionTrashIcon.setVisibility(over ? View.VISIBLE : View.GONE);
        fixedTrashIcon.setVisibility(over ? View.GONE : View.VISIBLE);
    }

    void onDrop(FloatingView floatingView, float velocityX) {
        trashLayout.setVisibility(View.GONE);
        boolean finishing = isOverTrash(floatingView);
        listener.e(finishing, floatingView.params.x, floatingView.params.y);
        if (finishing) {
            m();
            listener.f();
        } else {
            snap(floatingView, velocityX, true);
        }
    }

    /** The trash sits at the bottom centre, its centre trashSize above the screen's bottom. */
    private boolean isOverTrash(FloatingView floatingView) {
        if (options.j) {
            return false;
        }
        int centerX = floatingView.params.x + floatingView.getWidth() / 2;
        int centerY = floatingView.params.y + floatingView.getHeight() / 2;
        return Math.hypot(centerX - floatingView.getViewParentWidth() / 2.0, centerY - trashSize) < trashSize;
    }

    /** Moves the view to the side the options choose, then reports where it came to rest. */
    private void snap(final FloatingView floatingView, float velocityX, boolean animate) {
        int parentWidth = floatingView.getViewParentWidth();
        int left = -options.b;
        int right = parentWidth - floatingView.getWidth() + options.b;
        boolean nearestLeft = floatingView.params.x + floatingView.getWidth() / 2 < parentWidth / 2;
        int targetX;
        if (options.g == MOVE_DIRECTION_LEFT) {
            targetX = left;
        } else if (options.g == MOVE_DIRECTION_RIGHT) {
            targetX = right;
        } else if (options.g == MOVE_DIRECTION_NONE) {
            targetX = Math.max(left, Math.min(right, floatingView.params.x));
        } else if (options.g == MOVE_DIRECTION_THROWN && options.h && Math.abs(velocityX) > THROW_VELOCITY) {
            targetX = velocityX < 0 ? left : right;
        } else {
            targetX = nearestLeft ? left : right;
        }
        floatingView.params.y = Math.max(0, Math.min(floatingView.getViewParentHeight() - floatingView.getHeight(), floatingView.params.y));
        if (!animate) {
            floatingView.params.x = targetX;
            moved(floatingView);
            rested(floatingView);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(floatingView.params.x, targetX);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                floatingView.params.x = (Integer) animation.getAnimatedValue();
                moved(floatingView);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rested(floatingView);
            }
        });
        animator.start();
    }

    private void moved(FloatingView floatingView) {
        if (floatingViews.contains(floatingView)) {
            windowManager.updateViewLayout(floatingView, floatingView.params);
        }
    }

    private void rested(FloatingView floatingView) {
        if (floatingViews.contains(floatingView)) {
            listener.b(floatingView, floatingView.params.x, floatingView.params.y);
        }
    }
}
