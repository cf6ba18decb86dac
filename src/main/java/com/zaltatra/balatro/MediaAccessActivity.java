/*
 * Builds a scrolling diagnostic screen that reports what the YouTube app exposes through Android's
 * media-session API and lets the user copy that report. onCreate lays out every view in code.
 * onResume posts a main-looper Runnable that calls refreshReport and then reschedules itself every
 * 1000 ms, and onPause removes it. refreshReport checks whether this package holds
 * notification-listener access, then hands each active session owned by the YouTube package to
 * appendSession, and stores the finished text in snapshot for the copy button. Because
 * refreshReport relabels access and writes to report, it must not run before onCreate has assigned
 * both fields.
 */
package com.zaltatra.balatro;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Local diagnostic report for YouTube's Android media-session metadata. */
public final class MediaAccessActivity extends ComponentActivity {
    /**
     * Package name compared with each session's owner, and also used to look up the installed
     * app's version name.
     */
    private static final String YOUTUBE = "com.google.android.youtube";
    /**
     * Bound to the main looper so every scheduled refresh runs on the UI thread and may touch
     * views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView report;
    private Button access;
    /**
     * Holds the last report built by refreshReport. The copy button reads it, and refreshReport
     * compares it with the displayed text to skip redundant updates.
     */
    private String snapshot = "";

    /**
     * Reposts itself after each run, giving a one-second loop that lasts from onResume until
     * onPause removes the pending post.
     */
    private final Runnable refresh = new Runnable() {
        public void run() { refreshReport(); handler.postDelayed(this, 1000L); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(12, 28, 24));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to whole pixels, so a density of 2.75 gives 55 px of padding on each
        // side.
        int pad = Math.round(getResources().getDisplayMetrics().density * 20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        // On API 30 and above, content is drawn edge to edge and the scroll view pads itself by
        // the system-bar and cutout insets. Older releases fall back to fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Hands the insets on unchanged rather than consuming them.
                return insets;
            });
        } else {
            scroll.setFitsSystemWindows(true);
        }
        setContentView(scroll);

        TextView title = text("Media access test", 24);
        title.setTextColor(Color.rgb(255, 191, 67));
        root.addView(title);
        root.addView(text("Allow notification access so Android can expose YouTube’s media session. Companion reads YouTube playback details here and when receiving a shared video, so shares from YouTube can start at your current position. Results stay on your phone.\n\nStart a video in the YouTube app, then return here. Results update every second. Copy the report to help test whether Companion can identify the video and its position.\n", 14));
        // Kept in a field because refreshReport switches its label between enable and manage,
        // depending on the current grant.
        access = button("Enable notification access", this::openAccessSettings);
        root.addView(access);
        root.addView(button("Refresh", this::refreshReport));
        root.addView(button("Copy report", () -> {
            // Rebuilds the report first, so the clip reflects the state at the moment of copying
            // rather than the last one-second tick.
            refreshReport();
            getSystemService(ClipboardManager.class)
                    .setPrimaryClip(ClipData.newPlainText("YouTube media access test",
                            snapshot));
            Toast.makeText(this, "Report copied", Toast.LENGTH_SHORT).show();
        }));
        // Stays empty until the first refresh that onResume posts.
        report = text("", 14);
        report.setTypeface(Typeface.MONOSPACE);
        report.setPadding(0, pad, 0, pad);
        root.addView(report);
    }

    /**
     * Creates a label in the screen's light text colour. The size goes through setTextSize(float),
     * which interprets it as scaled pixels.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(243, 241, 232));
        return view;
    }

    /**
     * Wraps a Runnable as the click listener so callers can pass method references. Turning off
     * all-caps keeps labels exactly as written.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void openAccessSettings() {
        try {
            // Some devices have no activity for this settings action. Catching the exception shows
            // a toast pointing to Settings instead of letting the activity crash.
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "Open Android Settings and search for Notification access.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rebuilds the whole report on each call: a header with the device and YouTube version, the
     * access state, then one block per YouTube session. Without listener access it stops early
     * with instructions, because querying sessions through this listener component depends on that
     * grant.
     */
    private void refreshReport() {
        // Access counts as granted only when this app's package appears in the system's list of
        // enabled notification listeners.
        boolean enabled = NotificationManagerCompat.getEnabledListenerPackages(this)
                .contains(getPackageName());
        access.setText(enabled ? "Manage notification access" : "Enable notification access");
        StringBuilder out = new StringBuilder();
        out.append("Balatro Companion media access test\n");
        out.append("Device: ").append(Build.MODEL).append(" / Android ")
                .append(Build.VERSION.RELEASE).append('\n');
        // A missing YouTube install is reported but does not stop the rest of the report,
        // including the session query.
        try {
            String version = getPackageManager().getPackageInfo(YOUTUBE, 0).versionName;
            out.append("YouTube version: ").append(version).append('\n');
        } catch (PackageManager.NameNotFoundException ignored) {
            out.append("YouTube: not installed\n");
        }
        out.append("Notification access: ").append(enabled ? "granted" : "not granted")
                .append('\n');
        if (!enabled) {
            out.append("\nEnable access above, then return to this screen.\n\n")
                    .append("If Android blocks this as a restricted setting, open Settings → ")
                    .append("Apps → Balatro Companion → More → Allow restricted settings, ")
                    .append("then try again.");
            snapshot = out.toString();
            // The text is set only when it differs, so the once-a-second loop does not reapply
            // identical text.
            if (!snapshot.equals(report.getText().toString())) report.setText(snapshot);
            return;
        }
        try {
            MediaSessionManager manager = getSystemService(MediaSessionManager.class);
            // The listener component names whose notification-access grant authorises the session
            // list.
            List<MediaController> sessions =
                    manager.getActiveSessions(new ComponentName(this, MediaAccessService.class));
            int count = 0;
            for (MediaController session : sessions) {
                // Sessions from other apps are skipped, so count numbers YouTube sessions only,
                // starting at 1.
                if (!YOUTUBE.equals(session.getPackageName())) continue;
                count++;
                out.append("\nYouTube session ").append(count).append('\n');
                appendSession(out, session);
            }
            if (count == 0) {
                out.append("\nNo YouTube media session found.\n")
                        .append("Start or resume a video in the YouTube app, then return here. ")
                        .append("YouTube may pause or remove its session when you switch apps.");
            }
        } catch (SecurityException denied) {
            // Reached when the system refuses the session query, for example if access was revoked
            // between the enabled check and this call.
            out.append("\nAndroid has not made media sessions available. Check notification ")
                    .append("access and try Refresh.");
        } catch (RuntimeException changed) {
            // Catching other runtime failures keeps them from escaping the Runnable, where they
            // would crash the app and skip the reschedule.
            out.append("\nThe media session changed while reading it. Try Refresh.");
        }
        snapshot = out.toString();
        if (!snapshot.equals(report.getText().toString())) report.setText(snapshot);
    }

    /**
     * Appends one session's metadata, playback timing and available key names. Metadata, playback
     * state and every individual value may be absent, so each read checks for null and prints not
     * provided.
     */
    private void appendSession(StringBuilder out, MediaController session) {
        MediaMetadata metadata = session.getMetadata();
        PlaybackState playback = session.getPlaybackState();
        String mediaId = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID);
        String mediaUri = metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_URI);
        field(out, "Title", metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        field(out, "Artist/channel", metadata == null ? null : metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        field(out, "Media ID", mediaId);
        field(out, "Media URI", mediaUri);
        // Tries a video link parsed from the URI, then one parsed from the media ID, then the
        // media ID itself if it forms a valid 11-character ID. Yields null when none fits.
        String candidateId = PlaybackPosition.candidateId(mediaId, mediaUri);
        field(out, "Video ID candidate (unverified)", candidateId);
        // getLong returns 0 for a missing key, so an absent duration and a zero duration both
        // print as not provided / live.
        long duration = metadata == null ? 0L : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
        out.append("Duration: ")
                .append(duration > 0 ? time(duration) : "not provided / live").append('\n');
        if (playback == null) {
            out.append("Playback state and position: not provided\n");
        } else {
            // elapsedRealtime is the clock PlaybackState uses for getLastPositionUpdateTime, so
            // subtracting gives the age of the position sample.
            long now = SystemClock.elapsedRealtime();
            // Only these three states move the position, so only they let estimate add the elapsed
            // time.
            boolean advancing = playback.getState() == PlaybackState.STATE_PLAYING
                    || playback.getState() == PlaybackState.STATE_FAST_FORWARDING
                    || playback.getState() == PlaybackState.STATE_REWINDING;
            out.append("State: ").append(stateName(playback.getState())).append('\n');
            out.append("Speed: ").append(playback.getPlaybackSpeed()).append("×\n");
            out.append("Reported position: ").append(time(playback.getPosition())).append('\n');
            // Adds elapsed time times speed while advancing, then caps the result at a positive
            // duration and clamps it at zero. For example, position 60000 ms, a sample 1500 ms old
            // and speed 1.0 give 61500 ms.
            long estimate = PlaybackPosition.estimate(playback.getPosition(),
                    playback.getLastPositionUpdateTime(), now, playback.getPlaybackSpeed(),
                    advancing, duration);
            out.append("Estimated position: ").append(time(estimate)).append('\n');
            long sampleTime = playback.getLastPositionUpdateTime();
            // A zero or future sample time prints as not provided, matching the cases in which
            // estimate adds nothing.
            out.append("Position sample age: ").append(sampleTime > 0 && sampleTime <= now
                    ? (now - sampleTime) + " ms" : "not provided").append('\n');
        }
        // Sorting keeps the key order stable between refreshes, so the changed-text check fires
        // only on real changes.
        List<String> metadataKeys = metadata == null ? new ArrayList<>()
                : new ArrayList<>(metadata.keySet());
        Collections.sort(metadataKeys);
        field(out, "Metadata field names", metadataKeys.isEmpty() ? null
                : String.join(", ", metadataKeys));
        field(out, "Session extra field names", extraKeys(session.getExtras()));
        field(out, "Playback extra field names", extraKeys(playback == null ? null : playback.getExtras()));
        // Even a non-null candidate is unverified, so the report asks the user to compare it with
        // the share link.
        out.append(candidateId == null
                ? "Exact video identity: not established.\n"
                : "Video identity candidate found; compare it with YouTube’s Share link.\n");
    }

    /**
     * Returns the sorted key names joined by commas, or null for a null or empty bundle so that
     * field prints not provided. Values are never shown.
     */
    private static String extraKeys(Bundle extras) {
        if (extras == null || extras.isEmpty()) return null;
        List<String> keys = new ArrayList<>(extras.keySet());
        Collections.sort(keys);
        return String.join(", ", keys);
    }

    /**
     * Writes one label-and-value line. Null or empty values become not provided, and long values
     * are cut to 2000 characters to bound the report.
     */
    private static void field(StringBuilder out, String label, String value) {
        out.append(label).append(": ").append(value == null || value.isEmpty()
                ? "not provided" : value.substring(0, Math.min(2000, value.length())))
                .append('\n');
    }

    /**
     * Formats as h:mm:ss plus raw milliseconds, with hours never wrapped: 3723500 gives 1:02:03
     * (3723500 ms). Negative input, which estimate returns for an unknown position, prints as not
     * provided.
     */
    private static String time(long ms) {
        if (ms < 0) return "not provided";
        return String.format(Locale.ROOT, "%d:%02d:%02d (%d ms)", ms / 1000 / 3600,
                ms / 1000 / 60 % 60, ms / 1000 % 60, ms);
    }

    /**
     * Unlisted constants, including the none state, fall to the default and show their raw number.
     */
    private static String stateName(int state) {
        switch (state) {
            case PlaybackState.STATE_PLAYING: return "playing";
            case PlaybackState.STATE_PAUSED: return "paused";
            case PlaybackState.STATE_STOPPED: return "stopped";
            case PlaybackState.STATE_BUFFERING: return "buffering";
            case PlaybackState.STATE_CONNECTING: return "connecting";
            case PlaybackState.STATE_FAST_FORWARDING: return "fast forwarding";
            case PlaybackState.STATE_REWINDING: return "rewinding";
            case PlaybackState.STATE_ERROR: return "error";
            default: return "none / other (" + state + ")";
        }
    }

    /**
     * Runs a refresh immediately on resume. onPause removes the pending post so nothing runs while
     * the screen is hidden.
     */
    @Override protected void onResume() { super.onResume(); handler.post(refresh); }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
}
