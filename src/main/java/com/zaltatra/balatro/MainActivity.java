/*
 * Hosts a single-page web app, served from bundled assets under a fixed https origin, in a WebView
 * and bridges it to Android features. The page sends JSON messages through the injected "Native"
 * listener, which handle() dispatches, and the activity answers by calling page functions through
 * evaluateJavascript. Video links from share intents, the paste dialog or the last saved session
 * wait in pendingVideo until the page reports "ready", then are delivered once and saved. Touch
 * dispatch watches for vertical swipes that maximize or dismiss the video. Picture-in-picture
 * parameters are rebuilt whenever the playing state changes, so the single play/pause button and
 * auto-enter follow playback.
 */
package com.zaltatra.balatro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
  /**
   * The asset loader serves pages under this host, so the page's origin equals ORIGIN and
   * START_URL maps to the app folder inside the APK assets.
   */
  private static final String DOMAIN = "com.zaltatra.balatro";
  private static final String START_URL = "https://" + DOMAIN + "/assets/app/index.html";
  private static final String ORIGIN = "https://" + DOMAIN;
  /**
   * Broadcast action fired by the picture-in-picture play/pause button; the intent is pinned to
   * this package and the receiver is not exported.
   */
  private static final String PIP_CONTROL = "com.zaltatra.balatro.PIP_CONTROL";

  private WebView web;
  private SharedPreferences prefs;
  /**
   * Video waiting for delivery to the page; sendVideo clears it only after the page is ready.
   */
  private VideoLink pendingVideo;
  private FrameLayout root;
  private View fullscreen;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  /**
   * Set by the page's "ready" message; until then back finishes the activity and videos stay
   * pending.
   */
  private boolean ready;
  /**
   * Mirrors what the page last reported; drives the PiP action shown and, on Android 12 and later,
   * auto-enter.
   */
  private boolean playing;
  /**
   * Page-level maximized video, separate from the WebView custom view held in fullscreen;
   * closeFullscreen clears both.
   */
  private boolean maximized;
  private boolean swipeCandidate;
  private boolean dismissingSwipe;
  private float swipeX;
  private float swipeY;
  /**
   * Bumped whenever a gesture ends or is abandoned, so an asynchronous page reply about an older
   * gesture is ignored.
   */
  private int swipeSequence;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("session", MODE_PRIVATE);
    // Each launch drops these session keys and clears the whole credentials file; the saved video
    // and seconds are kept for resuming.
    prefs.edit().remove("accountPlayback").remove("catalogQuery").apply();
    getSharedPreferences("credentials", MODE_PRIVATE).edit().clear().apply();
    // Registered before the early return below so onDestroy can always unregister it.
    ContextCompat.registerReceiver(this, pipControls, new IntentFilter(PIP_CONTROL),
        ContextCompat.RECEIVER_NOT_EXPORTED);

    root = new FrameLayout(this);
    root.setBackgroundColor(0xff0c1c18);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      // Edge-to-edge layout pads the root by bars, cutout and keyboard insets; in PiP the padding
      // is removed so the small window shows content only.
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        if (isInPictureInPictureMode()) view.setPadding(0, 0, 0, 0);
        else view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
    }

    web = new WebView(this);
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Pages come through the asset loader rather than file URLs, so file and content access stay
    // off.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(false);

    WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
        .setDomain(DOMAIN)
        .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
        .build();

    web.setWebViewClient(new WebViewClientCompat() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view,
          WebResourceRequest request) {
        // Returns null for URLs outside /assets/ on this host, letting the WebView load them
        // normally.
        return loader.shouldInterceptRequest(request.getUrl());
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations load in place; a main-frame move away from START_URL is blocked,
        // and https targets go to an external app while other schemes are dropped.
        if (!request.isForMainFrame()) return false;
        Uri url = request.getUrl();
        if (url.toString().equals(START_URL)) return false;
        if ("https".equals(url.getScheme())) openExternal(url);
        return true;
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time; a second request is declined at once through its
        // callback.
        if (fullscreen != null) {
          callback.onCustomViewHidden();
          return;
        }
        fullscreen = view;
        fullscreenCallback = callback;
        web.setVisibility(View.GONE);
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        }
      }

      @Override public void onHideCustomView() { closeFullscreen(); }
    });

    // The bridge needs web message listeners; without them the page is never loaded and the
    // dialog's button finishes the activity.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      new AlertDialog.Builder(this)
          .setTitle("Update Android System WebView")
          .setMessage("Update Android System WebView or Chrome on your phone, then reopen Balatro Companion.")
          .setPositiveButton("Close", (dialog, click) -> finish())
          .setCancelable(false)
          .show();
      return;
    }

    // The Native object is injected only into frames from ORIGIN, and the handler checks main
    // frame and origin again; bad JSON or any failure in handle shows a toast.
    WebViewCompat.addWebMessageListener(web, "Native", Collections.singleton(ORIGIN),
        (view, message, sourceOrigin, mainFrame, reply) -> {
          if (!mainFrame || !ORIGIN.equals(sourceOrigin.toString())) return;
          try { handle(new JSONObject(message.getData())); }
          catch (Exception ignored) { toast("That action could not be completed."); }
        });

    // Only on fresh creation, so recreation after a configuration change does not reprocess the
    // same share.
    if (saved == null) acceptIntent(getIntent());
    // Falls back to the last saved video; validId rejects the empty default when nothing was
    // saved.
    if (pendingVideo == null && VideoLink.validId(prefs.getString("video", "")))
      pendingVideo = new VideoLink(prefs.getString("video", ""), prefs.getInt("seconds", 0));
    web.loadUrl(START_URL);

    getOnBackPressedDispatcher().addCallback(this,
        new OnBackPressedCallback(true) {
          @Override public void handleOnBackPressed() { goBack(); }
        });
  }

  /**
   * Dispatches page messages by "type"; unknown types are ignored. For "external" and "save",
   * optInt yields 0 when seconds is missing and the value is clamped to 0..SEVEN_DAYS_SECONDS, so
   * seconds 90 gives t=90s and -5 gives t=0s.
   */
  private void handle(JSONObject data) {
    switch (data.optString("type")) {
      case "ready":
        ready = true;
        sendVideo();
        web.evaluateJavascript("window.setPipAvailable(" + supportsPip() + ")", null);
        break;
      case "open": promptVideo(); break;
      case "mediaTest":
        // Marks playback stopped and refreshes PiP params so auto-enter is off before another
        // activity opens.
        playing = false;
        updatePip();
        pausePlayback();
        startActivity(new Intent(this, MediaAccessActivity.class));
        break;
      case "external": {
        String id = data.optString("videoId");
        if (VideoLink.validId(id))
          openExternal(Uri.parse("https://www.youtube.com/watch").buildUpon()
              .appendQueryParameter("v", id)
              .appendQueryParameter("t", Math.max(0,
                  Math.min(PlaybackPosition.SEVEN_DAYS_SECONDS, data.optInt("seconds"))) + "s")
              .build());
        break;
      }
      case "save": {
        String id = data.optString("videoId");
        if (VideoLink.validId(id)) prefs.edit().putString("video", id)
            .putInt("seconds", Math.max(0,
                Math.min(PlaybackPosition.SEVEN_DAYS_SECONDS, data.optInt("seconds")))).apply();
        break;
      }
      case "pip": enterPip(); break;
      case "playing":
        playing = data.optBoolean("value");
        updatePip();
        // Keeps the screen awake only while the page reports playback.
        if (playing) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        break;
      case "exit": finish(); break;
    }
  }

  /**
   * A share while running replaces the intent, leaves any fullscreen so the new video is visible,
   * and delivers it at once if the page is ready.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    acceptIntent(intent);
    closeFullscreen();
    sendVideo();
  }

  /**
   * Only ACTION_SEND is handled. The referrer tells whether YouTube's app shared the link; if the
   * resolved position differs from the link's own seconds, the user is told.
   */
  private void acceptIntent(Intent intent) {
    if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    VideoLink opened = VideoLink.parse(text == null ? null : text.toString());
    if (opened == null) {
      toast("Share a YouTube video link, or use Open video to paste one.");
      return;
    }
    Uri referrer = getReferrer();
    boolean youtube = referrer != null
        && "android-app".equals(referrer.getScheme())
        && "com.google.android.youtube".equals(referrer.getHost());
    pendingVideo = SharedPlaybackPosition.resolve(this, opened, text.toString(), youtube);
    if (pendingVideo.seconds() != opened.seconds())
      toast("Using YouTube’s current playback position.");
  }

  /**
   * Persists the video as the resume point for the next launch, then clears pendingVideo so it is
   * delivered once; a JSON failure leaves it pending.
   */
  private void sendVideo() {
    if (!ready || pendingVideo == null) return;
    JSONObject payload = new JSONObject();
    try { payload.put("id", pendingVideo.id()).put("seconds", pendingVideo.seconds()); }
    catch (Exception ignored) { return; }
    prefs.edit().putString("video", pendingVideo.id())
        .putInt("seconds", pendingVideo.seconds()).apply();
    emit("video", payload);
    pendingVideo = null;
  }

  private void promptVideo() {
    EditText field = new EditText(this);
    field.setHint("https://youtu.be/…");
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    field.setSingleLine(true);
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Open a YouTube video")
        .setMessage("Paste a video link. You can also share directly from YouTube to Balatro Companion.")
        .setView(field)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Open", null)
        .create();
    // The positive button's click handler is replaced after showing so an invalid link sets a
    // field error and keeps the dialog open instead of dismissing it.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      VideoLink opened = VideoLink.parse(field.getText().toString());
      if (opened == null) { field.setError("Enter a valid YouTube video link"); return; }
      pendingVideo = opened;
      sendVideo();
      dialog.dismiss();
    }));
    dialog.show();
  }

  private void emit(String type, JSONObject payload) {
    if (isFinishing() || isDestroyed()) return;
    // quote turns type into a JavaScript string literal, and the payload's JSON text is a valid
    // object literal; calls are skipped while finishing, when the WebView may be gone.
    web.evaluateJavascript("window.receiveNative(" + JSONObject.quote(type) + "," + payload + ")", null);
  }

  private void openExternal(Uri uri) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (ActivityNotFoundException error) {
      toast("No app is available to open this link.");
    }
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Undoes page maximizing and the custom view independently, restoring system bars for each; it
   * does nothing when neither is active, so callers invoke it freely.
   */
  private void closeFullscreen() {
    if (maximized) {
      maximized = false;
      web.evaluateJavascript("window.setVideoMaximized(false)", null);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
      }
    }
    if (fullscreen == null) return;
    root.removeView(fullscreen);
    fullscreen = null;
    web.setVisibility(View.VISIBLE);
    // Notifying the callback lets the WebView leave its own fullscreen state.
    if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
    fullscreenCallback = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    }
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // After a swipe has fired, the rest of that gesture is swallowed until the finger lifts or the
    // gesture is cancelled.
    if (dismissingSwipe) {
      if (event.getActionMasked() == MotionEvent.ACTION_UP
          || event.getActionMasked() == MotionEvent.ACTION_CANCEL) dismissingSwipe = false;
      return true;
    }
    if (isInPictureInPictureMode()) return super.dispatchTouchEvent(event);
    float density = getResources().getDisplayMetrics().density;
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      int sequence = ++swipeSequence;
      swipeX = event.getX();
      swipeY = event.getY();
      // In fullscreen a swipe may start anywhere except the top 24dp and bottom 80dp; otherwise
      // the page decides from coordinates normalized to 0..1 within the WebView, and the reply
      // counts only if no newer gesture began.
      if (fullscreen != null || maximized) {
        swipeCandidate = swipeY > 24 * density && swipeY < root.getHeight() - 80 * density;
      } else {
        swipeCandidate = false;
        int[] screen = new int[2];
        web.getLocationOnScreen(screen);
        // Math.max(1, …) avoids dividing by zero before the WebView has been laid out.
        float x = (event.getRawX() - screen[0]) / Math.max(1, web.getWidth());
        float y = (event.getRawY() - screen[1]) / Math.max(1, web.getHeight());
        web.evaluateJavascript("window.canMaximizeFrom && window.canMaximizeFrom(" + x + "," + y + ")",
            value -> { if (sequence == swipeSequence) swipeCandidate = "true".equals(value); });
      }
    } else {
      // Multi-touch, cancel or lift ends the candidate and bumps the sequence so a late page reply
      // cannot revive it.
      if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        swipeCandidate = false;
        swipeSequence++;
      } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
        swipeCandidate = false;
        swipeSequence++;
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && swipeCandidate) {
      float dx = Math.abs(event.getX() - swipeX);
      float dy = event.getY() - swipeY;
      boolean inFullscreen = fullscreen != null || maximized;
      // Positive when the finger moves down in fullscreen and up otherwise, so one test handles
      // dismissing and maximizing.
      float downward = inFullscreen ? dy : -dy;
      // Drifting over 32dp sideways or over 24dp the wrong way abandons the swipe.
      if (dx > 32 * density || downward < -24 * density) {
        swipeCandidate = false;
        swipeSequence++;
      } else if (downward > 96 * density && downward > 1.5f * dx) {
        // A cancelled copy goes to the views so the WebView drops the touch it already started.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        swipeCandidate = false;
        dismissingSwipe = true;
        if (inFullscreen) {
          closeFullscreen();
        } else {
          maximized = true;
          web.evaluateJavascript("window.setVideoMaximized(true)", null);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
          }
        }
        return true;
      }
      }
    }
    return super.dispatchTouchEvent(event);
  }

  /**
   * Before the page is ready back exits; afterwards it first leaves fullscreen or maximized,
   * otherwise the page handles it if it defines handleBack.
   */
  private void goBack() {
    if (!ready) finish();
    else if (fullscreen != null || maximized) closeFullscreen();
    else web.evaluateJavascript("window.handleBack && window.handleBack()", null);
  }

  private boolean supportsPip() {
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  /**
   * The single action offers the opposite of the current state; request codes 1 and 2 keep the
   * play and pause PendingIntents distinct, since their extras differ.
   */
  private PictureInPictureParams pipParams() {
    PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
        .setAspectRatio(new Rational(16, 9));
    boolean showPlay = !playing;
    String label = showPlay ? "Play" : "Pause";
    PendingIntent action = PendingIntent.getBroadcast(this, showPlay ? 1 : 2,
        new Intent(PIP_CONTROL).setPackage(getPackageName()).putExtra("play", showPlay),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    params.setActions(Collections.singletonList(new RemoteAction(Icon.createWithResource(this,
        showPlay ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause),
        label, label, action)));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On Android 12 and later the system enters PiP automatically while playing, which is why
      // onUserLeaveHint only enters it on older versions.
      params.setAutoEnterEnabled(playing).setSeamlessResizeEnabled(false);
    }
    return params.build();
  }

  private void updatePip() {
    if (supportsPip()) setPictureInPictureParams(pipParams());
  }

  /**
   * Fullscreen is closed first so PiP shows the page; a false return and an IllegalStateException
   * both end in the same toast.
   */
  private void enterPip() {
    if (!supportsPip()) return;
    try {
      closeFullscreen();
      if (!enterPictureInPictureMode(pipParams()))
        toast("Picture in picture is unavailable. Check Android app settings.");
    } catch (IllegalStateException error) {
      toast("Picture in picture is unavailable. Check Android app settings.");
    }
  }

  @Override protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (playing && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enterPip();
  }

  /**
   * Entering PiP closes fullscreen, tells the page, reapplies insets to drop padding and resumes
   * the WebView in case an earlier pause stopped it.
   */
  @Override public void onPictureInPictureModeChanged(boolean active, Configuration conf) {
    super.onPictureInPictureModeChanged(active, conf);
    if (active) closeFullscreen();
    web.evaluateJavascript("window.setPictureInPicture(" + active + ")", null);
    root.requestApplyInsets();
    if (active) web.onResume();
  }

  private final BroadcastReceiver pipControls = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Ignores button broadcasts unless the window is in PiP and at least started.
      if (!PIP_CONTROL.equals(intent.getAction()) || !isInPictureInPictureMode()
          || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
      boolean requested = intent.getBooleanExtra("play", false);
      web.evaluateJavascript("window.setPlaybackPlaying(" + requested + ")", null);
    }
  };

  /**
   * Asks the page to pause if it can, drops keep-screen-on and pauses the WebView.
   */
  private void pausePlayback() {
    web.evaluateJavascript("window.pauseSession && window.pauseSession()", null);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    web.onPause();
  }

  @Override protected void onPause() {
    // In PiP the activity is paused while visible, so playback continues.
    if (!isInPictureInPictureMode()) pausePlayback();
    super.onPause();
  }

  /**
   * Stopping pauses playback regardless of mode, including when the PiP window is closed.
   */
  @Override protected void onStop() { pausePlayback(); super.onStop(); }

  @Override protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
  }

  @Override protected void onDestroy() {
    // The receiver was registered at the start of onCreate, so it is unregistered unconditionally;
    // the WebView is detached before being destroyed.
    unregisterReceiver(pipControls);
    if (web != null) {
      root.removeView(web);
      web.destroy();
    }
    super.onDestroy();
  }
}
