package com.landalin.adverts;

import android.app.Application;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.yandex.mobile.ads.common.MobileAds;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

/**
 * Application entry point; AppMetrica is activated before the Yandex ads SDK is initialised.
 */
public class AdvertApplication extends Application {

    private static final String YANDEX_MOBILE_ADS_TAG = "YandexMobileAds";

    // ======= ИНИИЦ РЕКЛАМЫ ЯНДЕКС ========== //
    private void initAds() {
        // From API 28 a WebView data directory can be used by only one process. Non-main processes
        // get their own suffix, taken from the process name, before the ads SDK can touch WebView.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = Application.getProcessName();
                String packageName = getPackageName();
                if (!packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                }
            }

        } catch (Error e) {
            Log.e("ERROR= ", e.getMessage());
        } catch (Exception e) {
            Log.e("ERROR= ", e.getMessage());
        }

        MobileAds.initialize(this, () -> Log.d(YANDEX_MOBILE_ADS_TAG, "SDK initialized"));

        Log.e("MYAPLICATION", "START");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating an extended library configuration.
        AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(getString(R.string.adfox_api_key)).build();
        // Initializing the AppMetrica SDK.
        AppMetrica.activate(this, config);
        initAds();
    }
}
