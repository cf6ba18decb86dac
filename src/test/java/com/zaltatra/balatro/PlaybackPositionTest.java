/*
 * Unit tests for PlaybackPosition's pure helpers. They cover estimating a current position from a
 * session's reported state, deciding whether a share takes the session's position, and choosing
 * the video id from session metadata.
 */
package com.zaltatra.balatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PlaybackPositionTest {
    private static final String ID = "dQw4w9WgXcQ";

    @Test public void estimate() {
        // Playing advances the position by elapsed time times speed: 10000 + (3000 − 1000) × 1.5 =
        // 13000. Paused, it stays at 10000. A positive last argument caps the result (12000), and
        // a negative position gives −1.
        assertEquals(13000, PlaybackPosition.estimate(10000, 1000, 3000, 1.5f, true, 0));
        assertEquals(10000, PlaybackPosition.estimate(10000, 1000, 3000, 1.5f, false, 0));
        assertEquals(12000, PlaybackPosition.estimate(10000, 1000, 3000, 1.5f, true, 12000));
        assertEquals(-1, PlaybackPosition.estimate(-5, 1000, 3000, 1f, true, 0));
    }

    @Test public void applyToShare() {
        VideoLink link = new VideoLink(ID, 0);
        String url = "https://youtu.be/" + ID;
        // The session's 125_900 ms becomes 125 s when its id equals the link's id, or when the id
        // is null and the third argument is true; 700_000_000 ms caps at 604800 s.
        assertEquals(new VideoLink(ID, 125), PlaybackPosition.applyToShare(link, url, false, ID, 125_900));
        assertEquals(new VideoLink(ID, 125), PlaybackPosition.applyToShare(link, url, true, null, 125_900));
        assertEquals(new VideoLink(ID, 604800),
                PlaybackPosition.applyToShare(link, url, false, ID, 700_000_000L));
        // assertSame shows the original link comes back unchanged when there is no id without the
        // flag, a different id, a link with its own time, or an unknown position of −1.
        assertSame(link, PlaybackPosition.applyToShare(link, url, false, null, 125_900));
        assertSame(link, PlaybackPosition.applyToShare(link, url, true, "aaaaaaaaaaa", 125_900));
        assertSame(link, PlaybackPosition.applyToShare(link, url + "?t=1", false, ID, 125_900));
        assertSame(link, PlaybackPosition.applyToShare(link, url, false, ID, -1));
    }

    @Test public void candidateIdTriesUriThenIdThenBareId() {
        assertEquals(ID, PlaybackPosition.candidateId("https://youtu.be/aaaaaaaaaaa",
                "https://youtu.be/" + ID));
        assertEquals(ID, PlaybackPosition.candidateId("https://youtu.be/" + ID, "content://x"));
        assertEquals(ID, PlaybackPosition.candidateId(ID, null));
        assertNull(PlaybackPosition.candidateId("not an id", null));
    }
}
