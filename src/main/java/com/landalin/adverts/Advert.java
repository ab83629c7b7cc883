/*
 * Routes ad requests to one of several SDK wrappers (AdFox, Admob, CAS), chosen by the static
 * adNetwork code. The constructor sets up prefs and a Russia/Belarus flag from the device locale,
 * then initAds creates the wrappers for that code. Every later init, show and hide method switches
 * on the same code and delegates to the wrapper it created. Under ADFOX_ADMOB, devices outside
 * Russia and Belarus go through the Google consent flow first, and Admob is created only after it
 * allows ads. Timed interstitials are rate-limited by a saved timestamp and ADS_PERIOD.
 */
package com.landalin.adverts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public class Advert {

    /**
     * Passed as the second argument to every AdFox construction in this class, so this one
     * constant controls all AdFox instances.
     */
    public static final boolean DEMO_MODE = false;

    /**
     * Compared case-insensitively with the device locale's country in isRussian; a match on either
     * code sends ADFOX_ADMOB down the AdFox path.
     */
    public static final String RUSSIA = "RU";
    public static final String BELORUSSIA = "BY";

    /**
     * Store identifiers. appStore holds one of them, and MyAdsDialog compares it with PLAYMARKET
     * and RUSTORE to choose which store its download button opens, so SAMSUNG opens none.
     */
    public static final String RUSTORE = "RUSTORE";
    public static final String PLAYMARKET = "PLAYMARKET";
    public static final String SAMSUNG = "SAMSUNG";

    /**
     * Minimum gap in milliseconds between timed interstitials. showInterstitial compares it with
     * the current time minus the saved "ad_showed_time", so 50000 means 50 seconds.
     */
    public static final int ADS_PERIOD = 50000;

    // ADS СЕТИ
    public static int adNetwork = Advert.ADFOX; // ЗДЕСЬ ТИП РЕКЛАМЫ
    /**
     * Network codes matched by every switch below, with adNetwork holding the active one. Codes
     * whose cases are empty, such as APPODEAL or EPOM, make each method do nothing. NO_ADS behaves
     * the same, except that showInterstitial still finishes the activity when asked.
     */
    public static final int AD_MOB = 1001; // AdMob
    public static final int ADFOX = 1002; // AdFox (Яндекс)
    public static final int APPODEAL = 1003;
    public static final int IRONSOURCE_ADS = 1006;
    public static final int INMOBI = 1009;
    public static final int ADFOX_ADMOB = 1007; // Тип рекламы AdFox. Если Россия/белоруссия то AdFox иначе AdMob
    public static final int CAS = 1008;
    public static final int CAS_ADFOX = 1009; // AdFox и CAS вместе
    public static final int EPOM = 1010;
    public static final int ADNETWORK1 = 1011;
    public static final int ADNETWORK2 = 1012;
    public static final int ADNETWORK3 = 1013;
    public static final int ADNETWORK4 = 1014;
    public static final int ALL = 1015;
    public static final int NO_ADS = 1020; // БЕЗ РЕКЛАМЫ ПРЯМОЙ ПЕРЕХОД В ФИНИШ АКТИВИТИ

    public static String appStore = RUSTORE; // ЗДЕСЬ УКАЗАТЬ МАГАЗИН ДЛЯ РЕКЛАМЫ


    /**
     * Caller-side sink for rewards. initRewardedAds wraps it in the AdFox, Admob or CAS callback
     * type and forwards the amount unchanged.
     */
    public interface OnRewardedCallback {
        void onRewarded(int rewardAmount);
    }
    // ADS
    Activity activity;
    MyAds myAds;
    Admob admob;
    AdFox adFox;
    CAS cas;
    SharedPreferences prefs;
    int rewardAmount = 0;
    /**
     * Starts as true, so if the locale check in the constructor throws, the instance takes the
     * AdFox path under ADFOX_ADMOB.
     */
    boolean isRussiaOrBelorussia = true;
    /**
     * Lets initializeMobileAdsSdk run its body at most once per Advert instance. checkUMP can
     * reach it twice: from the check on stored consent and from the consent form callback.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Order matters here. prefs and the region flag are set before initAds, which reads
     * isRussiaOrBelorussia for ADFOX_ADMOB. initAds receives the static adNetwork and writes the
     * same value back.
     */
    public Advert(Activity activity) {
        this.activity = activity;

        prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        try {
            isRussiaOrBelorussia = isRussian();
            Log.e("ERROR countryCode isRussiaOrBelorussia= ", Boolean.toString(isRussiaOrBelorussia));
        } catch (Exception e) {
            Log.e("ERROR countryCode", e.fillInStackTrace().toString());
        }
        initAds(activity, adNetwork);
    }


    /**
     * Requests fresh consent info with debug settings. When the info arrives, the consent form is
     * shown only if the platform requires it, and after the form closes or fails Admob is created
     * if canRequestAds is true. Failures are only logged, so without consent admob stays null.
     */
    private void checkUMP() {

        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .addTestDeviceHashedId("FB59D23FD8B0B8856514AC79F5B738CA")
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(debugSettings)
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity, loadAndShowError -> {
                            // A form error is only logged. The code still goes on to check
                            // canRequestAds, so consent kept from an earlier session can still
                            // start Admob.
                            if (loadAndShowError != null) {
                                // Consent gathering failed.
                                Log.w("ContentValues", String.format("%s: %s",
                                        loadAndShowError.getErrorCode(),
                                        loadAndShowError.getMessage()));
                            }

                            // Consent has been gathered.
                            if (consentInformation.canRequestAds()) {
                                initializeMobileAdsSdk();
                            }
                        }
                ),
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("ContentValues", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            // Runs right after the request is sent, before its callback, using consent saved
            // earlier. The guard in initializeMobileAdsSdk stops the callback path from creating a
            // second Admob.
            initializeMobileAdsSdk();
        }
    }

    /**
     * Shared by checkUMP, checkUMPStatus, loadForm and resetGDPR. loadForm and resetGDPR
     * dereference it, so one of the first two must have run before either of them.
     */
    private ConsentInformation consentInformation;
    ConsentForm[] consentForm;

    /**
     * A consent path without debug settings and with the under-age tag set to false. After a
     * successful update it calls loadForm only if a form is available; failures are only logged.
     */
    private void checkUMPStatus(Activity activity) {

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(activity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {

                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (consentInformation.isConsentFormAvailable()) {
                            Log.e("UMP_ADMOB_CHECK", "FORM AVALABE");
                            loadForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.e("onConsentInfoUpdateFailure.UMP_ADMOB_CHECK", formError.getMessage());
                    }
                });


    }


    // Load the consent form and check the consent status
    public void loadForm() {

        // A one-element local array lets the anonymous listener store the loaded form; it is
        // separate from the consentForm field.
        ConsentForm[] consentForm = new ConsentForm[1];
        UserMessagingPlatform.loadConsentForm(activity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm form) {
                        consentForm[0] = form;
                        // Obtain the consent status from UserMessagingPlatform class
                        // If ConsentStatus.REQUIRED then call form.show method
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            // The form is shown only while the status is REQUIRED. Otherwise the
                            // loaded form is dropped and nothing more happens.
                            form.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                                @Override
                                public void onConsentFormDismissed(FormError formError) {
                                    // Both outcomes build a new Admob and call initAdmob. Only the
                                    // stored "npa" value differs: "0" when consent is OBTAINED and
                                    // "1" otherwise.
                                    if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) { // Consent obtained
                                        Log.e("UMP_ADMOB_CHECK", "OBTAINED");
                                        prefs.edit().putString("npa", "0").apply();
                                        admob = new Admob(activity);
                                        admob.initAdmob();
                                    } else {
                                        Log.e("UMP_ADMOB_CHECK", "not OBTAINED");
                                        prefs.edit().putString("npa", "1").apply();
                                        admob = new Admob(activity);
                                        admob.initAdmob();
                                    }
                                    // Loads the form again after it is dismissed. Once the status
                                    // is no longer REQUIRED, the next load shows nothing, which
                                    // ends the cycle.
                                    loadForm();
                                }
                            });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Log.e("onConsentFormLoadFailure.UMP_ADMOB_CHECK", formError.getMessage());
                    }
                }
        );
    }

    /**
     * Clears stored consent and sets "npa" to "1". consentInformation must already be set.
     */
    private void resetGDPR() {
        consentInformation.reset();
        prefs.edit().putString("npa", "1").apply();
    }



    /**
     * Creates the wrappers for the chosen network; codes with empty cases create none, so later
     * calls for them do nothing. myAds is created for every code.
     */
    private void initAds(Activity activity, int adNetwork) { // ИНИТ РЕКЛАМЫ ПО РФ или БЕЛОРУССИЯ
        Advert.adNetwork = adNetwork;
        myAds = new MyAds(this.activity);

        switch (adNetwork) {
            case ADFOX:
                adFox = new AdFox(activity, DEMO_MODE);
                adFox.initInterstitial();
                break;
            case AD_MOB:
                admob = new Admob(activity);
                admob.initAdmob();
                break;
            case APPODEAL:
                break;
            case IRONSOURCE_ADS:
                break;
            case ADFOX_ADMOB:
                // AdFox. Если Россия/белоруссия то AdFox иначе AdMob
                if (isRussiaOrBelorussia) {
                    adFox = new AdFox(activity, DEMO_MODE);
                    adFox.initInterstitial();
                } else {
                    // Outside Russia and Belarus no Admob exists until consent allows it. This is
                    // why the later ADFOX_ADMOB branches null-check admob.
                    checkUMP();
                }
                break;
            case CAS:
                cas = new CAS(activity);
                cas.initSDK();
                break;
            // CAS_ADFOX creates both wrappers. Later methods use AdFox only for app-open ads, and
            // CAS for interstitials, rewarded ads and banners.
            case CAS_ADFOX: // AdFox и CAS
                adFox = new AdFox(activity, DEMO_MODE);
                adFox.initInterstitial();
                cas = new CAS(activity);
                cas.initSDK();
                break;
            case EPOM:
                break;
            case ADNETWORK1:
                break;
            case ADNETWORK2:
                break;
            case ADNETWORK3:
                break;
            case ADNETWORK4:
                break;
            case ALL:
                break;
            case NO_ADS:
                break;
        }
    }//initAds


    // ======== Google Mobile Ads SDK initialization ============== //
    private void initializeMobileAdsSdk() {
        // getAndSet returns the old value. The first caller sees false and goes on; every later
        // caller sees true and returns.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        admob = new Admob(activity);
        admob.initAdmob();
    }

    // ======== СТАРТ РЕКЛАМЫ ============== //

    public Boolean isRussian() {
        // Проверка локали устройства
        String country = activity.getResources().getConfiguration().locale.getCountry();
        // Локаль пользователя в России
        return country.equalsIgnoreCase(RUSSIA) || country.equalsIgnoreCase(BELORUSSIA);
    }

    /**
     * Registers the caller's reward callback with the active wrapper. For ADFOX_ADMOB nothing is
     * registered, and CAS and CAS_ADFOX set only the callback without a rewarded load here.
     */
    public void initRewardedAds(OnRewardedCallback onRewardedCallback) {
        // For ADFOX and AD_MOB the rewarded ad is loaded before the callback is attached. Both
        // paths rely on the wrapper created in initAds.
        switch (adNetwork) {
            case ADFOX:
                adFox.initRewardedAd();
                AdFox.RewardedCallback adFoxRewardedCallback = new AdFox.RewardedCallback() {
                    @Override
                    public void onRewarded(int amount) {
                        onRewardedCallback.onRewarded(amount);
                    }
                };
                adFox.setRewardedCallback(adFoxRewardedCallback);
                break;
            case AD_MOB:
                admob.initRewardAd();
                Admob.RewardedCallback admobRewardedCallback = new Admob.RewardedCallback() {
                    @Override
                    public void onRewarded(int amount) {
                        onRewardedCallback.onRewarded(amount);
                    }
                };
                admob.setRewardedCallback(admobRewardedCallback);
                break;
            case APPODEAL:
                break;
            case IRONSOURCE_ADS:
                break;
            case ADFOX_ADMOB:
                break;
            case CAS:
            // CAS_ADFOX also attaches its reward callback to the CAS wrapper, not to AdFox.
            case CAS_ADFOX:
                CAS.RewardedCallback rewardedCallback = new CAS.RewardedCallback() {
                    @Override
                    public void onRewarded(int amount) {
                        onRewardedCallback.onRewarded(amount);
                    }
                };
                cas.setRewardedCallback(rewardedCallback);
                break;
            case EPOM:
                break;
            case ADNETWORK1:
                break;
            case ADNETWORK2:
                break;
            case ADNETWORK3:
                break;
            case ADNETWORK4:
                break;
            case ALL:
                break;
            case NO_ADS:
                break;
        }
    }

    /**
     * Loads an app-open ad through AdFox for ADFOX, CAS_ADFOX, and ADFOX_ADMOB in Russia or
     * Belarus, creating the wrapper only if initAds did not. CAS uses its own wrapper. AD_MOB, and
     * ADFOX_ADMOB elsewhere, load none.
     */
    public void initAppOpenAds() {
        switch (adNetwork) {
            case ADFOX:
                // The AdFox instance made in initAds is reused, keeping its interstitial and
                // rewarded ad.
                if (adFox == null) {
                    adFox = new AdFox(activity, DEMO_MODE);
                }
                adFox.initAppOpenAd();
                break;
            case AD_MOB:
                break;
            case APPODEAL:
                break;
            case IRONSOURCE_ADS:
                break;
            case ADFOX_ADMOB:
                if (isRussiaOrBelorussia) {
                    if (adFox == null) {
                        adFox = new AdFox(activity, DEMO_MODE);
                    }
                    adFox.initAppOpenAd();
                }
                break;
            case CAS:
                cas.createAppOpenAd();
                break;
            case CAS_ADFOX:
                if (adFox == null) {
                    adFox = new AdFox(activity, DEMO_MODE);
                }
                adFox.initAppOpenAd();
                break;
            case EPOM:
                break;
            case ADNETWORK1:
                break;
            case ADNETWORK2:
                break;
            case ADNETWORK3:
                break;
            case ADNETWORK4:
                break;
            case ALL:
                break;
            case NO_ADS:
                break;
        }
    }

    /**
     * isFinished says whether the activity should close. It is passed on to the wrapper, and
     * whenever no ad is shown here, finishActivity closes the activity only if it is true.
     */
    public void showInterstitial(boolean isFinished) {

        if (adNetwork == NO_ADS) finishActivity(isFinished);
        else {
            // Пперерыв между показом реклам!
            long lastAdsShowed = prefs.getLong("ad_showed_time", 0);
            // Example: the last timed ad was saved at 1,000,000 ms and now is 1,030,000 ms. The
            // gap of 30,000 is below 50,000, so no ad is shown. A missing key reads as 0, so the
            // first call always passes this check.
            long now = System.currentTimeMillis();
            if ((now - lastAdsShowed) < ADS_PERIOD) {
                finishActivity(isFinished);
            } else {
                switch (adNetwork) {
                    case ADFOX:
                        adFox.showInterstitial(isFinished);
                        break;
                    case AD_MOB:
                        admob.showInterstitial(isFinished);
                        break;
                    case APPODEAL:
                        break;
                    case IRONSOURCE_ADS:
                        break;
                    case ADFOX_ADMOB:
                        // adFox exists whenever this flag is true, because initAds created it
                        // under the same flag. admob may still be null while consent is pending,
                        // and in that case the activity is only finished.
                        if (isRussiaOrBelorussia) {
                            adFox.showInterstitial(isFinished);
                        } else {
                            if (admob != null) {
                                admob.showInterstitial(isFinished);
                            } else {
                                finishActivity(isFinished);
                            }
                        }
                        break;
                    case CAS:
                    case CAS_ADFOX:
                        // Both codes show the CAS interstitial; the AdFox interstitial prepared
                        // for CAS_ADFOX is not used here.
                        cas.showInterstitial(isFinished);
                        break;
                    case EPOM:
                        break;
                    case ADNETWORK1:
                        break;
                    case ADNETWORK2:
                        break;
                    case ADNETWORK3:
                        break;
                    case ADNETWORK4:
                        break;
                    case ALL:
                        break;
                }
            }
        }

    }

    /**
     * Shows a rewarded ad only for networks whose wrapper exists, and a null wrapper is skipped
     * silently. ADFOX_ADMOB has no rewarded path here or in initRewardedAds.
     */
    public void showRewardedAd() {
        switch (adNetwork) {
            case ADFOX:
                if (adFox != null) adFox.showRewardedAd();
                break;
            case AD_MOB:
                if (admob != null) admob.showRewardedAd();
                break;
            case APPODEAL:
                break;
            case IRONSOURCE_ADS:
                break;
            case ADFOX_ADMOB:
                break;
            case CAS:
            case CAS_ADFOX:
                if (cas != null) cas.showRewardedAd();
                break;
            case EPOM:
                break;
            case ADNETWORK1:
                break;
            case ADNETWORK2:
                break;
            case ADNETWORK3:
                break;
            case ADNETWORK4:
                break;
            case ALL:
                break;
            case NO_ADS:
                break;
        }
    }

    /**
     * Writes the timestamp that showInterstitial reads. It opens the prefs file by the same name
     * as the constructor, so the value is seen there. Nothing in this class calls it, so the
     * ADS_PERIOD gap counts from whenever a caller does.
     */
    public void setAdsShowedTime() {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        prefs.edit().putLong("ad_showed_time", System.currentTimeMillis()).apply();
    }

    /**
     * With false the activity stays open, so a skipped ad leaves the screen as it was.
     */
    private void finishActivity(boolean isFinished) {
        if (isFinished) activity.finish();
    }

    /**
     * Switches on the argument, not the field, so the wrapper for that code must already exist
     * from initAds. AdFox needs initBanner(0) and then showBanner, while Admob and CAS each take
     * one call. NO_ADS has no case and shows nothing.
     */
    public void showBanner(int adNetwork) { // показ баннера
        switch (adNetwork) {
            case ADFOX:
                adFox.initBanner(0);
                adFox.showBanner();
                break;
            case AD_MOB:
                admob.initBanner(0);
                break;
            case APPODEAL:
                break;
            case IRONSOURCE_ADS:
                break;
            case ADFOX_ADMOB:
                if (isRussiaOrBelorussia) {
                    adFox.initBanner(0);
                    adFox.showBanner();
                } else {
                    if (admob != null) {
                        admob.initBanner(0);
                    }
                }
                break;
            case CAS:
            case CAS_ADFOX:
                cas.showBanner();
                break;
            case EPOM:
                break;
            case ADNETWORK1:
                break;
            case ADNETWORK2:
                break;
            case ADNETWORK3:
                break;
            case ADNETWORK4:
                break;
            case ALL:
                break;
        }
    }

    /**
     * Same dispatch as showBanner, but on the field. Only AdFox has a separate small size; Admob
     * gets the same initBanner(0) call as the full banner.
     */
    public void showSmallBanner() { // показ маленького баннера
        switch (adNetwork) {
            case ADFOX:
                adFox.initSmallBanner();
                adFox.showBanner();
                break;
            case AD_MOB:
                admob.initBanner(0);
                break;
            case APPODEAL:
                break;
            case IRONSOURCE_ADS:
                break;
            case ADFOX_ADMOB:
                if (isRussiaOrBelorussia) {
                    adFox.initSmallBanner();
                    adFox.showBanner();
                } else {
                    if (admob != null) {
                        admob.initBanner(0);
                    }
                }
                break;
            case CAS:
            case CAS_ADFOX:
                cas.showBanner();
                break;
            case EPOM:
                break;
            case ADNETWORK1:
                break;
            case ADNETWORK2:
                break;
            case ADNETWORK3:
                break;
            case ADNETWORK4:
                break;
            case ALL:
                break;
        }
    }



    /**
     * CAS and CAS_ADFOX hide nothing here. The ADFOX_ADMOB branch calls isRussian() again, so it
     * follows the current locale, not the value cached at construction.
     */
    public void hideBanner() throws Exception { // скрыть доступный баннер (большой или маленький)
        switch (adNetwork) {
            case ADFOX:
                adFox.hideBanner();
                break;
            case AD_MOB:
                if (admob != null) {
                    admob.hideBanner();
                }
                break;
            case APPODEAL:
                break;
            case IRONSOURCE_ADS:
                break;
            case ADFOX_ADMOB:
                if (isRussian()) {
                    adFox.hideBanner();
                } else {
                    if (admob != null) {
                        admob.hideBanner();
                    }
                }
                break;
            case CAS:
            case CAS_ADFOX:
                break;
            case EPOM:
                break;
            case ADNETWORK1:
                break;
            case ADNETWORK2:
                break;
            case ADNETWORK3:
                break;
            case ADNETWORK4:
                break;
            case ALL:
                break;
        }
    }


    /**
     * Skips the ADS_PERIOD check and never writes the timestamp, and passing false means the
     * activity is never finished. CAS uses its no-argument showInterstitial overload.
     */
    public void showInterNoTimer() { // показ интерстишел без тайминга показа
        switch (adNetwork) {
            case ADFOX:
                adFox.showInterstitial(false);
                break;
            case AD_MOB:
                admob.showInterstitial(false);
                break;
            case APPODEAL:
                break;
            case IRONSOURCE_ADS:
                break;
            case ADFOX_ADMOB:
                if (isRussiaOrBelorussia) {
                    adFox.showInterstitial(false);
                } else {
                    if (admob != null) {
                        admob.showInterstitial(false);
                    }
                }
                break;
            case CAS:
            case CAS_ADFOX:
                cas.showInterstitial();
                break;
            case EPOM:
                break;
            case ADNETWORK1:
                break;
            case ADNETWORK2:
                break;
            case ADNETWORK3:
                break;
            case ADNETWORK4:
                break;
            case ALL:
                break;
        }
    }

    /**
     * Shows the banner of the configured network by passing adNetwork to showBanner(int).
     */
    public void showBanner() {
        showBanner(adNetwork);
    }

}
