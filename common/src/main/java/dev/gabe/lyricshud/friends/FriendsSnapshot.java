/*
 * Holds one immutable view of relay presence: connection status and detail, room label, the local
 * identity, the other players as a list and as a map keyed by UUID string, the shared queue, and
 * the next retry time. Badges and the panel read it without locking. The helpers answer per-player
 * questions and build the panel's status sentence, and OFF is the value used when there is no
 * connection.
 */
package dev.gabe.lyricshud.friends;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Immutable presence snapshot published by {@link RelayClient}.
 */
public record FriendsSnapshot(Status status, String detail, String roomLabel, Protocol.By you,
                              List<Protocol.Player> players, Map<String, Protocol.Player> byUuid,
                              List<Protocol.QueueItem> queue, long retryAtMs, long version) {

    public enum Status {
        OFF, CONNECTING, AUTHENTICATING, CONNECTED, RETRYING, AUTH_FAILED, REPLACED, ERROR
    }

    /**
     * An empty snapshot with zero retry time and version.
     */
    public static final FriendsSnapshot OFF = new FriendsSnapshot(
            Status.OFF, "", "", new Protocol.By("", ""), List.of(), Map.of(), List.of(), 0, 0);

    public boolean connected() {
        return status == Status.CONNECTED;
    }
    /**
     * Compares case-insensitively against each other player's following field; a null or empty
     * uuid gives 0.
     */
    public int followersOf(String playerUuid) {
        if (playerUuid == null || playerUuid.isEmpty()) return 0;
        int n = 0;
        for (Protocol.Player p : players) {
            if (playerUuid.equalsIgnoreCase(p.following())) n++;
        }
        return n;
    }

    /** Another mod user in this room, by player UUID. */
    public Protocol.Player player(UUID uuid) {
        // Looks up by UUID.toString, which is lowercase and hyphenated, and matches exactly,
        // unlike the case-insensitive checks here.
        return uuid == null ? null : byUuid.get(uuid.toString());
    }

    /** Whether a player is the local user. */
    public boolean isYou(UUID uuid) {
        // Holds only while connected, so the local user is not recognised from an earlier
        // session's identity.
        return uuid != null && connected() && uuid.toString().equalsIgnoreCase(you.uuid());
    }

    /** Human sentence for the panel header. */
    public String statusLine(long nowMs) {
        return switch (status) {
            case OFF -> "Not connected (join a multiplayer server)";
            case CONNECTING -> "Connecting to the friends relay\u2026";
            case AUTHENTICATING -> "Verifying your account\u2026";
            // Example: "Connected · <room> · 1 other player with Lyrics HUD"; the room part is
            // dropped when the label is empty.
            case CONNECTED -> "Connected" + (roomLabel.isEmpty() ? "" : " \u00b7 " + roomLabel)
                    + " \u00b7 " + players.size() + (players.size() == 1 ? " other player" : " other players")
                    + " with Lyrics HUD";
            case RETRYING -> "Relay unreachable" + (detail.isEmpty() ? "" : " (" + detail + ")")
                    + " \u00b7 retrying in " + secs(nowMs) + " s";
            case AUTH_FAILED -> "Account check failed (offline account?) \u00b7 retrying in " + secs(nowMs) + " s";
            case REPLACED -> "Connected from another client; rejoin the server to take over";
            case ERROR -> "Friends relay: " + detail;
        };
    }

    private long secs(long nowMs) {
        // Rounds the wait up to whole seconds, clamped at zero. For example, 1500 ms left gives
        // (1500 + 999) / 1000 = 2. At -2000 ms, -1001 / 1000 truncates to -1, which clamps to 0.
        return Math.max(0, (retryAtMs - nowMs + 999) / 1000);
    }
}
