package com.zaltatra.balatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's launcher under Robolectric, the app's host here: it starts MainActivity
 * through the app's launcher intent, as a tap on its icon does, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zaltatra.balatro");
        System.out.println("Launching " + launch.getComponent().flattenToShortString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = ReflectionHelpers.getField(activity, "web");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        } else {
            System.out.println("Page loaded: " + shadowOf(web).getLastLoadedUrl());
        }
    }
}
