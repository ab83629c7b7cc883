/*
 * Static helpers for a wallpaper app. They cover bitmap work (view capture, overlay with rotation,
 * shadow, border, screen-fit cropping), setting the system wallpaper followed by an advert, and
 * network loading of image links and JSON tag lists. They also provide locale-based file naming,
 * store links, asset listing, like and favorite maps, snackbar styling and a small static text
 * holder. setWall and setAsWall chain together: setWall shows a snackbar, then setAsWall sizes and
 * crops the bitmap to the screen before handing it to WallpaperManager. The methods share no state
 * except the static wishText.
 */
package com.landalin.wallpaperslib.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.snackbar.Snackbar;
import com.landalin.adverts.Advert;
import com.landalin.wallpaperslib.R;
import com.landalin.wallpaperslib.data.Tags;
import com.landalin.wallpaperslib.data.TagsCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public static  final int SHARE_IMG = 100;
    public static  final int SET_WALL = 101;

    public static Bitmap getBmpFromView(View v) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw; the result holds whatever draw() paints at the current size.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // Bind a canvas to it
        Canvas canvas = new Canvas(bitmap);
        // Draw the view on the canvas
        v.draw(canvas);
        // Return the bitmap
        return bitmap;
    }
    public static int getScreenWidth(Activity ctx) {
        // On API 30 and above, window bounds include the system bars, so their left and right
        // insets are subtracted to get the usable width; older devices fall back to the display
        // metrics width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = ctx.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().width() - insets.left - insets.right;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }
    }

    public static int getScreenHeight(Activity ctx) {
        // Same split as getScreenWidth, but subtracts the top and bottom system bar insets from
        // the window height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = ctx.getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
    }

    /**
     * Scales the bitmap to the usable screen height, then center-crops it horizontally to the
     * usable width. It sets the result for the screens chosen by typeFlag, and only on success
     * posts an interstitial advert 500 ms later on the main thread.
     */
    public static void setAsWall(Activity ctx, Bitmap bmp, int typeFlag) {
        WallpaperManager myWallpaperManager
                = WallpaperManager.getInstance(ctx);

        Advert advert = new Advert(ctx);

        DisplayMetrics metrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int full = getScreenWidth(ctx);
        int height = getScreenHeight(ctx);

        int x;
        Bitmap big = Graphics.heightScaledBitmap(bmp, height);
        Log.e("BMP.WIDTH= ", Integer.toString(big.getWidth()));
        // Centers the crop window. Example: scaled width 1600 and screen width 1080 give x = 260,
        // so columns 260 to 1339 are kept. A scaled width of 900 gives -90, clamped to 0 on the
        // next line.
        x = (big.getWidth() - full) / 2;
        x = Math.max(x, 0);
        Log.e("Math.max(x, 0)= ", Integer.toString(x));

        Log.e("BMP.width= ", Integer.toString(big.getWidth()));
        Log.e("full.Width= ", Integer.toString(full));

        // Fallback used when the scaled image is narrower than the screen (e.g. 900 < 0 + 1080):
        // the whole scaled bitmap is set uncropped.
        Bitmap spareBitmap = Bitmap.createBitmap(big);
        // The crop takes exactly height rows starting at the top, so it needs the scaled bitmap to
        // be at least that tall.
        if (big.getWidth() >= x + full) spareBitmap = Bitmap.createBitmap(big, x, 0, full, height);

        myWallpaperManager.suggestDesiredDimensions(full, height);

        try {
                // The null crop hint means the whole bitmap is used, and true allows backup.
                // typeFlag comes from getWallpaperType and selects home, lock or both.
                myWallpaperManager.setBitmap(spareBitmap,
                        null, true, typeFlag);
            // Posting to the main looper lets the advert be shown from the UI thread even when
            // setAsWall runs elsewhere; its failures are logged so they cannot undo the wallpaper
            // change.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    advert.showInterNoTimer();
                } catch (Exception e) {
                    Log.e("AdvertError", "Ошибка при вызове showInterNoTimer", e);
                }
            }, 500);
            } catch (IOException e) {
                    Log.e("CATCH_BLOCK: ", "setBitmap failed", e);
            }
    }

    public static void setWall(Activity context, Bitmap bmp, String message, int typeFlag) {
        // The decor view's root is used as the snackbar anchor, so no layout-specific view is
        // needed; the snackbar appears before the potentially slow wallpaper call starts.
        View anchorView = context.getWindow().getDecorView().getRootView();
        Utils.showSnackBar(context, anchorView, R.mipmap.ic_launcher, message);
        setAsWall(context, bmp, typeFlag);
    }

    /**
     * Returns a new bitmap the size of backBmp with frontBmp drawn at (x, y), rotated by angle
     * degrees around its own center. Any part that falls outside the back image is clipped.
     */
    public static Bitmap concatBitmap(Bitmap backBmp, Bitmap frontBmp, int x, int y, float angle)
    {
        Log.e("frontBitmap.getWidth= ", Integer.toString(frontBmp.getWidth()) + ", " + Integer.toString(backBmp.getWidth()));
        // ARGB_8888 keeps transparency from the front image regardless of the source configs.
        Bitmap bmp = Bitmap.createBitmap(backBmp.getWidth(),
                backBmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // Рисуем задний фон
        Paint paint = new Paint();
        canvas.drawBitmap(backBmp, 0, 0, paint);

        // Рисуем передний фон поверх
        int backWidth = backBmp.getWidth();
        int backHeight = backBmp.getHeight();
        int frontWidth = frontBmp.getWidth();
        int frontHeight = frontBmp.getHeight();

        // Центр картинки
        int centerX = frontWidth / 2;
        int centerY = frontHeight / 2;

        // Поворот вокруг центра накладываемой картинки
        canvas.rotate(angle, centerX + x, centerY + y);

        // Рисуем наложение с заданными координатами
        canvas.drawBitmap(frontBmp, x, y, paint);
        Log.e("frontBitmap.getWidth= ", Integer.toString(frontWidth) + ", " + Integer.toString(frontHeight));

        return bmp;
    }

    /**
     * Fetches an HTML directory listing synchronously on the calling thread and collects every
     * href ending in .jpg in page order. It returns null on a non-2xx response or any exception,
     * and an empty list when the page has no matches.
     */
    public static List<String> loadImagesFromDirectory(String directoryUrl) {
        List<String> imageFiles = new ArrayList<>();
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(directoryUrl)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String htmlContent = response.body().string();

                // Ищем ссылки на JPG файлы
                Pattern pattern = Pattern.compile("href=\"([^\"]+\\.jpg)\"", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(htmlContent);

                while (matcher.find()) {
                    imageFiles.add(matcher.group(1));
                }
                return imageFiles;
            }
        } catch (Exception e) {Log.d("ERRORDIRLOAD= ", e.toString());return null;
        }
        return null;
    }

    // Загрузка тегов: каждый ключ JSON-объекта - имя, значение - массив строк
    public static void loadTagsAsync(String href, TagsCallback callback) {
        // The request runs on a new plain thread, so onSuccess and onError are called on that
        // background thread, not the UI thread; callers must switch threads before touching views.
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(href).build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    callback.onError("HTTP error: " + response.code());
                    return;
                }

                String jsonString = response.body().string();
                // Parsing fails through the catch below if the body is not a JSON object, and
                // getJSONArray fails if any value is not an array.
                JSONObject root = new JSONObject(jsonString);

                ArrayList<Tags> result = new ArrayList<>();

                // Tags entries follow the key order reported by JSONObject.keys(), and each array
                // element is converted to a string.
                Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray array = root.getJSONArray(key);

                    ArrayList<String> files = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        files.add(array.getString(i));
                    }
                    result.add(new Tags(key, files));
                }

                callback.onSuccess(result);

            } catch (Exception e) {
                callback.onError(e.toString());
            }
        }).start();
    }

    /**
     * setPackage restricts the VIEW intent to the Play Store app; if it is not installed,
     * startActivity throws ActivityNotFoundException because no other handler is allowed.
     */
    public static void openAppInGooglePlay(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        intent.setPackage("com.android.vending");  // Открыть в Google Play
        activity.startActivity(intent);
    }
    /**
     * Builds the same Play Store intent as openAppInGooglePlay, with the same restriction to the
     * Play Store package.
     */
    public static void openAppInRuStore(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        intent.setPackage("com.android.vending");  // Открыть в Google Play
        activity.startActivity(intent);
    }

    private static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return null;
    }
    /**
     * Получает список ассетов
     * @param ctx контекст
     * @param folderName путь относительно папки assets (пример "fonts")
     */
    public static String[] listAssetFiles(Context ctx, final String folderName) {
        try {
            // Returns null on IOException, unlike getFonts, which returns an empty list, so
            // callers of this method must null-check.
            return ctx.getAssets().list(folderName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Получает список шрифтов из папки assets/fonts
     * @param ctx контекст
     */

    public static List<String> getFonts(Context ctx) {
        List<String> fontList = new ArrayList<>();
        try {
            String[] files = ctx.getAssets().list("fonts");
            if (files != null) {
                Collections.addAll(fontList, files);
            }
        } catch (IOException e) { e.printStackTrace(); }
        return fontList;
    }

    /**
     * Returns a new map with entries in reverse insertion order, e.g. a, b, c becomes c, b, a; the
     * input map is left unchanged.
     */
    public static <K, V> LinkedHashMap<K, V> invertMapOrder(LinkedHashMap<K, V> oldMap) {
        // Преобразуем entrySet() в список
        List<Map.Entry<K, V>> entries = new ArrayList<>(oldMap.entrySet());
        // Инвертируем порядок
        Collections.reverse(entries);
        // Создаем новый LinkedHashMap
        LinkedHashMap<K, V> newMap = new LinkedHashMap<>();
        // Заполняем новый Map в обратном порядке
        for (Map.Entry<K, V> entry : entries) {
            newMap.put(entry.getKey(), entry.getValue());
        }
        return newMap;
    }

    /**
     * Builds a localized JSON name such as tags_de.json. Languages outside the seven listed fall
     * back to English, so a Portuguese device gets tags_en.json.
     */
    public static String getFileName(String fileName) {
        String lang = getSystemLocale();
        String json = ".json";
        switch (lang){
            case "ru": case "fr": case "en": case "es": case "it": case "ko": case "de":
                break;
            default:
                lang = "en";
                break;
        }
        return fileName + "_"+ lang + json;

    }
    public static String getSystemLocale() {
        // Locale.getDefault() reflects the process default locale at call time, so the result can
        // change after a system language change.
        Locale currentLocale = Locale.getDefault();
        return currentLocale.getLanguage().toLowerCase();
    }
    /**
     * Process-wide mutable text shared by every caller through the static setter and getter.
     */
    public static String wishText = "";
    public static void setCustomWishText(String wallText)
    {wishText = wallText;}
    public static String getCustomWishText()
    {return wishText.isEmpty() ? "ТЕКСТ ПУСТ": wishText;}
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Any exception, including NameNotFoundException for an absent package, is treated as
            // not installed.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    public static boolean isRussian(){
        // True for Russian, Belarusian, Ukrainian and Kazakh default languages, compared
        // case-insensitively.
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ru")
                ||Locale.getDefault().getLanguage().equalsIgnoreCase("be")
                ||Locale.getDefault().getLanguage().equalsIgnoreCase("uk")
                ||Locale.getDefault().getLanguage().equalsIgnoreCase("kk");
    }

    /**
     * Returns a new bitmap of size original plus twice the offset, with a blurred shadow drawn
     * under the original. A zero radius returns the same original instance. Example: 100x80 with
     * offset (10, 5) gives a 110x85 shadow mask and a 120x90 result.
     */
    public static Bitmap getBitmapWithShadow(Bitmap original, int shadowColor, int radius, float offsetX, float offsetY) {
        if (radius == 0) return original;
        int width = original.getWidth() + ((int) offsetX);
        int height = original.getHeight() + ((int) offsetY);

        Bitmap shadow = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        RectF srcRect = new RectF(0, 0, original.getWidth(), original.getHeight());
        // The destination rect has the original's size, so CENTER fitting yields an identity
        // mapping at the origin; sm is the same mapping shifted by the offset.
        RectF dstRect = new RectF(0, 0, width - offsetX, height - offsetY);
        Matrix m = new Matrix();
        m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);

        Matrix sm = new Matrix(m);
        sm.postTranslate(offsetX, offsetY);

        Canvas smallCanvas = new Canvas(shadow);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        smallCanvas.drawBitmap(original, m, paint);
        // SRC_OUT keeps the shifted copy only where the first draw left no alpha, so the mask
        // holds just the offset edge that sticks out from under the original.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        smallCanvas.drawBitmap(original, sm, paint);

        BlurMaskFilter blur = new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL);

        // The paint is reset to drop the SRC_OUT mode before the final drawing. Drawing the
        // ALPHA_8 mask with this paint colors it with shadowColor and blurs it by radius.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(shadowColor);
        paint.setMaskFilter(blur);
        paint.setFilterBitmap(true);

        Bitmap dest = Bitmap.createBitmap(width + ((int) offsetX), height + ((int) offsetY), Bitmap.Config.ARGB_8888);
        Canvas bmCanvas = new Canvas(dest);
        bmCanvas.drawBitmap(shadow, 0, 0, paint);
        bmCanvas.drawBitmap(original, m, null);
        // The mask is recycled only after it has been drawn into dest, which keeps its own pixels.
        shadow.recycle();

        return dest;
    }

    /**
     * Maps each tag's file name to a value from Mathematic.rnd(100, 10000), so the counts are
     * generated locally and change on every call. Duplicate file names keep the last value but the
     * first position.
     */
    public static LinkedHashMap<String, Integer> getGlobalLikes (ArrayList<Tags> list) {
        if (list != null && !list.isEmpty()) {
            LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
            for (Tags image : list) map.put(image.getFileName(), com.landalin.utilities.Mathematic.rnd(100, 10000));
            return map;
        }
        return new LinkedHashMap<>();
    }

    /**
     * Keeps only the entries whose key is stored as true in the named preferences file, preserving
     * the order and counts of the likes map. A null or empty input gives an empty map.
     */
    public static LinkedHashMap<String, Integer> getFavorites(Context context, LinkedHashMap<String, Integer> likes) {
        if (likes != null && !likes.isEmpty()) {
            LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
            for (Map.Entry<String, Integer> entry: likes.entrySet()) {
                String key = entry.getKey();
                if (sharedPref.getBoolean(key, false)) map.put(key, entry.getValue());
            }
            return map;
        }
        return new LinkedHashMap<>();
    }

    public static Bitmap getBitmapWhithBorder(Bitmap bmp, int borderSize, int color) {
        // The border is added on every side. Example: a 100x50 bitmap with borderSize 4 becomes
        // 108x58, with the original drawn at (4, 4).
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(color); // Цвет границы
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmpWithBorder;
    }

    /**
     * drawableStart is a drawable resource id; 0 shows no icon. The spacing between icon and text
     * comes from the snackbar_icon_padding dimension.
     */
    public static void showSnackBar (Context context, View anchorView, int drawableStart, String message) {
        Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.WHITE);
        TextView textView = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_VERTICAL); // Центрируем текст по вертикали
        textView.setTextColor(Color.BLACK);
        // The icon is placed at the start of the text.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableStart, 0, 0, 0);
        textView.setCompoundDrawablePadding(
                context.getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding)
        );
        snackbar.show();
    }

    public static void setButtonColor(ImageButton button, int color) {
        Drawable drawable = button.getDrawable();
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views sharing the same drawable. The button must already have an image, or getDrawable()
        // returns null.
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        button.setImageDrawable(drawable);
    }

    public static final int getWallpaperType (boolean home, boolean lock) {
        // Both flags set both screens, home only sets the system screen, and every other case,
        // including neither, returns FLAG_LOCK.
        if (home && lock) return WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM;
        else if (home && !lock) return WallpaperManager.FLAG_SYSTEM;
        else return WallpaperManager.FLAG_LOCK; }
}
