/*
 * Static helpers that read the country from the default locale and check whether a package is
 * installed. handleResult only logs.
 */
package com.landalin.adverts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

public class Utils {

    /**
     * Resolves the input with InetAddress and returns its address text, not a country. A hostname
     * may need a DNS lookup, and one that cannot be resolved throws UnknownHostException.
     */
    private static String getCountryByIP(String ip) throws UnknownHostException {
        // Получение IP-адреса из объекта InetAddress тип возвращаемого значения полученного IP-адреса - InetAddress
        InetAddress inetAddress = InetAddress.getByName(ip);

        return inetAddress.getHostAddress();
    }

    /**
     * Uses the JVM default locale, so the result is a region code such as "RU", or an empty string
     * when the locale has no country.
     */
    public static String getCountryCode() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    private void handleResult(String result) {
        if (result != null) {
            Log.i("Country code", result);
        } else {
            Log.e("Error", "Error getting country code");
        }
    }

    // returns true/false if a package is/not installed
    public static boolean isAppInstalled(Context context, String packageName) {
        // getPackageInfo throws when the package is not found, and every exception here is turned
        // into false.
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
