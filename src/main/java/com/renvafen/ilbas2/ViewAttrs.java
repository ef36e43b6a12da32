package com.renvafen.ilbas2;

/**
 * Attribute sets of this app's custom views, in the index order that the views read them.
 */
final class ViewAttrs {
    static final class Styleable {
        /**
         * 0 mode flags, 1 height ratio, 2 constraint view, 3 width ratio (sorted by attr id, as
         * obtainStyledAttributes needs).
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
