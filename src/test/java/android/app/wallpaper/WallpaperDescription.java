package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this API 36 class in its method signatures;
 * android-all 15 lacks it, and without it WallpaperManager can't even be loaded in a test. Empty:
 * nothing on SDK 35 makes one.
 */
public final class WallpaperDescription {
    /**
     * Private, so nothing can create one; the class only has to exist for the shadow to load.
     */
    private WallpaperDescription() {
    }
}
