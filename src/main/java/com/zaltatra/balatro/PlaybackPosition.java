package com.zaltatra.balatro;

/** Conservative, pure logic for media-session playback timestamps. */
final class PlaybackPosition {
    private PlaybackPosition() {}
    static final int SEVEN_DAYS_SECONDS = 604_800;

    /**
     * Negative positions return -1. Otherwise, for example, position 10000 sampled 2000 ms ago at
     * speed 1.5 gives 13000. The result is clamped to the duration when one is known, and never
     * below 0.
     */
    static long estimate(long position, long sampleTime, long now, float speed,
            boolean playing, long duration) {
        if (position < 0) return -1;
        double result = position;
        if (playing && sampleTime > 0 && now >= sampleTime && Float.isFinite(speed)) {
            result += (double) (now - sampleTime) * speed;
        }
        if (duration > 0) result = Math.min(duration, result);
        return Math.round(Math.max(0, result));
    }

    /**
     * Applies the estimated position to a share without its own timestamp, when the session's
     * video matches the shared one or, if the session's video is unknown, the share came from YouTube.
     */
    static VideoLink applyToShare(VideoLink parsedLink, String sharedUrl,
            boolean fromYouTube, String mediaVideoId, long estimatedMilliseconds) {
        if (VideoLink.hasTimestamp(sharedUrl) || estimatedMilliseconds < 0) return parsedLink;
        boolean targetsSameVideo = mediaVideoId == null
                ? fromYouTube : mediaVideoId.equals(parsedLink.id());
        if (!targetsSameVideo) return parsedLink;
        // Whole seconds, capped at seven days, the same cap as VideoLink.timestamp.
        return new VideoLink(parsedLink.id(), (int) Math.min(SEVEN_DAYS_SECONDS,
                estimatedMilliseconds / 1000));
    }

    /**
     * Tries the URI as a link, then the media ID as a link, then the bare media ID if it has the
     * 11-character shape.
     */
    static String candidateId(String mediaIdentifier, String mediaUri) {
        VideoLink link = VideoLink.parse(mediaUri);
        if (link == null) link = VideoLink.parse(mediaIdentifier);
        if (link != null) return link.id();
        return VideoLink.validId(mediaIdentifier) ? mediaIdentifier : null;
    }
}
