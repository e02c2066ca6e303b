// Stand-in for the floating-bubble library's listener (not served by any registry).
package jp.co.recruit_lifestyle.android.floatingview;

import android.view.MotionEvent;

public interface a {
    /** The floating view was clicked. */
    void a();

    /** The floating view came to rest at x (from the left) and y (from the bottom). */
    void b(FloatingView floatingView, int x, int y);

    /** The floating view was long-pressed. */
    void c();

    /** Every touch event on the floating view. */
    void d(MotionEvent event);

    /** A drag ended at x, y; isFinishing when it ended on the trash. */
    void e(boolean isFinishing, int x, int y);

    /** The floating views were dropped on the trash and removed. */
    void f();

    /** The floating view was clicked twice in quick succession. */
    void g();
}
