// Stand-in for the AppMetrica analytics SDK (not served by any registry here): activation keeps
// the configuration; nothing is sent anywhere.
package io.appmetrica.analytics;

import android.content.Context;

public class AppMetrica {
    private static AppMetricaConfig config;

    public static void activate(Context context, AppMetricaConfig appMetricaConfig) {
        config = appMetricaConfig;
    }

    public static boolean isActivated() {
        return config != null;
    }
}
