package com.zaltatra.balatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zaltatra.balatro.webview.WebViewStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, started as a user starts them, with the WebView stand-in speaking for the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> app;

    private MainActivity start(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return app.get();
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zaltatra.balatro");
    }

    private WebView web() { return ReflectionHelpers.getField(app.get(), "web"); }

    private WebViewStandIn.Page page() { return WebViewStandIn.page(web()); }

    @Test public void launcherStartsMainActivityOnItsPage() {
        Intent launch = launcher();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        assertEquals("https://com.zaltatra.balatro/assets/app/index.html",
                shadowOf(web()).getLastLoadedUrl());
        page().post("{\"type\":\"ready\"}");
        assertTrue(page().scripts.contains("window.setPipAvailable(false)"));
    }
}
