package com.mivorio.dev598876.app704443;

/**
 * Attribute arrays the app's views read, as declared in res/values/attrs.xml.
 */
final class ViewAttrs {
    static final class Styleable {
        /** (0) ratioMode flags, (1) ratioParent id, (2) parentWidthRatio, (3) parentHeightRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
