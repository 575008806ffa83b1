/*
 * Turns a friend's track into a link for a music service, chosen explicitly or inferred from the
 * local player's source app. resolve picks the service, falling back to infer, and uri builds the
 * link from query's "artist title" text. exact and openedHint tell the UI whether that link lands
 * on the track itself or on a search, so the hint matches what the user will see.
 */
package dev.gabe.lyricshud.friends;

import dev.gabe.lyricshud.lyrics.Match;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Which music service a friend's "listen along" deep-links into. {@link #AUTO}
 * is resolved from the source app of our own player. The choice only changes
 * where {@link #uri} points — the result is always a search, except Spotify
 * with a valid id, which opens the track directly.
 */
public enum ListenService {
    AUTO("Auto", "Auto"),
    SPOTIFY("Spotify", "Spotify"),
    YOUTUBE_MUSIC("YouTube Music", "YT Music"),
    APPLE_MUSIC("Apple Music", "Apple Music"),
    YOUTUBE("YouTube", "YouTube");

    /** Full label. */
    public final String label;
    /** Short label. */
    public final String shortLabel;

    ListenService(String label, String shortLabel) {
        this.label = label;
        this.shortLabel = shortLabel;
    }

    /**
     * The service to use: the explicit choice, unless it's {@link #AUTO} or
     * null, in which case it's inferred from {@code sourceAppId} (possibly null).
     */
    public static ListenService resolve(ListenService setting, String sourceAppId) {
        // A null setting behaves like AUTO.
        if (setting != null && setting != AUTO) return setting;
        return infer(sourceAppId);
    }

    /**
     * Best guess for a source app id: each known music service, else
     * {@link #YOUTUBE_MUSIC} for a web browser, else {@code null} (also for a
     * missing or blank id).
     */
    public static ListenService infer(String appId) {
        // A null result means unknown, and resolve passes it straight back to the caller.
        if (appId == null || appId.isBlank()) return null;
        // Root locale keeps the lowercasing independent of the user's language settings.
        String lower = appId.toLowerCase(Locale.ROOT);
        // The dedicated apps' ids contain their names.
        if (lower.contains("spotify")) return SPOTIFY;
        // Checks run in order, so an id containing several names resolves to the first service
        // matched.
        if (lower.contains("applemusic") || lower.contains("itunes")
            || lower.contains("appleinc.")) return APPLE_MUSIC;
        if (lower.contains("youtube-music") || lower.contains("youtubemusic")
            || lower.contains("music.youtube")) return YOUTUBE_MUSIC;
        // Web browsers: assume YouTube Music.
        for (String marker : new String[]{
            "chrome", "msedge", "firefox", "opera", "brave", "vivaldi",
            "arc.exe", "thebrowsercompany", "librewolf", "floorp", "waterfox",
            "chromium", "yandex", "308046b0af4a39cb"
        }) {
            // Any substring hit counts; an id matching no marker at all falls through to null.
            if (lower.contains(marker)) return YOUTUBE_MUSIC;
        }
        return null;
    }

    /** The deep link (or web search) that lands on what {@code t} is playing. */
    public URI uri(Protocol.Track t) {
        String q = query(t);
        return switch (this) {
            // AUTO arriving here was never resolved and acts as a YouTube search. Example: artist
            // "A B" and title "C" give search_query=A+B+C, because URLEncoder writes spaces as
            // '+'.
            case YOUTUBE, AUTO -> URI.create("https://www.youtube.com/results?search_query=" + enc(q));
            // A valid Spotify id opens the track directly; anything else
            // becomes a search — never an unvalidated URI.
            case SPOTIFY ->
                Protocol.validSpotifyId(t.spotifyId())
                    ? URI.create("spotify:track:" + t.spotifyId())
                    : URI.create("spotify:search:" + enc(q).replace("+", "%20"));
            // The web-player search pages.
            case YOUTUBE_MUSIC -> URI.create("https://music.youtube.com/search?q=" + enc(q));
            case APPLE_MUSIC -> URI.create("https://music.apple.com/us/search?term=" + enc(q));
        };
    }

    /**
     * True when {@link #uri} opens the exact track in an app. Every
     * search fallback returns false.
     */
    public boolean exact(Protocol.Track t) {
        // Uses the same validity check as the SPOTIFY branch of uri, so the two always agree.
        return this == SPOTIFY && Protocol.validSpotifyId(t.spotifyId());
    }

    /** The one-line hint to show once the track has been handed to the service. */
    public String openedHint(Protocol.Track t) {
        return exact(t) ? "Opened in " + label + " — press play"
                            : "Opened " + label + " search — play the top result";
    }

    /** "artist title", with the title cleaned (falling back to the raw title if that leaves nothing). */
    static String query(Protocol.Track t) {
        // If cleaning leaves only blanks, the raw title is used instead.
        String title = Match.cleanTitle(t.title());
        if (title.isBlank()) title = t.title();
        // strip removes the leading space when the artist is empty, so artist "" with title "Song"
        // gives "Song".
        return (t.artist() + " " + title).strip();
    }

    private static String enc(String s) {
        // HTML form encoding in UTF-8; spaces become '+'.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
