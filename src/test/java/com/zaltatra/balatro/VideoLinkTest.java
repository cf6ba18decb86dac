/*
 * Tests VideoLink's parsing of free text. It covers which YouTube hosts and path forms yield an
 * id, which texts and URLs are refused, how query and fragment times combine and are capped, and
 * how hasTimestamp judges only the first video link.
 */
package com.zaltatra.balatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VideoLinkTest {
    private static final String ID = "dQw4w9WgXcQ";

    @Test public void acceptedLinkForms() {
        // Hosts match regardless of case, and links may sit in brackets with trailing punctuation.
        // v may follow other parameters, and shorts, live and embed paths are accepted.
        for (String text : new String[] {
                "https://youtu.be/" + ID,
                "See (http://WWW.YouTube.com/watch?feature=share&v=" + ID + ").",
                "https://m.youtube.com/shorts/" + ID,
                "https://music.youtube.com/live/" + ID,
                "https://youtube.com/embed/" + ID,
                // The first link is no video, so the next one decides.
                "https://youtu.be/short https://youtu.be/" + ID}) {
            assertEquals(text, new VideoLink(ID, 0), VideoLink.parse(text));
        }
    }

    @Test public void refusedTextsAndHosts() {
        // Refused inputs: null, no link, another host, user info, an explicit port, extra path
        // after the id, v on a path other than watch, a bad percent escape, and a text padded with
        // 16 KiB.
        for (String text : new String[] {
                null,
                "no link here",
                "https://vimeo.com/watch?v=" + ID,
                "https://user@youtu.be/" + ID,
                "https://youtu.be:443/" + ID,
                "https://youtu.be/" + ID + "/more",
                "https://www.youtube.com/shorts/" + ID + "/more",
                "https://www.youtube.com/feed?v=" + ID,
                "https://youtu.be/" + ID + "?t=%zz",
                "https://youtu.be/" + ID + " " + "x".repeat(16 * 1024)}) {
            assertNull(text, VideoLink.parse(text));
        }
    }

    @Test public void timeFormsPrecedenceAndCap() {
        assertEquals(90, VideoLink.parse("https://youtu.be/" + ID + "?t=90").seconds());
        // 1h2m3s is 3600 + 120 + 3 = 3723.
        assertEquals(3723, VideoLink.parse("https://youtu.be/" + ID + "?t=1h2m3s").seconds());
        // A query start outranks a fragment t; a fragment t is used alone (45), and a query t
        // outranks start (5).
        assertEquals(30, VideoLink.parse("https://youtu.be/" + ID + "?start=30#t=45").seconds());
        assertEquals(45, VideoLink.parse("https://youtu.be/" + ID + "#t=45").seconds());
        assertEquals(5, VideoLink.parse("https://youtu.be/" + ID + "?start=30&t=5s").seconds());
        assertEquals(604800, VideoLink.parse("https://youtu.be/" + ID + "?t=999999999").seconds());
        // An unknown unit, a number past the long range, and hours whose seconds overflow all give
        // 0.
        assertEquals(0, VideoLink.timestamp("1x"));
        assertEquals(0, VideoLink.timestamp("99999999999999999999"));
        assertEquals(0, VideoLink.timestamp("9999999999999999h"));
    }

    @Test public void hasTimestampLooksAtTheFirstVideoLink() {
        // start and a fragment t both count as timestamps.
        assertTrue(VideoLink.hasTimestamp("https://youtu.be/" + ID + "?start=3"));
        assertTrue(VideoLink.hasTimestamp("https://youtu.be/" + ID + "#t=3"));
        // A non-YouTube link is skipped, and only the first video link decides, so the time on a
        // later link is ignored.
        assertFalse(VideoLink.hasTimestamp("https://example.com/?t=3 https://youtu.be/" + ID));
        assertFalse(VideoLink.hasTimestamp("https://youtu.be/" + ID + " https://youtu.be/" + ID + "?t=3"));
    }
}
