package com.zaltatra.balatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltatra.balatro.webview.WebViewStandIn;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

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

    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    @Test public void startPageComesFromAssetsAndOtherLinksLeaveTheApp() throws Exception {
        start(launcher());
        WebViewClient client = shadowOf(web()).getWebViewClient();
        WebResourceResponse served = client.shouldInterceptRequest(web(),
                request("https://com.zaltatra.balatro/assets/app/index.html"));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/app/index.html")),
                served.getData().readAllBytes());
        assertFalse(client.shouldOverrideUrlLoading(web(),
                request("https://com.zaltatra.balatro/assets/app/index.html")));

        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://example.com/page")));
        Intent view = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web(), request("intent://example.com/page")));
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }
}
