/*
 * Drives MainActivity under Robolectric through its real entry points: the launcher intent, share
 * intents, page messages posted through the WebViewStandIn listener, touches, back presses and
 * broadcasts. It then checks what reaches the page as evaluated scripts, and what the user sees as
 * started activities, toasts, dialogs and window flags. Each test builds a fresh activity with
 * start, which stores its controller in app, so web and page only work after start. Most script
 * checks need ready() first, because the activity holds the saved or shared video and the PiP flag
 * until the page's ready message arrives.
 */
package com.zaltatra.balatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.zaltatra.balatro.webview.WebViewStandIn;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, started as a user starts them, with the WebView stand-in speaking for the page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Controller of the activity started last; a second start replaces it, so the helpers then see
     * only the new activity.
     */
    private ActivityController<MainActivity> app;

    private void start(Intent intent) {
        // setup() runs the whole create, start and resume sequence, so the WebView exists and has
        // loaded its page before any test reads it.
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Asks the package manager for the app's launcher intent, so a test that uses it also proves
     * the manifest names MainActivity as the entry point.
     */
    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zaltatra.balatro");
    }

    /**
     * Reads the activity's private field "web" by reflection; every test depends on that field
     * name.
     */
    private WebView web() { return ReflectionHelpers.getField(app.get(), "web"); }

    /**
     * The shadow of the current WebView, which records evaluated scripts and posts page messages.
     */
    private WebViewStandIn.Page page() { return WebViewStandIn.page(web()); }

    /**
     * Template for the script that hands a video to the page, where %d is the start second; for
     * example, String.format(VIDEO, 90) ends in "seconds":90}).
     */
    private static final String VIDEO =
            "window.receiveNative(\"video\",{\"id\":\"dQw4w9WgXcQ\",\"seconds\":%d})";

    /**
     * A plain-text share as another app sends it; tests pass whole sentences, so the link must be
     * found inside the text.
     */
    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Plays the page's ready message, which releases the scripts the activity holds back.
     */
    private void ready() { page().post("{\"type\":\"ready\"}"); }

    @Test public void launcherStartsMainActivityOnItsPage() {
        Intent launch = launcher();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        assertEquals("https://com.zaltatra.balatro/assets/app/index.html",
                shadowOf(web()).getLastLoadedUrl());
        ready();
        // Robolectric reports no picture-in-picture feature unless a test declares it, so the page
        // is told it is unavailable.
        assertTrue(page().scripts.contains("window.setPipAvailable(false)"));
    }

    private static WebResourceRequest request(String url) {
        // The dynamic proxy answers getUrl with the parsed URL, and every other method, such as
        // isForMainFrame, with true.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    @Test public void startPageComesFromAssetsAndOtherLinksLeaveTheApp() throws Exception {
        start(launcher());
        WebViewClient client = shadowOf(web()).getWebViewClient();
        WebResourceResponse served = client.shouldInterceptRequest(web(),
                request("https://com.zaltatra.balatro/assets/app/index.html"));
        // Compares the served bytes with the asset file on disk; the relative path resolves
        // against the module directory the tests run from.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/app/index.html")),
                served.getData().readAllBytes());
        // False lets the WebView load the app's own URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web(),
                request("https://com.zaltatra.balatro/assets/app/index.html")));

        // True means the app takes the link; an https link leaves through an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("https://example.com/page")));
        Intent view = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        // An intent: link is also consumed, but it starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web(), request("intent://example.com/page")));
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test public void readyGetsPipAndTheVideoSavedByTheLastRun() {
        start(launcher());
        page().post("{\"type\":\"save\",\"videoId\":\"dQw4w9WgXcQ\",\"seconds\":42}");
        // Fully destroying the activity and starting a new one shows that the save outlives the
        // activity instance.
        app.pause().stop().destroy();
        start(launcher());
        ready();
        // The exact list fixes the order: the saved video at 42 seconds comes first, then the PiP
        // flag, and nothing else is sent.
        assertEquals(List.of(String.format(VIDEO, 42), "window.setPipAvailable(false)"), page().scripts);
    }

    @Test public void sharedLinkOpensAtItsTimeAtLaunchAndWhileRunning() {
        Intent first = share("Watch this https://youtu.be/dQw4w9WgXcQ?t=90");
        // Resolving the SEND intent proves the manifest routes text shares to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(first, 0).activityInfo.name);
        start(first);
        // Before ready, the shared video is held back, not pushed.
        assertTrue(page().scripts.isEmpty());
        ready();
        assertTrue(page().scripts.contains(String.format(VIDEO, 90)));
        // A share while running arrives through onNewIntent and is sent at once, since the page is
        // already ready; t=2m becomes 120 seconds.
        app.newIntent(share("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=2m"));
        assertTrue(page().scripts.contains(String.format(VIDEO, 120)));
        // Cleared so the next check sees only what the unusable share produces.
        page().scripts.clear();
        app.newIntent(share("no video here"));
        assertEquals("Share a YouTube video link, or use Open video to paste one.",
                ShadowToast.getTextOfLatestToast());
        // Text without a link yields a toast and no video script.
        assertFalse(page().scripts.stream().anyMatch(s -> s.startsWith("window.receiveNative")));
    }

    /** Adds an active YouTube media session, paused at the given position. */
    static void youTubeSession(MediaMetadata metadata, long position) {
        // Each call adds one more controller to the application's session manager, so calls within
        // a test accumulate. The position is in milliseconds, and the state is paused at speed 1,
        // so an estimate stays at the given value.
        Context context = RuntimeEnvironment.getApplication();
        MediaController controller = new MediaController(context,
                new MediaSession(context, "youtube").getSessionToken());
        // The package name is what marks this session as YouTube's.
        shadowOf(controller).setPackageName("com.google.android.youtube");
        shadowOf(controller).setMetadata(metadata);
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PAUSED, position, 1f).build());
        shadowOf(context.getSystemService(MediaSessionManager.class)).addController(controller);
    }

    /**
     * The referrer names YouTube as the sharer; the link carries no time, so the session's
     * position may replace it.
     */
    private static Intent shareFromYouTube() {
        return share("https://youtu.be/dQw4w9WgXcQ")
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.google.android.youtube"));
    }

    /**
     * The metadata carries only the media id, which matches the shared link's id.
     */
    private static void youTubeSession(long position) {
        youTubeSession(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "dQw4w9WgXcQ").build(), position);
    }

    @Test public void shareFromYouTubeTakesItsSessionPosition() {
        // 125_000 ms becomes 125 seconds, truncated as in PlaybackPositionTest, where 125_900 also
        // gives 125.
        youTubeSession(125_000);
        start(shareFromYouTube());
        assertEquals("Using YouTube’s current playback position.", ShadowToast.getTextOfLatestToast());
        ready();
        assertTrue(page().scripts.contains(String.format(VIDEO, 125)));
    }

    /**
     * Two YouTube sessions leave no single position to take, so no toast shows and the link's own
     * time, 0, is used.
     */
    @Test public void twoYouTubeSessionsLeaveTheLinksTime() {
        youTubeSession(125_000);
        youTubeSession(30_000);
        start(shareFromYouTube());
        assertNull(ShadowToast.getTextOfLatestToast());
        ready();
        assertTrue(page().scripts.contains(String.format(VIDEO, 0)));
    }

    @Test public void openVideoDialogKeepsABadLinkAndSendsAGoodOne() {
        start(launcher());
        ready();
        page().post("{\"type\":\"open\"}");
        // Drains the main looper so that any work the message queued, including showing the
        // dialog, has run.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText("https://example.com/watch?v=dQw4w9WgXcQ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A host other than YouTube keeps the dialog open and sets an error on the field.
        assertTrue(dialog.isShowing());
        assertEquals("Enter a valid YouTube video link", field.getError().toString());
        // 1m5s is 60 + 5 = 65 seconds.
        field.setText("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=1m5s");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(page().scripts.contains(String.format(VIDEO, 65)));
    }

    @Test public void openInYouTubeStartsTheWatchLink() {
        start(launcher());
        // 9999999 seconds is capped at 604800, the same cap VideoLink applies; an id of the wrong
        // form ("short") starts nothing.
        page().post("{\"type\":\"external\",\"videoId\":\"dQw4w9WgXcQ\",\"seconds\":9999999}");
        Intent view = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=604800s", view.getDataString());
        page().post("{\"type\":\"external\",\"videoId\":\"short\",\"seconds\":1}");
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        // With checkActivities on, starting an intent that no activity resolves fails, which the
        // app reports with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page().post("{\"type\":\"external\",\"videoId\":\"dQw4w9WgXcQ\",\"seconds\":1}");
        assertEquals("No app is available to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void playingKeepsTheScreenOn() {
        start(launcher());
        page().post("{\"type\":\"playing\",\"value\":true}");
        assertTrue(keepsScreenOn());
        page().post("{\"type\":\"playing\",\"value\":false}");
        assertFalse(keepsScreenOn());
    }

    /**
     * Reads FLAG_KEEP_SCREEN_ON straight from the window attributes.
     */
    private boolean keepsScreenOn() {
        return (app.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void pictureInPictureControlsReachThePage() {
        // The feature has to be declared before start so that ready reports PiP as available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        start(launcher());
        ready();
        assertTrue(page().scripts.contains("window.setPipAvailable(true)"));
        page().post("{\"type\":\"pip\"}");
        assertTrue(app.get().isInPictureInPictureMode());
        // The test delivers the mode change itself and then pauses, as the system does on entering
        // PiP. The page is told it is in picture-in-picture, and its session is not paused.
        app.get().onPictureInPictureModeChanged(true, new Configuration());
        app.pause();
        assertTrue(page().scripts.contains("window.setPictureInPicture(true)"));
        assertFalse(page().scripts.contains("window.pauseSession && window.pauseSession()"));
        // The broadcast is limited to the app's package and carries play=true; idling the looper
        // delivers it, and its script is the last one recorded.
        app.get().sendBroadcast(new Intent("com.zaltatra.balatro.PIP_CONTROL")
                .setPackage("com.zaltatra.balatro").putExtra("play", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.setPlaybackPlaying(true)", page().scripts.get(page().scripts.size() - 1));
    }

    /**
     * Down time, event time and meta state are 0; only the action and position matter to the swipe
     * handling.
     */
    private void touch(int action, float x, float y) {
        app.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test public void fullscreenShowsAndSwipesLeaveOrMaximize() {
        start(launcher());
        ready();
        // Stands for the page's fullscreen player; the flag records whether the app called the
        // hide callback.
        View player = new View(app.get());
        boolean[] hidden = {false};
        shadowOf(web()).getWebChromeClient().onShowCustomView(player, () -> hidden[0] = true);
        assertEquals(View.GONE, web().getVisibility());
        // The player takes the WebView's place in the same parent while the WebView is hidden.
        assertEquals(player.getParent(), web().getParent());
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A 150 px downward move in fullscreen leaves it: the player is removed, the callback runs
        // and the WebView shows again.
        touch(MotionEvent.ACTION_MOVE, 100, 250);
        assertNull(player.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, web().getVisibility());

        touch(MotionEvent.ACTION_UP, 100, 250);
        touch(MotionEvent.ACTION_DOWN, 100, 300);
        // Replies "true" to the last script that asked for a result; after that reply, the 150 px
        // upward move maximizes the video.
        page().answer("true");
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        assertTrue(page().scripts.contains("window.setVideoMaximized(true)"));
        // Back while the video is maximized first restores it.
        app.get().onBackPressed();
        assertTrue(page().scripts.contains("window.setVideoMaximized(false)"));
    }

    @Test public void backClosesBeforeReadyThenLeavesFullscreenThenGoesToThePage() {
        start(launcher());
        // Before ready, back finishes the activity.
        app.get().onBackPressed();
        assertTrue(app.get().isFinishing());

        start(launcher());
        ready();
        shadowOf(web()).getWebChromeClient().onShowCustomView(new View(app.get()), () -> {});
        // In fullscreen, the first back only leaves fullscreen and does not reach the page's back
        // handler.
        app.get().onBackPressed();
        assertEquals(View.VISIBLE, web().getVisibility());
        assertFalse(page().scripts.contains("window.handleBack && window.handleBack()"));
        // The next back goes to the page, and the activity stays open.
        app.get().onBackPressed();
        assertTrue(page().scripts.contains("window.handleBack && window.handleBack()"));
        assertFalse(app.get().isFinishing());
    }

    @Test public void mediaTestPausesAndOpensTheReport() {
        start(launcher());
        page().post("{\"type\":\"mediaTest\"}");
        // The page session is paused, and MediaAccessActivity is opened.
        assertTrue(page().scripts.contains("window.pauseSession && window.pauseSession()"));
        assertEquals(MediaAccessActivity.class.getName(),
                shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void exitAndMalformedMessages() {
        start(launcher());
        page().post("not json");
        // Text that is not JSON gives a generic toast.
        assertEquals("That action could not be completed.", ShadowToast.getTextOfLatestToast());
        page().post("{\"type\":\"exit\"}");
        assertTrue(app.get().isFinishing());
    }

    @Test public void oldWebViewAsksForAnUpdateAndCloses() {
        // The flag is static and outlives the test, so finally restores it even if start throws;
        // otherwise later tests would see an old WebView.
        WebViewStandIn.listenerSupported = false;
        try {
            start(launcher());
        } finally {
            WebViewStandIn.listenerSupported = true;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Android System WebView", shadowOf(dialog).getTitle());
        // With the listener missing, no page is loaded at all.
        assertNull(shadowOf(web()).getLastLoadedUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.get().isFinishing());
    }
}
