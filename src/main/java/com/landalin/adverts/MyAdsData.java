/*
 * Plain holder for one promoted app: its icon, title, message and package name. MyAds and
 * MyAdsManager fill it, and MyAdsDialog reads it.
 */
package com.landalin.adverts;

import android.graphics.drawable.Drawable;

public class MyAdsData {
    public Drawable icon;
    public String title;
    public String message;
    public String packName;

    public MyAdsData() {
    }

    public MyAdsData(Drawable icon, String title, String message, String packName) {
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.packName = packName;
    }
}
