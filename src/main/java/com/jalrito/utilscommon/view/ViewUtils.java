package com.jalrito.utilscommon.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.utilscommon.ThemeManager;

/**
 * Styles views in the colours of the saved theme.
 */
public class ViewUtils {

    /** The navigation drawer's header takes the theme's primary colour. */
    public static void applyHeaderStyle(Context context, View header) {
        header.setBackgroundColor(ThemeManager.getInstance(context).getPrimaryColor());
    }

    /** A rounded button in the theme's primary colour with white text. */
    public static void applyButtonStyle(Context context, View button) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        background.setColor(ThemeManager.getInstance(context).getPrimaryColor());
        button.setBackground(background);
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(Color.WHITE);
        }
    }

    public static void styleButton(Context context, View button) {
        applyButtonStyle(context, button);
    }

    public static void applyIconTint(Context context, ImageView icon) {
        icon.setColorFilter(ThemeManager.getInstance(context).getPrimaryColor());
    }

    /** A touch ripple in the theme's primary colour over the view's own background. */
    public static void applyRipple(Context context, View view) {
        int color = ThemeManager.getInstance(context).getPrimaryColor();
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(Color.WHITE)));
    }
}
