/*
 * Holds two transformPage methods that only read the view's width and change nothing on the view.
 */
package com.landalin.utilities;

import android.view.View;

public class TransformPage {

    public class ParallaxPageTransformer {

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
        }
    }

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
    }



}
