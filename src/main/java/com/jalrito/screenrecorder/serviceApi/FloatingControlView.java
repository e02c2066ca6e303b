/*
 * Shows a floating path menu as an overlay window owned by a ControlService. The window is added
 * at 1x1 pixels. expandMenu widens it to full screen and then posts m(true), and when a menu
 * animation ends with k() false the window shrinks back and the service reduces its chat head.
 * Clicks on the root view go to the service's toggleMenu. updateMenuPosition sorts the target
 * point into a 3x3 grid cell, picks the arc for that cell and places the menu over the target
 * through its margins.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.jalrito.screenrecorder.R;

import jp.co.recruit_lifestyle.android.floatingview.PathMenuLayout;

public class FloatingControlView {

    // 1..9: cell of a 3x3 screen grid, row by row from the top left
    private int arcPosition;

    private final ControlService service;

    public FloatingControlView(ControlService service) {
        this.service = service;
        initView(service);
    }

    private WindowManager windowManager;

    private FrameLayout rootLayout;
    private PathMenuLayout menuLayout;

    private WindowManager.LayoutParams layoutParams;

    /**
     * Both variants are non-focusable and anchored top-start, so the menu margins count from the
     * window's top-left corner; only the size differs: full screen when wantFullScreen is true,
     * 1x1 otherwise.
     */
    private void updateLayoutParams(boolean wantFullScreen) {
        if (wantFullScreen) {
            layoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, windowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.START;
        }
        else {
            layoutParams = new WindowManager.LayoutParams(1, 1,
                    windowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            layoutParams.gravity = Gravity.TOP | Gravity.START;
        }
    }

    /**
     * API 25 and below use TYPE_PRIORITY_PHONE, and API 26 onward use TYPE_APPLICATION_OVERLAY,
     * the type apps may use for overlays from that level.
     */
    public static int windowType() {
        // overlay window type for the running API level
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        }
        else {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
    }

    private void initView(final ControlService service) {

        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        LayoutInflater layoutInflater = LayoutInflater.from(service);
        // Inflated with a null parent because the view becomes a window root through addView.
        rootLayout = (FrameLayout) layoutInflater.inflate(R.layout.control_fab_service2, null);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Exceptions from toggleMenu are only logged, so a click does not propagate
                    // them.
                    FloatingControlView.this.service.toggleMenu();
                }
                catch (Exception e) {
                    Log.d(getClass().getSimpleName(), e.getMessage());
                }
            }
        });


        // The sizes below are dp converted with the system density: at density 2.0 the minimum
        // radius is 120 px and each child 80 px.
        menuLayout = (PathMenuLayout) rootLayout.findViewById(R.id.item_layout);

        // MenuItem radius
        menuLayout.setMinRadius((int) (60f * Resources.getSystem().getDisplayMetrics().density));
        // Child size
        menuLayout.setChildSize((int)(40f * Resources.getSystem().getDisplayMetrics().density));
        // Rotation enable
        menuLayout.setRotateAnime(true);
        // Listen animation end
        menuLayout.setOnListenAnimationEnd(new PathMenuLayout.b() {
            @Override
            public void a() {
                // When k() is false after an animation ends, the window goes back to 1x1 and the
                // service reduces the chat head.
                if(!menuLayout.k()) {
                    updateLayout(false);
                    FloatingControlView.this.service.reduceChatHead(true);
                }
            }
        });

        // The window starts at 1x1 so that it covers almost nothing of the screen until expandMenu
        // widens it.
        updateLayoutParams(false);

        windowManager.addView(rootLayout, layoutParams);
    }

    public void removeFromWindow() {
        if (windowManager != null) {
            windowManager.removeView(rootLayout);
        }
    }

    public FrameLayout getRootLayout() {
        return rootLayout;
    }

    public PathMenuLayout getMenuLayout() {
        return menuLayout;
    }

    public boolean isMenuExpanded() {
        return menuLayout.k();
    }

    public void updateMenuPosition(int targetCenterX, int targetCenterY, int targetOuterWidth, int targetOuterHeight, int selfWidth, int selfHeight) {

        // Each side is tested against menuLayout.i. The left test comes first, so a target close
        // to both side edges counts as left. For example, with i = 200 and targetCenterX = 100, it
        // falls in the left column.
        if(targetCenterX < menuLayout.i){
            // Rows use the same rule, with top tested before bottom. Example: with i = 200, outer
            // height 1920 and centre Y 1800, 1920 − 1800 = 120 < 200 gives the bottom row, so a
            // left target becomes cell 7.
            if(targetCenterY < menuLayout.i){
                arcPosition = 1;
            }else if(targetOuterHeight - targetCenterY < menuLayout.i){
                arcPosition = 7;
            }else{
                arcPosition = 4;
            }
        }else if(targetOuterWidth - targetCenterX < menuLayout.i){
            if(targetCenterY < menuLayout.i){
                arcPosition = 3;
            }else if(targetOuterHeight - targetCenterY < menuLayout.i){
                arcPosition = 9;
            }else{
                arcPosition = 6;
            }
        }else{
            if(targetCenterY < menuLayout.i){
                arcPosition = 2;
            }else if(targetOuterHeight - targetCenterY < menuLayout.i){
                arcPosition = 8;
            }else{
                arcPosition = 5;
            }
        }

        // The cast requires menuLayout's layout params to be FrameLayout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuLayout.getLayoutParams();

        // Corner arcs span 90 degrees, the side and top or bottom centre arcs 120, and the centre
        // arc the full 360; right-hand cells run from a larger to a smaller angle, such as 240 to
        // 120 for cell 6.
        switch (arcPosition){
            case 1: // left top
                menuLayout.setArc(0f, 90f, arcPosition);
                break;
            case 4: // left center
                menuLayout.setArc(300f, 420f, arcPosition);
                break;
            case 7: // left bottom
                menuLayout.setArc(270f, 360f, arcPosition);

                break;
            case 3: // right top
                menuLayout.setArc(180f, 90f, arcPosition);
                break;
            case 6: // right center
                menuLayout.setArc(240f, 120f, arcPosition);
                break;
            case 9: // right bottom
                menuLayout.setArc(270f, 180f, arcPosition);
                break;
            case 2: // center top
                menuLayout.setArc(30f, 150f, arcPosition);
                break;
            case 8: // center bottom
                menuLayout.setArc(210f, 330f, arcPosition);
                break;

            case 5: // center
                menuLayout.setArc(0f, 360f, arcPosition);
                break;

        }

        // Centres the menu on the target; menuLayout.n and menuLayout.o are its centre in the menu.
        params.setMargins(targetCenterX - menuLayout.n, targetCenterY - menuLayout.o, 0, 0);

        // Example: centre (500, 900) with n = o = 150 gives left and top margins of 350 and 750.
        menuLayout.setLayoutParams(params);
        menuLayout.requestLayout();
    }
    public void expandMenu() {
        updateLayout(true);
        // m(true) is posted so that it runs on a later turn of the UI message queue, after the
        // window has been resized.
        menuLayout.post(new Runnable() {
            @Override
            public void run() {
                menuLayout.m(true);
            }
        });
    }

    /**
     * layoutParams is rebuilt on every call and applied to the window only when the window manager
     * and root view exist.
     */
    public void updateLayout(boolean expandToWindowEdges) {
        updateLayoutParams(expandToWindowEdges);
        if(windowManager != null && rootLayout != null) {
            windowManager.updateViewLayout(rootLayout, layoutParams);
        }
    }
}
