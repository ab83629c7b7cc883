/*
 * Starts the launcher activity against served content and waits until the wallpaper grid has items
 * and every laid-out cell shows a picture. It then prints the visible view tree, plus any dialog
 * on top, to standard error and saves the window as a PNG. It makes no assertions; a grid that
 * never fills fails through waitFor's 30-second timeout.
 */
package com.landalin.wallpaperslib.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landalin.testing.TestContent;
import com.landalin.wallpaperslib.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): brings up the content server stand-in, creates the application from
 * the manifest and starts the launcher activity, waits until the grid has loaded, prints what the
 * screen shows and writes a PNG of the window.
 *   mvn -B -q test -Dtest=Launch [-Dshot=path.png]
 * Left out of the default test run (surefire exclude in pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void launch() throws Exception {
        TestContent.start();
        try {
            MainActivityNew activity = Robolectric.buildActivity(MainActivityNew.class).setup().get();
            RecyclerView grid = activity.findViewById(R.id.rv1);
            // All three conditions are needed, because the adapter appears before any cell is laid
            // out, and cells can exist before their pictures are decoded.
            TestContent.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0 && picturesShown(grid), 30000);
            View root = activity.getWindow().getDecorView();
            System.err.println("[Launch] " + activity.getClass().getName() + ", window " + root.getWidth() + "x" + root.getHeight()
                    + ", grid of " + grid.getAdapter().getItemCount() + " wallpapers");
            dump(root, "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.err.println("[Launch] dialog over the screen:");
                dump(dialog.getWindow().getDecorView(), "  ");
            }
            // The bitmap takes the decor view's pixel size; with 360 by 640 dp at xhdpi's double
            // density the screen is 720 by 1280 pixels. Drawing yields real pixels because the
            // class runs in native graphics mode.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The path comes from the shot system property, target/launch.png by default, and is
            // made absolute so the printed location is unambiguous.
            File out = new File(System.getProperty("shot", "target/launch.png")).getAbsoluteFile();
            try (FileOutputStream os = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.err.println("[Launch] screenshot -> " + out + " (" + out.length() + " bytes)");
        } finally {
            // Stopped in finally, so the server is released even when loading or drawing throws.
            TestContent.stop();
        }
    }

    /**
     * Returns true when no laid-out cell still lacks a drawable; it also returns true with zero
     * children, which is why the caller checks the child count too.
     */
    private static boolean picturesShown(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView photo = grid.getChildAt(i).findViewById(R.id.photo);
            if (photo.getDrawable() == null) return false;
        }
        return true;
    }


    private static void dump(View v, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String s = indent + v.getClass().getSimpleName();
        if (v instanceof TextView) s += " \"" + ((TextView) v).getText() + "\"";
        // Image views are marked only by whether a drawable is set, not by what it shows.
        if (v instanceof ImageView && !(v instanceof TextView)) s += ((ImageView) v).getDrawable() != null ? " [picture]" : " [empty]";
        System.err.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
