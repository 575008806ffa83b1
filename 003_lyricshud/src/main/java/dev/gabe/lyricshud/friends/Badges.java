/*
 * Adds friend marks to player names in two stages that must run in order on the same render state.
 * extract runs first: it prefixes the plate name and stores a track line under a render-state key.
 * submitTrackLine runs later: it reads that key back and draws the line with a distance fade.
 * tabName decorates tab-list names on its own. Every path first checks enabled() and hasMod
 * against the relay snapshot, so nothing changes when friends are off or the relay is
 * disconnected.
 */
package dev.gabe.lyricshud.friends;

import dev.gabe.lyricshud.LyricsHud;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_12075;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_640;

/** Marks players who run the mod: a note before their name in the tab list and above their head,
 * plus a line above the name plate with what they're playing. Everything comes from the relay
 * snapshot. */
public final class Badges {
	/** The mark itself, no trailing space. */
	public static final String NOTE = "\u266A";
	private static final int NOTE_RGB = 0x8AB4FF;
	private static final int JAM_RGB = 0x1ED760;

	/**
	 * Carries the text from extract to submitTrackLine; a null value here means nothing is drawn.
	 */
	private static final RenderStateDataKey<String> TRACK_LINE = RenderStateDataKey.create(() -> "lyricshud:track_line");
	/** Camera distance at which the track line starts fading, and over which it fades out. */
	private static final double FADE_START = 16, FADE_LEN = 8;

	private Badges() {
	}

	/** Badges show only with friends and badges enabled and the relay connected. */
	private static boolean enabled() {
		LyricsHud hud = LyricsHud.get();
		Friends friends = Friends.get();
		// Either singleton may be null, so both are checked before config or snapshot is read.
		return hud != null && friends != null && hud.config.friendsEnabled
				&& hud.config.showBadges && friends.snapshot().connected();
	}

	/** This player runs the mod: either known to the relay, or this client itself. */
	static boolean hasMod(FriendsSnapshot s, UUID id) {
		// isYou lets this client be marked even when player(id) finds no relay entry for it.
		return s.player(id) != null || s.isYou(id);
	}

	/** The leading mark, in a fixed colour. */
	private static class_5250 note() {
		// The trailing space separates the mark from the name that gets appended after it.
		return class_2561.method_43470(NOTE + " ").method_54663(NOTE_RGB);
	}

	/** Tab-list name: players who run the mod get the mark prefixed, and players sharing a Jam get
	 * a Jam tag appended. Null means leave the name alone. */
	public static class_2561 tabName(class_640 info, class_2561 name) {
		if (name == null || info == null || !enabled()) {
			return null;
		}
		FriendsSnapshot snapshot = Friends.get().snapshot();
		UUID id = info.method_2966().id();
		if (!hasMod(snapshot, id)) {
			return null;
		}
		// A new component is built with the given name appended to it, rather than changing the
		// component that was passed in.
		class_5250 out = note().method_10852(name);
		// A player matched only through isYou has no relay entry, so player is null here and no
		// Jam tag is added.
		Protocol.Player player = snapshot.player(id);
		if (player != null && player.hasJam()) {
			out.method_10852(class_2561.method_43470(" " + NOTE + " Jam").method_54663(JAM_RGB));
		}
		return out;
	}

	/** Prefixes the name plate with the mark and stores the track line on the render state. */
	public static void extract(class_11890 entity, class_10055 state) {
		// Cleared before any early return, so a line stored by an earlier call cannot be drawn for
		// a player who no longer qualifies.
		state.setData(TRACK_LINE, null);
		if (state.field_53337 == null || !enabled()) {
			return;
		}
		FriendsSnapshot snapshot = Friends.get().snapshot();
		UUID id = entity.method_5667();
		if (!hasMod(snapshot, id)) {
			return;
		}
		// The mark is added even without a relay entry; only the track line below needs one.
		state.field_53337 = note().method_10852(state.field_53337);

		Protocol.Player player = snapshot.player(id);
		if (player == null) {
			return;
		}
		// This client following the player counts as one more listener.
		String followed = Friends.get().listenStatus().uuid();
		// `followed` is null while not following anyone and is then compared against an empty string,
		// so no extra listener is added. If this client follows the player and two others do too,
		// followers is 3.
		int followers = snapshot.followersOf(player.uuid())
				+ (player.uuid().equalsIgnoreCase(followed == null ? "" : followed) ? 1 : 0);
		// The song label is passed only when live() is true; otherwise trackLine gets null for it.
		state.setData(TRACK_LINE, trackLine(player.name(), player.hasJam(),
				player.live() ? player.track().label() : null, followers));
	}

	/** The line shown above a player: Jam, song and listener count, each only when present. Null
	 * means say nothing at all. */
	public static String trackLine(String name, boolean jam, String song, int followers) {
		// Examples: no Jam, no song, 2 followers gives the mark, the name, a dash and "2 listening
		// along". Jam with song "X" and 0 followers gives the mark, "Jam", a dot separator and
		// "X". No Jam, no song and 0 followers gives null.
		String along = followers > 0 ? followers + " listening along" : null;
		if (!jam && song == null) {
			return along == null ? null : NOTE + " " + name + " \u2014 " + along;
		}
		StringBuilder sb = new StringBuilder(NOTE).append(' ');
		if (jam) {
			sb.append("Jam");
		}
		if (song != null) {
			sb.append(jam ? " \u00B7 " : "").append(song);
		}
		if (along != null) {
			sb.append(" \u00B7 ").append(along);
		}
		return sb.toString();
	}

	/** Draws the stored track line above the name plate, facing the camera. The fade is applied as
	 * alpha in the text and background colours. */
	public static void submitTrackLine(class_10055 state, class_4587 pose, class_11659 out, class_12075 camera) {
		String line = state.getData(TRACK_LINE);
		class_243 att = state.field_53338;
		// Nothing is drawn when extract stored no line, the plate has no text or attachment point,
		// or field_53334 is set.
		if (line == null || state.field_53337 == null || att == null || state.field_53334) {
			return;
		}
		// field_53332 is treated as a squared distance, hence the root. At distance 20, alpha = 1
		// - (20 - 16) / 8 = 0.5; at 16 or closer it clamps to 1.
		double dist = Math.sqrt(state.field_53332);
		float alpha = (float) Math.max(0, Math.min(1, 1 - (dist - FADE_START) / FADE_LEN));
		// The cutoff falls at about 23.6 blocks, where alpha drops below 0.05.
		if (alpha < 0.05F) {
			return; // too faint to be worth drawing
		}

		class_327 font = class_310.method_1551().field_1772;
		String text = font.method_27523(line, 220); // cap the width; overlong lines get an ellipsis
		if (text.length() < line.length()) {
			// When the 220-wide cut shortened the line, it is cut again at 214 so that the
			// appended ellipsis still fits in roughly the same width.
			text = font.method_27523(line, 214) + "\u2026";
		}
		class_5481 seq = class_2561.method_43470(text).method_30937();
		// Alpha 0.5 becomes 128 here and fills the top byte of the white text colour.
		int alphaBits = Math.round(alpha * 255);

		pose.method_22903();
		pose.method_22904(att.field_1352, att.field_1351 + 0.5, att.field_1350);
		pose.method_22907(camera.field_63081); // face the camera
		// Scales text units down to world size; the negative Y flips the axis so text reads
		// upright.
		pose.method_22905(0.025F * 0.5F, -0.025F * 0.5F, 0.025F * 0.5F);
		// Vertical offset in text units, shifted by 20 when field_62758 is set.
		float y = 10 * 2 + (state.field_62758 ? -20 : 0);
		// At alpha 0.5 the background alpha is round(32) = 32, so the background fades along with
		// the text.
		int bg = Math.round(alpha * 64) << 24; // translucent background, faded with the text
		// Subtracting half the text width centres the line over the attachment point.
		out.method_73478(pose, -font.method_1727(text) / 2.0F, y, seq, false,
				class_327.class_6415.field_33993, state.field_61820, (alphaBits << 24) | 0xFFFFFF,
				bg, 0);
		// Restores the pose saved before the translate, rotate and scale, so later rendering is
		// not shifted.
		pose.method_22909();
	}
}
