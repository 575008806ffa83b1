/*
 * Fuzzy matching of song titles and artists, shared by the providers, the service, cover art and
 * listen-along. Titles are compared after cleanTitle drops the decorations sites add (features,
 * remaster and version notes, video tags); artists are compared name by name, so one shared name
 * in a list of featured artists counts as a match. Similarities run from 0 to 1.
 */
package dev.gabe.lyricshud.lyrics;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Title/artist similarity and the acceptance and scoring rules built on it. */
public final class Match {
    /** Bracketed notes that name no part of the song itself. */
    private static final Pattern NOTE_BRACKETS = Pattern.compile(
            "\\s*[(\\[【（][^)\\]】）]*\\b(feat|ft|with|remaster(ed)?|live|version|edit|mono|stereo|official|video|audio|lyrics?|explicit|clean|bonus|deluxe|from)\\b[^)\\]】）]*[)\\]】）]",
            Pattern.CASE_INSENSITIVE);
    /** " - Remastered 2011", " - Radio Edit", " - Live at ..." tails. */
    private static final Pattern NOTE_TAIL = Pattern.compile(
            "\\s+[-–—]\\s+.*\\b(remaster(ed)?|live|version|edit|mono|stereo|single|mix)\\b.*$", Pattern.CASE_INSENSITIVE);
    /** A trailing "feat. X" outside brackets. */
    private static final Pattern FEAT_TAIL = Pattern.compile("\\s+(feat\\.?|ft\\.?|featuring)\\s+.*$", Pattern.CASE_INSENSITIVE);
    /** Separators between the names in an artist list. */
    private static final Pattern ARTIST_SPLIT = Pattern.compile(
            "\\s*(,|;|/|、|\\s&\\s|\\s+x\\s+|\\s+(feat\\.?|ft\\.?|featuring|with)\\s+)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

    /** A title below this similarity is another song. */
    static final double MIN_TITLE = 0.65;
    /** An artist below this similarity is another performer. */
    static final double MIN_ARTIST = 0.5;
    /** Durations further apart than this are another recording. */
    static final long MAX_DURATION_GAP_MS = 20_000;

    private Match() {}

    /** The title without feature credits and version notes; may be blank if it was all notes. */
    public static String cleanTitle(String title) {
        if (title == null) return "";
        String t = NOTE_BRACKETS.matcher(title).replaceAll("");
        t = NOTE_TAIL.matcher(t).replaceAll("");
        t = FEAT_TAIL.matcher(t).replaceAll("");
        return t.strip();
    }

    /** The first name of an artist list ("A feat. B", "A, B", "A & B" all give "A"). */
    public static String mainArtist(String artist) {
        List<String> names = artists(artist);
        return names.isEmpty() ? (artist == null ? "" : artist.strip()) : names.getFirst();
    }

    /** Similarity of two titles after cleaning, 0..1. */
    public static double titleSim(String a, String b) {
        return ratio(norm(cleanTitle(a)), norm(cleanTitle(b)));
    }

    /** Similarity of two artist strings: the best pair of names, or the whole strings; 0..1. */
    public static double artistSim(String a, String b) {
        double best = ratio(norm(a), norm(b));
        for (String x : artists(a)) {
            for (String y : artists(b)) best = Math.max(best, ratio(norm(x), norm(y)));
        }
        return best;
    }

    /** Whether a found song can be the queried one: title, artist (when known) and duration (when both known). */
    public static boolean acceptable(TrackQuery q, String title, String artist, long durationMs) {
        if (titleSim(q.title(), title) < MIN_TITLE) return false;
        if (q.artist() != null && !q.artist().isBlank() && artistSim(q.artist(), artist) < MIN_ARTIST) return false;
        return durationMs <= 0 || q.durationMs() <= 0 || Math.abs(durationMs - q.durationMs()) <= MAX_DURATION_GAP_MS;
    }

    /**
     * How well a found song fits, 0..1: title 0.5, artist 0.3, duration 0.2. An unknown artist or
     * duration counts half. An exact match with the same length scores 1.0, and without a length 0.9.
     */
    public static double score(TrackQuery q, String title, String artist, long durationMs) {
        double t = titleSim(q.title(), title);
        double a = q.artist() == null || q.artist().isBlank() ? 0.5 : artistSim(q.artist(), artist);
        double d = durationMs > 0 && q.durationMs() > 0
                ? Math.max(0, 1 - Math.abs(durationMs - q.durationMs()) / (double) MAX_DURATION_GAP_MS) : 0.5;
        return 0.5 * t + 0.3 * a + 0.2 * d;
    }

    private static List<String> artists(String artist) {
        List<String> out = new ArrayList<>();
        if (artist == null) return out;
        for (String s : ARTIST_SPLIT.split(artist.strip())) if (!s.isBlank()) out.add(s.strip());
        return out;
    }

    /** Lower case, accents dropped, punctuation to single spaces. */
    static String norm(String s) {
        if (s == null) return "";
        String d = MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFKD)).replaceAll("");
        return NON_WORD.matcher(d.toLowerCase(Locale.ROOT)).replaceAll(" ").strip();
    }

    /** 1 - edit distance / longer length; 0 when either side is empty. */
    private static double ratio(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return 0;
        if (a.equals(b)) return 1;
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            int[] t = prev; prev = cur; cur = t;
        }
        return 1 - (double) prev[b.length()] / Math.max(a.length(), b.length());
    }
}
