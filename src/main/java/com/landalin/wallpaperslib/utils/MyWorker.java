/*
 * Runs as a WorkManager job that sets a wallpaper from an image bundled in the app's assets.
 * doWork reads the screen size and image name from the input data, and reads the screen choices
 * and a first-run flag from shared preferences. The very first run only clears the flag; later
 * runs start a Glide load. The load callback fits the bitmap to the screen with
 * scaleToActualAspectRatio and passes it to setWall, which reads the wallType field that doWork
 * filled in.
 */
package com.landalin.wallpaperslib.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;

public class MyWorker extends Worker {
    final static String TAG = "working";
    /**
     * Last scaled bitmap handed to setWall, written in the Glide callback.
     */
    Bitmap photo;
    int screen_width, screen_height;
    boolean isFirstTime, isHomeScreen, isLockScreen;
    int wallType;

    public MyWorker(@NonNull Context context,  @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Returns a copy scaled to the target height with the aspect ratio kept. The input comes back
     * unchanged when it already fits, is null, or scaling throws. Integer division truncates the
     * computed side.
     */
    private Bitmap scaleToActualAspectRatio(Bitmap bitmap,int width, int height) {
        if (bitmap != null) {
            boolean needsScaling = true;
            int hei = bitmap.getHeight();
            int wid = bitmap.getWidth();

            // The bitmap is wider than the target, so it keeps its ratio at full target height.
            // For a 1200x800 bitmap and an 800x480 target, display_width = 480*1200/800 = 720,
            // giving 720x480; needsScaling then skips the second branch.
            if (wid > width) {
                int display_width = height * wid / hei;
                needsScaling = false;
                try {
                    bitmap = Bitmap.createScaledBitmap(bitmap, display_width, height, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only reached when the width fits but the height does not. For 600x1000 into 800x480,
            // display_height = 600*480/1000 = 288, which is at most 800, so the result is 288x480;
            // the width is capped at the target width.
            if (needsScaling && hei > height) {
                int display_height = wid * height / hei;
                int display_width = 0;
                if (display_height <= width) display_width = display_height;
                else display_width = width;
                try {
                    bitmap = Bitmap.createScaledBitmap(bitmap, display_width, height, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();

        Log.d(TAG, "doWork: start");

        // Missing keys fall back to 800x480.
        screen_width = getInputData().getInt("screen_width", 800);
        screen_height = getInputData().getInt("screen_height", 480);
        String img_name = getInputData().getString("img_name");

        SharedPreferences settings = context.getSharedPreferences("com.landalin.christmaswallpapers",
                Context.MODE_PRIVATE);

        isFirstTime = settings.getBoolean("is_first_time",true);

        isHomeScreen = settings.getBoolean("home_screen", true);
        isLockScreen = settings.getBoolean("lock_screen", true);
        wallType = Utils.getWallpaperType(isHomeScreen, isLockScreen);

        Log.d("is_first_time", Boolean.toString(isFirstTime));

        // On the first run no wallpaper is set; the flag is cleared below either way, so every
        // later run reloads.
        if (!isFirstTime) {
            reloadPhoto(context, img_name, screen_width, screen_height );
        }
        isFirstTime = false;
        // commit writes synchronously, so the flag is stored before the job reports success.
        settings.edit().putBoolean("is_first_time", isFirstTime).commit();

        // Success is returned once the load has been started; it does not reflect whether the
        // image loaded or the wallpaper was set.
        return Result.success();
    }

    public void reloadPhoto(Context context, String img_name, int screen_width, int screen_height) {
        Uri uri;
        uri = Uri.parse("file:///android_asset/my_images/" + img_name);

        Glide.with(context)
                .asBitmap()
                .load(uri)
                .override(screen_width, screen_height)
                .fitCenter()
                .error(com.landalin.wallpaperslib.R.drawable.imagenotfound)
                .diskCacheStrategy(DiskCacheStrategy.NONE )
                .skipMemoryCache(true)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // Runs in Glide's callback after decoding; the scaled result also stays in
                        // photo.
                        photo = scaleToActualAspectRatio(resource, screen_width, screen_height);
                        setWall(photo, screen_width, screen_height);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {}
                });
    }

    public void setScreenSSize(int w, int h) {
        screen_width = w;
        screen_height = h;
    }

    public void setWall(Bitmap bitmap, int screen_width,int screen_height) {
        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
        // Offset steps and desired dimensions are hints to the launcher, given before the bitmap
        // is applied.
        myWallpaperManager.setWallpaperOffsetSteps(1, 1);
        myWallpaperManager.suggestDesiredDimensions(screen_width,screen_height);
        Log.e("OUTSIDE","IS SET");

        try {
            // wallType is passed as the which flags, so the bitmap goes to the home screen, the
            // lock screen or both, as the preferences say; a failed write is only logged.
            myWallpaperManager.setBitmap(bitmap,null,false, wallType);
            Log.e("TRY_BLOCK ","IS SET");
        }catch (IOException e){
            Log.e("CATCH_BLOCK: ", e.getMessage());
        }
    }
}
