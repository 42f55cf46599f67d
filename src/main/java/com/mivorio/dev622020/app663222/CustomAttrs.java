package com.mivorio.dev622020.app663222;

/**
 * Attribute arrays for the app's custom views.
 */
public class CustomAttrs {

    public static class Styleable {
        /**
         * Read by index: 0 ratio (flags: 1 width, 2 height), 1 anchorView (view id), 2 widthScale,
         * 3 heightScale. obtainStyledAttributes needs the ids in rising order: aapt gives attrs ids
         * in declaration order, so res/values/attrs.xml declares them in this order.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.ratio, R.attr.anchorView, R.attr.widthScale, R.attr.heightScale
        };
    }
}
