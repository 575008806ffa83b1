/*
 * Adds a note-symbol badge to the tab-list names and nameplates of players the relay reports as
 * mod users, and draws a line about their Jam, song and listeners above the nameplate. The line is
 * built in extract and stored on the avatar render state under a data key, then read back in
 * submitTrackLine, so extract must run for a state before its submit. Everything is gated by
 * enabled(), which needs both singletons, the config switches and a connected relay.
 */
package dev.gabe.lyricshud.friends;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.gabe.lyricshud.LyricsHud;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

/**
 * Tab-list and nameplate badges for players who use the mod, plus the track line above their nameplate.
 */
public final class Badges {
    public static final String NOTE = "\u266A";

    /**
     * Plain 24-bit RGB values with no alpha byte, as Component.withColor takes them.
     */
    private static final int NOTE_RGB = 0x8AB4FF;
    private static final int JAM_RGB = 0x1ED760;
    /**
     * Per-render-state slot that carries the precomputed track line from extract to
     * submitTrackLine.
     */
    private static final RenderStateDataKey<String> TRACK_LINE = RenderStateDataKey.create(() -> "lyricshud:track_line");
    /**
     * Distances in blocks: full opacity up to 16 blocks, then a linear fade to zero at 24 blocks
     * (16 + 8).
     */
    private static final double FADE_START = 16.0, FADE_LEN = 8.0;

    private Badges() {}

    /**
     * Returns false before init or while the relay is not connected, so no badges show from a
     * stale snapshot.
     */
    private static boolean enabled() {
        LyricsHud hud = LyricsHud.get();
        Friends friends = Friends.get();
        return hud != null && friends != null && hud.config.friendsEnabled && hud.config.showBadges
                && friends.snapshot().connected();
    }

    /**
     * The local user is matched through isYou, which holds only while connected, so their own name
     * is badged too.
     */
    static boolean hasMod(FriendsSnapshot snapshot, UUID uuid) {
        return snapshot.player(uuid) != null || snapshot.isYou(uuid);
    }

    private static MutableComponent note() {
        return Component.literal(NOTE + " ").withColor(NOTE_RGB);
    }

    /**
     * Returns null when nothing should change: null inputs, the feature being off, or a player
     * without the mod.
     */
    public static Component tabName(PlayerInfo info, Component base) {
        if (base == null || info == null || !enabled()) {
            return null;
        }
        FriendsSnapshot snapshot = Friends.get().snapshot();
        UUID uuid = info.getProfile().id();
        if (!hasMod(snapshot, uuid)) {
            return null;
        }
        MutableComponent out = note().append(base);
        // For the local user this lookup gives null, so their own entry gets the note prefix but
        // never the Jam suffix.
        Protocol.Player player = snapshot.player(uuid);
        if (player != null && player.hasJam()) {
            out.append(Component.literal(" " + NOTE + " Jam").withColor(JAM_RGB));
        }
        return out;
    }

    public static void extract(Avatar entity, AvatarRenderState state) {
        // Cleared first so that every early return below leaves the state with no track line.
        state.setData(TRACK_LINE, null);
        if (state.nameTag == null || !enabled()) {
            return;
        }
        FriendsSnapshot snapshot = Friends.get().snapshot();
        UUID uuid = entity.getUUID();
        if (!hasMod(snapshot, uuid)) {
            return;
        }
        state.nameTag = note().append(state.nameTag);
        Protocol.Player player = snapshot.player(uuid);
        // Reached for the local user, who gets the prefixed name but no track line.
        if (player == null) {
            return;
        }
        String followed = Friends.get().listenStatus().uuid();
        // followersOf counts only the other players' following fields, so one is added when the
        // local user's own listen-along target is this player.
        int followers = snapshot.followersOf(player.uuid()) + (player.uuid().equalsIgnoreCase(followed == null ? "" : followed) ? 1 : 0);
        // The song label is passed only while the player is live; otherwise the line can show just
        // the Jam and the listener count.
        state.setData(TRACK_LINE, trackLine(player.name(), player.hasJam(),
                player.live() ? player.track().label() : null, followers));
    }

    /**
     * Returns null when there is no Jam, no song and no followers. With only followers, e.g. 2,
     * the player name is used: "♪ <name> — 2 listening along". With jam=true, a song and 1
     * follower: "♪ Jam · <song> · 1 listening along". The name appears only in the followers-only
     * case.
     */
    public static String trackLine(String name, boolean jam, String song, int followers) {
        String along = followers > 0 ? followers + " listening along" : null;
        if (!jam && song == null) {
            return along == null ? null : NOTE + " " + name + " \u2014 " + along;
        }
        StringBuilder out = new StringBuilder(NOTE).append(' ');
        if (jam) out.append("Jam");
        if (song != null) out.append(jam ? " \u00B7 " : "").append(song);
        if (along != null) out.append(" \u00B7 ").append(along);
        return out.toString();
    }

    /** Draws the track line above the nameplate, fading out with distance. */
    public static void submitTrackLine(AvatarRenderState state, PoseStack pose,
                                       SubmitNodeCollector submits, CameraRenderState camera) {
        String line = state.getData(TRACK_LINE);
        Vec3 attachment = state.nameTagAttachment;
        // Nothing is drawn for discrete (crouching) players or when extract left no line.
        if (line == null || state.nameTag == null || attachment == null || state.isDiscrete) {
            return;
        }
        double dist = Math.sqrt(state.distanceToCameraSq);
        // Example: at 20 blocks, 1 - (20 - 16) / 8 = 0.5. At 10 blocks the value exceeds 1 and
        // clamps to 1; at 30 blocks it falls below 0 and clamps to 0.
        float alpha = (float) Math.max(0.0, Math.min(1.0, 1.0 - (dist - FADE_START) / FADE_LEN));
        // Skips the submission once the line is nearly invisible, from about 23.6 blocks on.
        if (alpha < 0.05f) return;
        Font font = Minecraft.getInstance().font;
        // Caps the line at 220 font pixels. When it had to be cut, it is cut again at 214 to leave
        // room for the ellipsis.
        String text = font.plainSubstrByWidth(line, 220);
        if (text.length() < line.length()) {
            text = font.plainSubstrByWidth(line, 214) + "\u2026";
        }
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        int alphaInt = Math.round(alpha * 255f);
        pose.pushPose();
        // Half a block above the nameplate anchor, in world units, before the scale below is
        // applied.
        pose.translate(attachment.x, attachment.y + 0.5, attachment.z);
        pose.mulPose(camera.orientation);
        // The negative Y scale turns font coordinates, where y grows downward, into upright text
        // facing the camera.
        pose.scale(0.0125f, -0.0125f, 0.0125f);
        // With the 0.0125 scale, baseY 20 moves the text 0.25 down, so it sits 0.25 above the
        // anchor. When showExtraEars is set, baseY is 0 and the text stays the full 0.5 above it.
        float baseY = 20 + (state.showExtraEars ? -20 : 0);
        // Black background whose alpha follows the fade, at most 64 of 255 at full opacity.
        int bg = Math.round(alpha * 64f) << 24;
        // The x offset centres the text. The text colour is white with the faded alpha packed into
        // the top byte.
        submits.submitText(pose, -font.width(text) / 2f, baseY, seq, false,
                Font.DisplayMode.NORMAL, state.lightCoords, (alphaInt << 24) | 0xFFFFFF, bg, 0);
        pose.popPose();
    }
}
