/*
 * Holds one parsed JSON object and returns the array stored under a language key in its "tags"
 * object, so {"tags":{"en":[...]}} gives the "en" array.
 */
package com.landalin.wallpaperslib.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsManager {

    private JSONObject tagsJson;

    /**
     * Загружает теги из строки JSON.
     */
    public void loadTags(String jsonString) {
        try {
            // If parsing fails, tagsJson keeps its earlier value, which is null when nothing has
            // been loaded.
            tagsJson = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Получить теги по ключу языка.
     */
    public JSONArray getTagsForLanguage(String languageKey) {
        try {
            if (tagsJson != null && tagsJson.has("tags")) {
                JSONObject byLanguage = tagsJson.getJSONObject("tags");
                return byLanguage.getJSONArray(languageKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when nothing is loaded, "tags" is absent, or the language key is missing or not
        // an array.
        return null;
    }
}
