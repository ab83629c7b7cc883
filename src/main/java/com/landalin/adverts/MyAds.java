package com.landalin.adverts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.Log;

/**
 * Shows dialogs promoting other apps whose data comes from parallel resource arrays. The arrays
 * must share one order and length.
 */
public class MyAds {

    public static final String GOOGLE_MARKET_LINK = "market://details?id=";

    public static final String SHARED_PREFS_NAME = "com.landalin.christmaswallpapers";


    public static final String ANIME_WALL = "com.landalin.anime";
    public static final String GENSHIN_WALL = "com.landalin.genshn";
    public static final String CHRIST_WALL = "com.landalin.christmaswallpapers";
    public static final String CHRIS_TIMER_NAME = "com.landalin.christmasstimer";
    public static final String TRAVEL_QUIZ_NAME = "com.landalin.travelquiz";
    public static final String PUSHUPS = "com.landalin.pushups";

    private Activity activity;

    public MyAds(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns the entry at the stored index, skipping this app's own package once, then advances
     * the index. After the last entry "ads_dialog_showen" becomes true and the index is no longer
     * saved.
     */
    private MyAdsData getMyAds(Activity activity) { // метод возвращает данные рекламы очередного приложения из массива
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        int index = prefs.getInt("my_ads_index", 0);
        Log.d("my_ads_index", Integer.toString(index));
        String[] title = activity.getResources().getStringArray(R.array.my_ads_titles_array);
        String[] message = activity.getResources().getStringArray(R.array.my_ads_messages_array);
        String[] packName = activity.getResources().getStringArray(R.array.my_ads_pack_names);
        TypedArray icon = activity.getResources().obtainTypedArray(R.array.my_ads_icons);
        index = Math.min(index, packName.length - 1); // an index saved by a build with more entries

        // Only one skip is made. If this app's package is the last entry, index wraps to the first.
        if (packName[index].equalsIgnoreCase(activity.getPackageName()))
            index = (index + 1) % packName.length; // пропускаем это приложение (проверяем на имя пакета) индекс для иконки
        MyAdsData myAdData = new MyAdsData(icon.getDrawable(index), title[index], message[index], packName[index]);
        icon.recycle();
        index++;
        // Example: with 5 titles and index 4, index becomes 5, which is at least 5, so the
        // promotion is marked as finished.
        if (index >= title.length) { // если индекс >= длине массива - показы рекламы окончены.
            prefs.edit().putBoolean("ads_dialog_showen", true).apply(); // ложим в настройки переменную - показыать - нет дальше рекламу.
        } else { // иначе ложим в настройки переменную показывать - да и записываем
            prefs.edit().putBoolean("ads_dialog_showen", false).apply();
            prefs.edit().putInt("my_ads_index", index).apply(); // записываем в настройки инжекс приложения!
        }
        return myAdData;
    }

    public boolean showChristWallAd() { // ПОКАЗАТЬ РЕКЛАМЫ на индекс приложения (прописан в массиве)
        // Index 4 refers to a fixed position in the resource arrays, so reordering the arrays
        // changes which app this shows.
        return showMyAd(4);
    }

    /**
     * Shows the entry at index at most once in total, since the flag is stored before the dialog
     * appears. Returns true when nothing was shown.
     */
    public boolean showMyAd(int index) { // ПОКАЗАТЬ РЕКЛАМЫ на индекс приложения (прописан в массиве)

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        boolean dialogShowen = prefs.getBoolean("ads_dialog_showen",false); // ПРОВЕРКА ПОКАЗАно ли уже хватит или нет.

        if (dialogShowen) return true; // возвращаем TRUE значит хватит показывать рекламу

        String[] title = activity.getResources().getStringArray(R.array.my_ads_titles_array);
        String[] message = activity.getResources().getStringArray(R.array.my_ads_messages_array);
        String[] packName = activity.getResources().getStringArray(R.array.my_ads_pack_names);
        TypedArray icon = activity.getResources().obtainTypedArray(R.array.my_ads_icons);

        MyAdsData myAdData = new MyAdsData(icon.getDrawable(index), title[index], message[index], packName[index]);
        icon.recycle();
        prefs.edit().putBoolean("ads_dialog_showen",true).apply(); // пишем что показан

        MyAdsDialog.show(activity, myAdData);
        return false; //возвращаем false - показ продолжится.
    }

    public void showAd() {
        MyAdsDialog.show(activity, getMyAds(this.activity));
    }

}
