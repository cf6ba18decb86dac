package com.zaltatra.balatro.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView provider's part of androidx.webkit under Robolectric, whose WebView
 * runs no page. It reports the web message listener as a current WebView does, keeps the listener
 * that the app registers so a run can post the page's messages through it, and records every
 * script the app evaluates in the page, in order. robolectric.properties installs these shadows.
 */
public final class WebViewStandIn {
    private WebViewStandIn() {}

    /** False plays an old WebView without the listener feature. */
    public static boolean listenerSupported = true;

    /** The stand-in of the given WebView. */
    public static Page page(WebView web) { return Shadow.extract(web); }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return listenerSupported && WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static void addWebMessageListener(WebView web, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            Page page = page(web);
            page.web = web;
            page.listener = listener;
        }
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();
        private WebView web;
        private WebViewCompat.WebMessageListener listener;
        private ValueCallback<String> callback;

        /** Posts a message as the page's top frame does, from the app's own origin. */
        public void post(String json) {
            listener.onPostMessage(web, new WebMessageCompat(json),
                    Uri.parse("https://com.zaltatra.balatro"), true, null);
        }

        /** Answers the last script that asked for a result, as the page would. */
        public void answer(String value) { callback.onReceiveValue(value); }

        @Override @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            if (callback != null) this.callback = callback;
            super.evaluateJavascript(script, callback);
        }
    }
}
