// Stand-in for the MoPub SDK: which layout a native ad is drawn in, and which of its views take
// which asset.
package com.mopub.nativeads;

public class ViewBinder {
    final int layoutId;
    final int mainImageId, iconImageId, titleId, callToActionId, textId, privacyInformationIconImageId;

    private ViewBinder(Builder b) {
        layoutId = b.layoutId;
        mainImageId = b.mainImageId;
        iconImageId = b.iconImageId;
        titleId = b.titleId;
        callToActionId = b.callToActionId;
        textId = b.textId;
        privacyInformationIconImageId = b.privacyInformationIconImageId;
    }

    public static class Builder {
        private final int layoutId;
        private int mainImageId, iconImageId, titleId, callToActionId, textId, privacyInformationIconImageId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder mainImageId(int id) { mainImageId = id; return this; }
        public Builder iconImageId(int id) { iconImageId = id; return this; }
        public Builder titleId(int id) { titleId = id; return this; }
        public Builder callToActionId(int id) { callToActionId = id; return this; }
        public Builder textId(int id) { textId = id; return this; }
        public Builder privacyInformationIconImageId(int id) { privacyInformationIconImageId = id; return this; }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
