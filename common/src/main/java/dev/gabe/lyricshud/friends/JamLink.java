/*
 * Validates a string as a Spotify Jam invite and rebuilds it in canonical form, returning null for
 * anything else. Only https links to the two known hosts are accepted, and the whole path must
 * match a strict id pattern. The result is rebuilt from the matched id alone, so query, fragment,
 * port and user info never survive. valid is a boolean wrapper around normalize.
 */
package dev.gabe.lyricshud.friends;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spotify Jam invite links: {@code https://open.spotify.com/socialsession/{id}} or
 * {@code https://spotify.link/{code}}.
 */
public final class JamLink {
    /**
     * Used with matches(), so the whole path must be the pattern, with at most one trailing slash.
     */
    private static final Pattern SESSION = Pattern.compile("/socialsession/([A-Za-z0-9]{8,64})/?");
    private static final Pattern SHORT = Pattern.compile("/([A-Za-z0-9]{6,32})/?");

    private JamLink() {}

    /** Canonicalize to the exact accepted shape, or null. */
    public static String normalize(String uri) {
        if (uri == null) return null;
        uri = uri.strip();
        // The length cap applies after whitespace is stripped.
        if (uri.isEmpty() || uri.length() > 300) return null;
        URI u;
        try {
            u = new URI(uri);
        } catch (URISyntaxException e) {
            return null;
        }
        // The scheme check ignores case. A URI without a host or path, such as an opaque one, is
        // refused.
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null || u.getRawPath() == null) return null;
        String host = u.getHost().toLowerCase(Locale.ROOT);
        // The raw path keeps percent escapes, and '%' is not in either pattern, so encoded paths
        // are refused.
        String path = u.getRawPath();
        Matcher m;
        if (host.equals("open.spotify.com") && (m = SESSION.matcher(path)).matches()) {
            return "https://open.spotify.com/socialsession/" + m.group(1);
        }
        if (host.equals("spotify.link") && (m = SHORT.matcher(path)).matches()) {
            return "https://spotify.link/" + m.group(1);
        }
        return null;
    }

    /** Whether the string is an accepted Jam link. */
    public static boolean valid(String uri) {
        return normalize(uri) != null;
    }
}
