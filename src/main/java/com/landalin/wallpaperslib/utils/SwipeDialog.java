/*
 * A dialog with no title bar that shows swipe_dialog_layout. Tapping the OK button stores
 * "show_swipe_dialog" as true in the same private preferences file that NotifyWorker reads, then
 * closes the dialog.
 */
package com.landalin.wallpaperslib.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.landalin.wallpaperslib.R;

public class SwipeDialog extends Dialog implements
        View.OnClickListener {

    public Activity activity;
    public Dialog dialog;
    public Button okButton;

    public SwipeDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butOk)
        {
            // commit saves synchronously, so the flag is stored before the dialog closes.
            activity.getSharedPreferences("com.landalin.christmaswallpapers", Context.MODE_PRIVATE).edit().putBoolean("show_swipe_dialog", true).commit();
            dismiss();
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.swipe_dialog_layout);

        // okButton is only set once onCreate runs, which happens when the dialog is first shown.
        okButton = findViewById(R.id.butOk);
       okButton.setOnClickListener(this);
    }
}
