package com.velvino.lagunafflamaoffline;

/**
 * The styleable attribute sets that the app's custom views read.
 */
final class ViewAttrs {
    static final class AspectRatioStyleable {
        /** 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
