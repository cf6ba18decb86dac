/*
 * Finds the first YouTube video URL in free text and returns its 11-character ID with a start time
 * in seconds. parse scans http and https URLs and trims trailing punctuation. It accepts
 * youtu.be/<id>, /watch?v=<id>, and /shorts, /live or /embed paths on the listed hosts. It reads
 * the start from t, then start, then a t in the fragment. hasTimestamp reuses this scan to tell
 * whether the first recognised link already names a time, and timestamp converts plain seconds or
 * h/m/s forms, capped at seven days.
 */
package com.zaltatra.balatro;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts a playable YouTube video identifier and optional start time from a share. */
public record VideoLink(String id, int seconds) {
    /**
     * Stops at whitespace, angle brackets and quotes, so a URL embedded in share text ends at its
     * surrounding delimiter.
     */
    private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"']+",
            Pattern.CASE_INSENSITIVE);
    /**
     * Every unit is optional, so the empty string matches and counts as 0. For example, 1h2m3s
     * gives 3723 seconds.
     */
    private static final Pattern TIME = Pattern.compile(
            "(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?");
    private static final Set<String> HOSTS = Set.of(
            "youtube.com", "www.youtube.com", "m.youtube.com", "music.youtube.com");

    public static boolean validId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{11}");
    }

    public static VideoLink parse(String text) {
        // Text longer than 16 KiB is rejected before any regex or URI work.
        if (text == null || text.length() > 16 * 1024) return null;
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            try {
                URI uri = new URI(matcher.group().replaceAll("[).,;!?]+$", ""));
                // URLs carrying user info or an explicit port are skipped, not normalised.
                if (uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() != -1) continue;
                String host = uri.getHost().toLowerCase(Locale.ROOT);
                Map<String, String> query = params(uri.getRawQuery());
                String path = uri.getPath();
                String[] parts = path.split("/");

                String id = null;
                // Splitting "/abc" gives ["", "abc"], so a length of 2 means exactly one path
                // segment.
                if (host.equals("youtu.be") && parts.length == 2) {
                    id = parts[1];
                } else if (HOSTS.contains(host)) {
                    if (path.equals("/watch")) id = query.get("v");
                    else if (parts.length == 3
                            && Set.of("shorts", "live", "embed").contains(parts[1])) {
                        id = parts[2];
                    }
                }
                // An invalid or missing ID moves the scan on to the next URL instead of failing
                // the whole parse.
                if (!validId(id)) continue;

                // Precedence is query t, then query start, then t in the fragment, defaulting to
                // "0".
                String start = query.getOrDefault("t",
                        query.getOrDefault("start", params(uri.getRawFragment()).getOrDefault("t", "0")));
                return new VideoLink(id, timestamp(start));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    static boolean hasTimestamp(String text) {
        if (text == null) return false;
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            String candidate = matcher.group().replaceAll("[).,;!?]+$", "");
            // Only the first URL that parse accepts is inspected. Earlier non-YouTube URLs are
            // passed over.
            if (parse(candidate) == null) continue;
            try {
                URI uri = new URI(candidate);
                Map<String, String> query = params(uri.getRawQuery());
                return query.containsKey("t") || query.containsKey("start")
                        || params(uri.getRawFragment()).containsKey("t");
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Splits on & and =, decoding both sides. Pairs without = are dropped, and a repeated key
     * keeps its last value.
     */
    private static Map<String, String> params(String raw) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] part = pair.split("=", 2);
            if (part.length == 2) out.put(URLDecoder.decode(part[0], "UTF-8"),
                    URLDecoder.decode(part[1], "UTF-8"));
        }
        return out;
    }

    static int timestamp(String value) {
        try {
            long total;
            // Plain digits are taken as seconds, so "90" gives 90.
            if (value.matches("\\d+")) {
                total = Long.parseLong(value);
            } else {
                Matcher match = TIME.matcher(value);
                if (!match.matches()) return 0;
                total = 0;
                int[] units = {3600, 60, 1};
                for (int i = 1; i <= 3; i++) {
                    if (match.group(i) != null) {
                        // Exact arithmetic turns overflow into ArithmeticException, and digit runs
                        // beyond long range raise NumberFormatException. The catch maps both to 0.
                        total = Math.addExact(total,
                                Math.multiplyExact(Long.parseLong(match.group(i)), units[i - 1]));
                    }
                }
            }
            // The cap of 604800 seconds keeps the int cast within range.
            return (int) Math.min(PlaybackPosition.SEVEN_DAYS_SECONDS, total);
        } catch (ArithmeticException | NumberFormatException ignored) {
            return 0;
        }
    }
}
