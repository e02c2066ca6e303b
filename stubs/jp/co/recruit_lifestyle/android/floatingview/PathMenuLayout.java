// Stand-in for the floating-bubble library's arc menu (not served by any registry): its children
// are menu items laid out on an arc around the layout's centre; switching the state opens or
// closes them with an animation from and to the centre.
package jp.co.recruit_lifestyle.android.floatingview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PathMenuLayout extends ViewGroup {
    /** How far the items reach from the centre: radius plus one item. */
    public int i;
    /** The centre's distance from the layout's left and top sides. */
    public int n;
    public int o;

    private int minRadius;
    private int childSize;
    private boolean rotateAnime;
    private float fromDegrees = 0f;
    private float toDegrees = 360f;
    private boolean expanded;
    private b listener;

    /** Told when opening or closing has finished. */
    public interface b {
        void a();
    }

    public PathMenuLayout(Context context) {
        this(context, null);
    }

    public PathMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setVisibility(View.INVISIBLE);
        }
    }

    public void setMinRadius(int minRadius) {
        this.minRadius = minRadius;
        updateReach();
    }

    public void setChildSize(int childSize) {
        this.childSize = childSize;
        updateReach();
    }

    private void updateReach() {
        i = minRadius + childSize;
        n = i;
        o = i;
        requestLayout();
    }

    public void setRotateAnime(boolean rotateAnime) {
        this.rotateAnime = rotateAnime;
    }

    public void setOnListenAnimationEnd(b listener) {
        this.listener = listener;
    }

    /** Angles in degrees, 0 pointing right and 90 down; position is the screen cell (1..9). */
    public void setArc(float fromDegrees, float toDegrees, int position) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        requestLayout();
    }

    /** Whether the items are open. */
    public boolean k() {
        return expanded;
    }

    /** Opens the items when closed and closes them when open. */
    public void m(boolean showAnimation) {
        expanded = !expanded;
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setVisibility(View.VISIBLE);
        }
        if (!showAnimation) {
            finishSwitch();
            return;
        }
        ValueAnimator animator = expanded ? ValueAnimator.ofFloat(0f, 1f) : ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float opened = (Float) animation.getAnimatedValue();
                for (int index = 0; index < getChildCount(); index++) {
                    View child = getChildAt(index);
                    child.setTranslationX((1f - opened) * (n - (child.getLeft() + childSize / 2)));
                    child.setTranslationY((1f - opened) * (o - (child.getTop() + childSize / 2)));
                    if (rotateAnime) {
                        child.setRotation(opened * 360f);
                    }
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishSwitch();
            }
        });
        animator.start();
    }

    private void finishSwitch() {
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            child.setTranslationX(0f);
            child.setTranslationY(0f);
            child.setRotation(0f);
            child.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
        }
        if (listener != null) {
            listener.a();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childSpec = MeasureSpec.makeMeasureSpec(childSize, MeasureSpec.EXACTLY);
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).measure(childSpec, childSpec);
        }
        setMeasuredDimension(2 * i, 2 * i);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        float span = toDegrees - fromDegrees;
        // A full circle has no end item; an open arc puts items on both its ends.
        float step = Math.abs(span) >= 360f ? span / count : (count > 1 ? span / (count - 1) : 0f);
        float start = count > 1 || Math.abs(span) >= 360f ? fromDegrees : fromDegrees + span / 2;
        for (int index = 0; index < count; index++) {
            double angle = Math.toRadians(start + index * step);
            int centerX = n + (int) Math.round(minRadius * Math.cos(angle));
            int centerY = o + (int) Math.round(minRadius * Math.sin(angle));
            getChildAt(index).layout(centerX - childSize / 2, centerY - childSize / 2,
                    centerX + childSize / 2, centerY + childSize / 2);
        }
    }
}
