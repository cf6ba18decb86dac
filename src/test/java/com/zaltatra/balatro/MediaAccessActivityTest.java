/*
 * Checks MediaAccessActivity's report. It first shows no notification-listener access, and its
 * button opens the listener settings. Once a YouTube session exists and the secure setting names
 * the app's listener service, the refreshed report shows access plus the session's title, state
 * and position. The copy button puts that exact text on the clipboard. Buttons are found by their
 * visible label, and the report TextView is read by reflection.
 */
package com.zaltatra.balatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaMetadata;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaAccessActivityTest {
    private static void click(MediaAccessActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT collects views whose text contains the label, ignoring case; the
        // first match is clicked, and a missing label throws.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String report(MediaAccessActivity activity) {
        // Reads the activity's private field "report" by reflection.
        return ReflectionHelpers.<TextView>getField(activity, "report").getText().toString();
    }

    @Test public void reportFollowsAccessAndListsYouTubeSessions() {
        Context context = RuntimeEnvironment.getApplication();
        MediaAccessActivity activity = Robolectric.setupActivity(MediaAccessActivity.class);
        assertTrue(report(activity).contains("Notification access: not granted"));
        click(activity, "Enable notification access");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        MainActivityTest.youTubeSession(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Balatro run").build(), 125_000);
        // Writes the secure setting that lists enabled listeners, as granting access does, using a
        // package/service component name.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                "com.zaltatra.balatro/com.zaltatra.balatro.MediaAccessService");
        // The report refreshes itself every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String report = report(activity);
        assertTrue(report, report.contains("Notification access: granted\n\nYouTube session 1\n"
                + "Title: Balatro run\n"));
        assertTrue(report, report.contains("State: paused\n"));
        // 125000 ms is shown as hours:minutes:seconds, 0:02:05, followed by the raw milliseconds.
        assertTrue(report, report.contains("Reported position: 0:02:05 (125000 ms)\n"));

        click(activity, "Copy report");
        // The clipboard must hold exactly the report text shown at the time of the click.
        assertEquals(report(activity), context.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
