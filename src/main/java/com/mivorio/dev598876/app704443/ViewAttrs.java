package com.mivorio.dev598876.app704443;

final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = new int[0];
    }
}
