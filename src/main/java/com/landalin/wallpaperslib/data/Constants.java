package com.landalin.wallpaperslib.data;

/**
 * Shared settings of the screens and dialogs.
 */
public class Constants {
    /** Fonts shipped in assets (the ones the info dialogs use too). */
    public static final String MENU_FONT = "fonts/Roboto-Light.ttf";
    /**
     * Asset paths are case-sensitive; the file name here must match exactly.
     */
    public static final String TITLE_FONT = "fonts/AVA_B.TTF";

    /** The store the app is published in; 102 offers the rate dialog on leaving the editor. */
    public static int market = 102;

    /** Tints the greeting can take, picked by index in the wishes toolbar. */
    public static final int[] colors = {
            0xFFFFFFFF, 0xFFFFEB3B, 0xFFFF9800, 0xFFF44336, 0xFFE91E63,
            0xFF9C27B0, 0xFF3F51B5, 0xFF03A9F4, 0xFF4CAF50, 0xFF000000
    };
}
