/*
 * Builds and runs the control menu for an on-screen drawing overlay. The constructor finds the
 * drawing view in drawLayout and the buttons in menuLayout, applies stored settings, and attaches
 * listeners. The brush, eraser and color buttons get separate listener classes, which reach back
 * into this object's package-private fields for the service, settings, drawing view and button
 * frames. Showing and hiding the menu goes through showMenu and hideMenu, which swap the full menu
 * with a small header and tell the service; expand and collapse add a circular animation on API 21
 * and up. A shake detector, created once draw-mode or menu-bar shaking is on, toggles the drawing
 * or the menu, and release() unregisters it.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.advertisement.paging.AdFetcher;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.screenrecorder.tool.DrawingView;
import com.jalrito.screenrecorder.tool.ShakeDetector;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.util.ArrayList;
import java.util.List;

public class ScreenDrawController {

    /**
     * Owner of the overlay. It is the context for dialogs and toasts and is told when the menu or
     * the drawing is shown or hidden.
     */
    final MainService service;
    /**
     * Shared store, read and written by every listener in this package through this field.
     */
    final SettingsStore settings;
    /**
     * Found in drawLayout and used without a null check in the constructor, so that layout must
     * contain it.
     */
    final DrawingView drawView;
    /**
     * The color, brush and eraser buttons may be null when menuLayout lacks them. Their parent
     * FrameLayouts carry a GradientDrawable background that serves as a colored state marker.
     */
    final ImageView colorEditButton;
    final ImageView brushButton;
    final ImageView eraserButton;
    private final NestedScrollView menuView;
    private final ImageView collapseButton;
    private final FrameLayout headerMenu;
    private final ImageView cornerButton;
    private final ImageView redoButton;
    private final ImageView visibleButton;
    private final ImageView vibrationButton;
    /**
     * Created lazily by updateShakeDetector and cleared by release().
     */
    private ShakeDetector shakeDetector;
    /**
     * Checkboxes of the shake dialog. They are reassigned each time the dialog opens and read by
     * applyMenuOptions.
     */
    private CheckBox drawingModeBox;
    private CheckBox menuBarBox;
    private CheckBox hiddenMenuBarBox;
    private ImageView closeButton;

    /**
     * Most buttons are optional and are only wired when found in menuLayout. menuView, headerMenu,
     * collapseButton and visibleButton are used directly, so both layouts must contain them.
     */
    public ScreenDrawController(final MainService service, final View drawLayout, final View menuLayout) {
        super();

        this.service = service;

        // A store on the service; the listener classes use this instance instead of creating their
        // own.
        this.settings = new SettingsStore(service);

        this.drawView = (DrawingView) drawLayout.findViewById(R.id.draw_view);

        this.menuView = (NestedScrollView) menuLayout.findViewById(R.id.menuView);

        this.headerMenu = (FrameLayout) menuLayout.findViewById(R.id.headerMenu);

        // The header is the collapsed form of the menu, so tapping it expands the menu.
        this.headerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandMenu();
            }
        });

        // The menu starts collapsed only when both the menu-bar shake option and the
        // default-hidden option are on. Only menuView is hidden here; headerMenu keeps the
        // visibility from its layout.
        if(this.settings.getToggleMenuBar() && this.settings.getDefaultHiddenMenuBar()) {
            this.menuView.setVisibility(View.GONE);
        }

        // One list is shared by the brush, eraser and color listeners, so a stored index selects
        // the same pixel size everywhere.
        final List<Integer> sizes = SizeUtils.getSizes();

        // The overlay starts in drawing mode with the stored pencil color and size, which matches
        // the brush frame tinted green and the eraser frame tinted red below.
        this.drawView.setdraw(this.settings.getPencilColor(), SizeUtils.getSize(sizes, this.settings.getPencilSize()));

        this.collapseButton = (ImageView) menuLayout.findViewById(R.id.menu2);
        // Tapping it runs the animated collapse; a tap on the header reverses it.
        this.collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                collapseMenu();
            }
        });

        // Optional button that opens a dialog with left and right choices. Each choice stores a
        // code through setCornerPencilControl and asks the service to set up the control layout
        // again.
        this.cornerButton = (ImageView) menuLayout.findViewById(R.id.corner);
        if (this.cornerButton != null) {
            this.cornerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // The ad is optional. The OK-only dialog frees it through onAny, and an ad
                        // tap frees it through the click listener.
                        final NativeAdLoader adLoader = AdFetcher.getInstance(service.getApplicationContext()).obtainAd(NativeAdLoader.AdStyle.NOBANNER);
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(service);
                        builder.cancelable(false);
                        builder.theme(Theme.DARK);
                        builder.customView(R.layout.corner_dialog, true);
                        builder.positiveText(android.R.string.ok);
                        builder.onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(final MaterialDialog dialog, final DialogAction which) {
                                DebugLog.verbose(getClass().getCanonicalName(), "onAny");
                                if (adLoader != null)
                                    adLoader.destroy();
                            }
                        });
                        final MaterialDialog dialog = builder.build();
                        if (adLoader != null) {
                            FrameLayout ad_layout = (FrameLayout) dialog.getCustomView().findViewById(R.id.ad_layout);
                            View adView = adLoader.showAd();
                            // Tapping the ad closes the dialog, which runs no button callback,
                            // so the ad is freed here. A failure is only logged.
                            adLoader.setClickListener(() -> {
                                try {
                                    dialog.dismiss();
                                    adLoader.destroy();
                                } catch (Exception e) {
                                    MainApplication.logException(e);
                                }
                            });

                            if (ad_layout != null && adView != null) {
                                ad_layout.removeAllViews();
                                ad_layout.addView(adView);
                            }
                        }
                        dialog.getCustomView().setPadding(0, 0, 0, 0);
                        // The window type is set before show() so the dialog can appear from the
                        // service.
                        dialog.getWindow().setType(MainService.overlayWindowType());
                        dialog.show();
                        final View view = dialog.getCustomView();
                        // Left stores 2 and right stores 4. The dialog stays open after either tap
                        // and closes only on OK or an ad tap.
                        final ImageButton leftButton = (ImageButton) view.findViewById(R.id.left);
                        leftButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                settings.setCornerPencilControl(2);
                                service.setupPencilControlLayout(true);
                            }
                        });
                        final ImageButton rightButton = (ImageButton) view.findViewById(R.id.right);
                        rightButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                settings.setCornerPencilControl(4);
                                service.setupPencilControlLayout(true);
                            }
                        });
                    } catch (Exception e) {
                        // A failure here is logged and the tap has no further effect.
                        MainApplication.logException(e);
                    }
                }
            });
        }

        this.colorEditButton = (ImageView) menuLayout.findViewById(R.id.color_edit);
        if (this.colorEditButton != null) {
            // The color button's frame shows the stored pencil color from the start.
            final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.colorEditButton.getParent()).getBackground();
            drawable.setColor(this.settings.getPencilColor());
            ((FrameLayout) this.colorEditButton.getParent()).setBackground(drawable);
            this.colorEditButton.setOnClickListener(new ColorButtonListener(this, sizes));
        }

        this.brushButton = (ImageView) menuLayout.findViewById(R.id.brush);
        if (this.brushButton != null) {
            // The brush starts as the active tool, shown in green; the drawable is changed in
            // place.
            final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.brushButton.getParent()).getBackground();
            drawable.setColor(ContextCompat.getColor(service, R.color.fab_clans_green));
            this.brushButton.setOnClickListener(new BrushButtonListener(this, sizes));
        }

        this.eraserButton = (ImageView) menuLayout.findViewById(R.id.eraser);
        if (this.eraserButton != null) {
            final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.eraserButton.getParent()).getBackground();
            // The eraser starts inactive, shown in red, the opposite of the brush.
            drawable.setColor(ContextCompat.getColor(service, R.color.fab_clans_red));
            ((FrameLayout) this.eraserButton.getParent()).setBackground(drawable);
            this.eraserButton.setOnClickListener(new EraserButtonListener(this, sizes));
        }

        // Undo, redo and clear call straight through to the drawing view, and each is wired only
        // if found.
        final ImageView undoButton = (ImageView) menuLayout.findViewById(R.id.undo);
        if (undoButton != null)
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    drawView.undo();
                }
            });
        this.redoButton = (ImageView) menuLayout.findViewById(R.id.redo);
        if (this.redoButton != null)
            this.redoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    drawView.redo();
                }
            });
        final ImageView clearButton = (ImageView) menuLayout.findViewById(R.id.clear);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    drawView.clear();
                }
            });
        }
        // The icon and tint show what a tap would do. While the drawing is visible the button
        // shows the hide icon on green; while it is hidden it shows the show icon on red. These
        // are the same pairs that hideDrawing and showDrawing set.
        this.visibleButton = (ImageView) menuLayout.findViewById(R.id.visible);
        if (this.drawView.getVisibility() == View.VISIBLE) {
            this.visibleButton.setImageResource(R.drawable.ic_visibility_off_white_24dp);
            final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.visibleButton.getParent()).getBackground();
            drawable.setColor(ContextCompat.getColor(service, R.color.fab_clans_green));
        } else {
            this.visibleButton.setImageResource(R.drawable.ic_visibility_white_24dp);
            final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.visibleButton.getParent()).getBackground();
            drawable.setColor(ContextCompat.getColor(service, R.color.fab_clans_red));
        }
        if (this.visibleButton != null) {
            // Tapping toggles the drawing through the same methods a shake uses.
            this.visibleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (drawView.getVisibility() == View.VISIBLE) {
                        hideDrawing();
                    } else {
                        showDrawing();
                    }
                }
            });
        }

        // Optional button for the shake options. The close button, the shake detector and the
        // vibration-button visibility are all set up inside this block, so none of them is handled
        // when menuLayout lacks this button.
        this.vibrationButton = (ImageView) menuLayout.findViewById(R.id.vibration);
        if (this.vibrationButton != null) {
            this.vibrationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final List<Integer> selectedItemIds = new ArrayList<>();
                    if (settings.getToggleDrawMode()) {
                        selectedItemIds.add(0);
                    }
                    if (settings.getToggleMenuBar()) {
                        selectedItemIds.add(1);
                    }
                    if (settings.getDefaultHiddenMenuBar()) {
                        selectedItemIds.add(2);
                    }

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(service);
                    // The dialog is not cancelable and has only a Done button. Each checkbox
                    // change is saved at once, so Done only closes the dialog.
                    builder.cancelable(false);
                    builder.title(R.string.shake_device);
                    builder.theme(Theme.DARK);
                    builder.customView(R.layout.shake_device_dialog, true);
                    builder.positiveText(R.string.md_done_label);

                    final MaterialDialog dialog = builder.build();
                    // The window type is set before show(), as for the other overlay dialogs.
                    dialog.getWindow().setType(MainService.overlayWindowType());
                    dialog.show();
                    View view = dialog.getCustomView();
                    // Draw mode and menu bar exclude each other: checking one unchecks the other.
                    // Every change is saved at once through applyMenuOptions. Each box takes its
                    // stored state before its listener is attached, so opening the dialog saves
                    // nothing.
                    drawingModeBox = (CheckBox) view.findViewById(R.id.drawingMode);
                    drawingModeBox.setChecked(settings.getToggleDrawMode());
                    drawingModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            // Checking draw mode while the menu bar is checked unchecks the menu
                            // bar. That fires the menu-bar listener, which runs applyMenuOptions
                            // once before this listener's own call; both runs see the same box
                            // states.
                            if (drawingModeBox.isChecked()) {
                                menuBarBox.setChecked(false);
                            }
                            applyMenuOptions();
                        }
                    });
                    menuBarBox = (CheckBox) view.findViewById(R.id.menuBar);
                    menuBarBox.setChecked(settings.getToggleMenuBar());
                    menuBarBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            if (menuBarBox.isChecked()) {
                                drawingModeBox.setChecked(false);
                            }
                            applyMenuOptions();
                        }
                    });
                    hiddenMenuBarBox = (CheckBox) view.findViewById(R.id.hiddenMenuBar);
                    hiddenMenuBarBox.setChecked(settings.getDefaultHiddenMenuBar());
                    hiddenMenuBarBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            // The hidden-menu option depends on the menu bar, so applyMenuOptions
                            // may uncheck this box again.
                            applyMenuOptions();
                        }
                    });
                }
            });

            this.closeButton = (ImageView) menuLayout.findViewById(R.id.close);
            if (this.closeButton != null) {
                this.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Closes the whole pencil overlay through the service.
                        service.removePencilOverlay();
                    }
                });
            }

            // Runs after the listeners are set, so a detector exists from the start if either
            // shake option is already stored as on.
            this.updateShakeDetector();
            this.updateVibrationVisibility();
        }
    }

    /**
     * Saves the dialog's checkbox states and returns false only when hidden-menu-bar was checked
     * without the menu bar. Example: menu bar and hidden are both on, and the user checks draw
     * mode. The menu-bar box is unchecked, and the nested run stores draw on and menu off, then
     * unchecks hidden, stores it off and shows the warning.
     */
    private boolean applyMenuOptions() {
        // Any change here first turns off stop-on-shake if it is on, with a toast. Later calls
        // find it already off and show nothing.
        if (settings.getStopOnShake()) {
            Toast.makeText(service, R.string.stop_on_shake_disabled, Toast.LENGTH_LONG).show();
            settings.setStopOnShake(false);
        }
        settings.setToggleDrawMode(drawingModeBox.isChecked());
        settings.setToggleMenuBar(menuBarBox.isChecked());
        // Runs after the two toggles are saved, since it reads them to decide whether a detector
        // is needed.
        updateShakeDetector();
        if (hiddenMenuBarBox.isChecked()) {
            if (!settings.getToggleMenuBar()) {
                settings.setDefaultHiddenMenuBar(false);
                // setChecked(false) re-enters this method through the box's listener. That inner
                // run takes the else branch, stores false again and returns true.
                hiddenMenuBarBox.setChecked(false);
                Toast.makeText(service, R.string.message_require_menu_bar, Toast.LENGTH_LONG).show();
                return false;
            } else {
                settings.setDefaultHiddenMenuBar(true);
            }
        } else {
            settings.setDefaultHiddenMenuBar(false);
        }
        return true;
    }

    /**
     * Creates the detector once either shake toggle is on. Turning both off later does not remove
     * it; because its listener rereads settings on every shake, a shake then does nothing. Only
     * release() unregisters it.
     */
    private void updateShakeDetector() {
        if (settings.getToggleMenuBar() || settings.getToggleDrawMode()) {
            if (shakeDetector == null) {
                shakeDetector = new ShakeDetector(service);
                shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
                    @Override
                    public void onShake() {
                        Log.v("com.jalrito.screenrecorder", "onShake");

                        // Draw mode toggles the drawing. visibleButton is checked here because
                        // hideDrawing and showDrawing recolor it.
                        if (settings.getToggleDrawMode() && visibleButton != null && drawView != null) {
                            if (drawView.getVisibility() == View.VISIBLE) {
                                hideDrawing();
                            } else {
                                showDrawing();
                            }
                        }

                        // Menu-bar mode toggles the menu without animation and tells the service
                        // which way it went. If both stored toggles are on, one shake does both.
                        if (settings.getToggleMenuBar() && menuView != null) {
                            if (menuView.getVisibility() == View.VISIBLE) {
                                hideMenu();
                                service.onDrawMenuHidden();
                            } else {
                                showMenu();
                                service.onDrawMenuShown();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Tells the service first, then hides the drawing view and sets the visibility button to the
     * show icon on red, the state the constructor uses for a hidden drawing.
     */
    public void hideDrawing() {
        this.service.updatePencilLayout(false);
        this.drawView.setVisibility(View.GONE);
        this.visibleButton.setImageResource(R.drawable.ic_visibility_white_24dp);
        final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.visibleButton.getParent()).getBackground();
        drawable.setColor(ContextCompat.getColor(service, R.color.fab_clans_red));
    }

    /**
     * Reverse of hideDrawing: tells the service, shows the view, and sets the hide icon on green.
     */
    public void showDrawing() {
        this.service.updatePencilLayout(true);
        this.drawView.setVisibility(View.VISIBLE);
        this.visibleButton.setImageResource(R.drawable.ic_visibility_off_white_24dp);
        final GradientDrawable drawable = (GradientDrawable) ((FrameLayout) this.visibleButton.getParent()).getBackground();
        drawable.setColor(ContextCompat.getColor(service, R.color.fab_clans_green));
    }

    /**
     * Shrinks menuView from its full diagonal down to cx, around a point at half of
     * collapseButton's size. For example, a 48x48 button gives cx = cy = 24, and a 300x400 menu
     * gives a start radius of 500. The menu is hidden only when the animation ends; before API 21 it is hidden
     * at once.
     */
    protected void collapseMenu() {
        // API 21 is the first level with ViewAnimationUtils.createCircularReveal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = (collapseButton.getRight() - collapseButton.getLeft()) / 2;
            int cy = (collapseButton.getBottom() - collapseButton.getTop()) / 2;
            // get the initial radius for the clipping circle
            int initialRadius = (int) Math.hypot(menuView.getWidth(), menuView.getHeight());
            // create the animation (the final radius is cx)
            Animator animator = ViewAnimationUtils.createCircularReveal(menuView, cx, cy, initialRadius, cx);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // make the view invisible when the animation is done
            animator.setDuration(500);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Hiding waits for the end so the shrinking circle stays visible, and the
                    // service hears of it only then.
                    super.onAnimationEnd(animation);
                    hideMenu();
                    service.onDrawMenuHidden();
                }
            });
            animator.start();
        } else
        {
            hideMenu();
            service.onDrawMenuHidden();
        }
    }

    /**
     * Swaps the full menu for the header and passes false to the service's control-layout setup.
     * Both the shake listener and collapseMenu end here.
     */
    protected void hideMenu() {
        this.menuView.setVisibility(View.GONE);
        this.headerMenu.setVisibility(View.VISIBLE);
        this.service.setupPencilControlLayout(false);
    }

    /**
     * Reverse of collapseMenu, and the service is told first, before any view changes. On API 21
     * and up the circle grows from cx to the menu's diagonal over 500 ms; for example, from 24 to
     * 500 for a 48x48 button and a 300x400 menu.
     */
    protected void expandMenu() {
        this.service.onDrawMenuShown();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = (this.collapseButton.getRight() - this.collapseButton.getLeft()) / 2;
            int cy = (this.collapseButton.getBottom() - this.collapseButton.getTop()) / 2;
            // get the final radius for the clipping circle
            int finalRadius = (int) Math.hypot(this.menuView.getWidth(), this.menuView.getHeight());
            // create the animator for this view (the start radius is cx)
            Animator animator = ViewAnimationUtils.createCircularReveal(this.menuView, cx, cy, cx, finalRadius);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            // make the view visible and start the animation
            this.showMenu();
            animator.setDuration(500);
            // start the animation
            animator.start();
        } else
            this.showMenu();
    }

    /**
     * Shows the full menu, hides the header, and passes true to the service's control-layout
     * setup.
     */
    protected void showMenu() {
        this.menuView.setVisibility(View.VISIBLE);
        this.headerMenu.setVisibility(View.GONE);
        this.service.setupPencilControlLayout(true);
    }

    /**
     * Unregisters the shake detector and clears the field. A second call finds null and does
     * nothing, and a later updateShakeDetector builds a new detector.
     */
    public void release() {
        if (this.shakeDetector != null) {
            this.shakeDetector.unregister();
            this.shakeDetector = null;
        }
    }

    /**
     * Shows or hides the vibration button's whole frame according to the stored vibration check,
     * and does nothing when the layout has no such button. It can be called again after that
     * setting changes to refresh the frame.
     */
    public void updateVibrationVisibility() {
        if (this.vibrationButton != null) {
            if (this.settings.getVibCheck()) {
                ((FrameLayout) this.vibrationButton.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((FrameLayout) this.vibrationButton.getParent()).setVisibility(View.GONE);
            }
        }
    }
}
