package com.landalin.adverts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Rotating playlist of promoted apps with icons loaded from assets. Its position is stored under
 * "ads_index", separate from the index used by MyAds.
 */
public class MyAdsManager {

    private static final String PREFS_KEY_INDEX = "ads_index";
    private SharedPreferences prefs;
    private MyAdsData[] myAds;
    private final Activity activity;

    public MyAdsManager(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        Init();
    }

    // Метод для загрузки PNG-изображения из папки assets
    private Drawable loadIconFromAssets(String filename) {
        try (InputStream inputStream = activity.getAssets().open(filename)) {
            return Drawable.createFromStream(inputStream, null);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("ERRORLOADICON", e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the list is empty. Otherwise returns the current entry and stores the next
     * index, wrapping around.
     */
    public MyAdsData GetMyAds() {
        if (myAds == null || myAds.length == 0) {
            return null;
        }

        // An index stored by a build with a longer list wraps around too.
        int currentIndex = prefs.getInt(MyAdsManager.PREFS_KEY_INDEX, 0) % myAds.length;
        MyAdsData data = myAds[currentIndex];

        // Обновить индекс на следующий в плейлисте с циклическим проходом
        int nextIndex = (currentIndex + 1) % myAds.length;
        prefs.edit().putInt(MyAdsManager.PREFS_KEY_INDEX, nextIndex).apply();
        return data;
    }

    public void Init() {

        Resources res = activity.getResources();
        // Загрузка массивов строк
        String[] titles = res.getStringArray(R.array.my_ads_titles_array);
        String[] messages = res.getStringArray(R.array.my_ads_messages_array);
        String[] packNames = res.getStringArray(R.array.my_ads_pack_names);

        // Берём минимальную длину массивов
        int length = Math.min(titles.length, Math.min(messages.length, packNames.length));

        myAds = new MyAdsData[length];

        for (int i = 0; i < length; i++) {
            // Формируем имя файла иконки на основе индекса (icon1, icon2, icon3, ...)
            String iconFilename = "icons/icon" + Integer.toString(i + 1) + ".png"; // Формируем имя файла иконки
            Drawable icon = loadIconFromAssets(iconFilename); // Загружаем иконку из assets
            if (icon == null) {
                Log.d("icon" + (i + 1), "IS NULL");
            }
            // Создаем экземпляр MyAdsData с загруженной Drawable
            myAds[i] = new MyAdsData(icon, titles[i], messages[i], packNames[i]);
        }
    }
}
