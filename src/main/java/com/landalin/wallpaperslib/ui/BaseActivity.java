/*
 * Base activity that opens the shared preferences subclasses read as prefs and, once per install,
 * offers a notification permission dialog while that permission is missing. It stores the user's
 * answer to the notification permission request and schedules a one-time worker when permission is
 * granted. It also gives subclasses helpers: a network check, a rate-or-finish prompt, and
 * clearing the cache directory whenever the app's version name changes.
 */
package com.landalin.wallpaperslib.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.landalin.adverts.MyGame;
import com.landalin.wallpaperslib.dialogs.Dialogs;
import com.landalin.wallpaperslib.dialogs.DialogsKt;
import com.landalin.wallpaperslib.mynotifications.WorkManager;
import com.landalin.wallpaperslib.utils.MPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity  extends AppCompatActivity {
    /**
     * Set in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    SharedPreferences prefs;
    public int market = 102;
    FirebaseDatabase mFirebaseDatabase;
    DatabaseReference mDatabaseReference;
    public List<MyGame> myGames = new ArrayList<>();

    /**
     * True only when the active network reports Wi-Fi, cellular or Ethernet transport; no manager,
     * no active network or no capabilities all give false.
     */
    public boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.landalin.christmaswallpapers", MODE_PRIVATE);

            int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS);
            // The flag is saved before the dialog opens, so the prompt is offered at most once,
            // even if it is dismissed.
            boolean isDialogShown = prefs.getBoolean("is_not_dialog_show", false);
            if (permission != PackageManager.PERMISSION_GRANTED && !isDialogShown) {
                prefs.edit().putBoolean("is_not_dialog_show",true).apply();
                DialogsKt.showNotificationDialog(this);
            }
    }

    public void saveNotifications(Context mContext, boolean enabled){
        SharedPreferences preferences = mContext.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("notifications_key", enabled);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MPermission.NOTIFICATIONS_REQUEST:
                // An empty grantResults, as on a cancelled request, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveNotifications(this, true);
                    // The worker is scheduled only when permission is granted.
                    WorkManager.initOneTimeWorker(this);
                } else {
                    saveNotifications(this, false);
                }
                break;
        }
    }

    public boolean isNotificatinsEnable(Context mContext){
        SharedPreferences preferences = mContext.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE);
        // Defaults to true when nothing has been saved yet.
        return preferences.getBoolean("notifications_key", true);
    }

    public void showRateDialog() {
        boolean rated = prefs.getBoolean("rated", false);
        Log.i("rated= ", Boolean.toString(rated));
        // Unlike the back button in AdjustActivityNew, there is no market check here; once rated,
        // the activity simply finishes.
        if (!rated) {
            Dialogs.newRateDialog(this);
        }else{
            finish();
        }
    }

    public void clearAppCache(Context context) {
        try {
            File dir = context.getCacheDir();
            // Any exception is printed and swallowed, so callers never see a failure.
            deleteDir(dir);
        } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * Deletes depth-first, children before their directory; the first failed deletion stops the
     * walk and returns false, and a plain file is deleted directly.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }


    public void checkUpdate() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String currentVersion = pInfo.versionName;
            // The empty default never equals a real version name, so the first run clears the
            // cache too.
            String savedVersion = prefs.getString("app_version", "");
            Log.e("VRS: currentVersion= ", currentVersion);
            Log.e("VRS: savedVersion= ", savedVersion);
            // Compares version names, not version codes; any difference clears the cache and
            // stores the new name, so this happens once per change.
            if(!currentVersion.equals(savedVersion)){
                clearAppCache(this);
                prefs.edit().putString("app_version", currentVersion).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
