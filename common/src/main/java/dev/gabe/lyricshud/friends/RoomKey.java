/*
 * Names relay rooms. Everyone on one server lands in the same room, and the key is a hash, so the
 * relay never learns which server that is; a dev room keeps its given name, reduced to characters
 * that are safe in a URL path.
 */
package dev.gabe.lyricshud.friends;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/** Room keys for {@code /v1/room/<key>}. */
public final class RoomKey {
    private RoomKey() {}

    /** The room of a multiplayer server: the same host string and port give the same key. */
    public static String of(String host, int port) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((host + ":" + port).getBytes(StandardCharsets.UTF_8));
            return "s-" + HexFormat.of().formatHex(d, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A named test room: "dev-" and the name in lower-case letters, digits and dashes. */
    public static String dev(String name) {
        String n = (name == null ? "" : name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        return "dev-" + n;
    }
}
