package com.landalin.utilities;

import android.content.Context;

import com.landalin.wallpaperslib.http.HTTPHelperKt;

/**
 * Connectivity check used by the screens before they load content.
 */
public class Internet {

    public static boolean isOnline(Context context) {
        // Java entry to the top-level Kotlin function of HTTPHelper.
        return HTTPHelperKt.isInternetConnected(context);
    }
}
