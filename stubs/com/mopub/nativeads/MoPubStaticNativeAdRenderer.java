// Stand-in for the MoPub SDK: draws a native ad into the layout its ViewBinder names, with plain
// placeholder texts and images.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class MoPubStaticNativeAdRenderer {
    private final ViewBinder binder;

    public MoPubStaticNativeAdRenderer(ViewBinder binder) {
        this.binder = binder;
    }

    View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(binder.layoutId, parent, false);
    }

    /**
     * Sets fixed placeholder texts and grey images, where MoPub's renderer fills in the loaded
     * ad's own title, text and images.
     */
    void renderAdView(View view) {
        setText(view, binder.titleId, "Ad");
        setText(view, binder.textId, "Placeholder ad");
        setText(view, binder.callToActionId, "Open");
        setImage(view, binder.mainImageId);
        setImage(view, binder.iconImageId);
        setImage(view, binder.privacyInformationIconImageId);
    }

    private static void setText(View root, int id, String text) {
        View view = id != 0 ? root.findViewById(id) : null;
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    private static void setImage(View root, int id) {
        View view = id != 0 ? root.findViewById(id) : null;
        if (view instanceof ImageView) ((ImageView) view).setImageDrawable(new android.graphics.drawable.ColorDrawable(Color.LTGRAY));
    }
}
