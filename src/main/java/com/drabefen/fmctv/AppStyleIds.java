package com.drabefen.fmctv;

/**
 * Styleable attribute arrays of the app's custom views, by view.
 */
public final class AppStyleIds {

    private AppStyleIds() {
    }

    public static final class GuidListItemViewStyleable {
        /**
         * Indices: 0 showTip, 1 defaultContent, 2 content, 3 tip, 4 title, 5 showSwitch (the
         * declaration order in res/values/settings.xml).
         */
        public static final int[] GuidListItemView = R.styleable.GuidListItemView;

        private GuidListItemViewStyleable() {
        }
    }
}
