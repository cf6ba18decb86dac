/*
 * Fills in the start time of a shared YouTube link from the single active YouTube media session.
 * resolve leaves the link unchanged when the share already has a time, sessions cannot be read,
 * two or more YouTube sessions exist, the session's video differs from the shared one, or playback
 * is neither advancing nor paused. Otherwise it obtains the session's video ID through
 * PlaybackPosition.candidateId, estimates the position with PlaybackPosition.estimate, and lets
 * PlaybackPosition.applyToShare build the returned link.
 */
package com.zaltatra.balatro;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;

import java.util.List;

/** Reads an unambiguous active YouTube position for a shared video without changing it. */
final class SharedPlaybackPosition {
    private SharedPlaybackPosition() {}

    static VideoLink resolve(Context context, VideoLink parsedLink, String sharedUrl,
            boolean fromYouTube) {
        // Checked first so an explicit time in the share is never replaced and no session query is
        // made.
        if (VideoLink.hasTimestamp(sharedUrl)) return parsedLink;
        try {
            MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
            List<MediaController> sessions = manager.getActiveSessions(
                    new ComponentName(context, MediaAccessService.class));
            MediaController youTube = null;
            for (MediaController session : sessions) {
                if (!"com.google.android.youtube".equals(session.getPackageName())) continue;
                if (youTube != null) return parsedLink;  // Never guess between two media sessions.
                youTube = session;
            }
            if (youTube == null) return parsedLink;
            MediaMetadata metadata = youTube.getMetadata();
            String mediaVideoId = metadata == null ? null : PlaybackPosition.candidateId(
                    metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID),
                    metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_URI));
            // When the session's video cannot be read, its position is used only if the share
            // itself came from YouTube.
            boolean targetsSameVideo = mediaVideoId == null
                    ? fromYouTube : mediaVideoId.equals(parsedLink.id());
            if (!targetsSameVideo) return parsedLink;
            PlaybackState state = youTube.getPlaybackState();
            if (state == null || state.getPosition() < 0) return parsedLink;
            boolean playing = state.getState() == PlaybackState.STATE_PLAYING
                    || state.getState() == PlaybackState.STATE_FAST_FORWARDING
                    || state.getState() == PlaybackState.STATE_REWINDING;
            // Buffering, stopped and other states give up. Paused keeps the reported position
            // without adding elapsed time.
            if (!playing && state.getState() != PlaybackState.STATE_PAUSED) return parsedLink;
            long milliseconds = PlaybackPosition.estimate(state.getPosition(),
                    state.getLastPositionUpdateTime(), SystemClock.elapsedRealtime(),
                    state.getPlaybackSpeed(), playing,
                    metadata == null ? 0 : metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
            return PlaybackPosition.applyToShare(parsedLink, sharedUrl, fromYouTube,
                    mediaVideoId, milliseconds);
        } catch (RuntimeException unsupported) {
            // Any runtime failure, including the SecurityException thrown without notification
            // access, falls back to the link as parsed.
            return parsedLink;
        }
    }
}
