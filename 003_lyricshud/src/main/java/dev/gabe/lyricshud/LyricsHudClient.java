/*
 * Wires the mod into the client by building the shared LyricsHud and Friends state from the config
 * directory, registering four key bindings, and hooking tick, HUD, world-render and shutdown
 * callbacks. Each tick advances world lyrics, friends and the song bar, then drains queued key
 * presses into opening the editor, nudging the offset or toggling the overlay. Each HUD frame
 * works out overlay visibility from config, playback state and the open screen, hands that flag to
 * the renderer, then draws a one-time hint. Failures in the friends tick and in both render passes
 * are caught, and only the first one is logged.
 */
package dev.gabe.lyricshud;

import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.friends.Friends;
import dev.gabe.lyricshud.media.NowPlaying;
import dev.gabe.lyricshud.render.SongBar;
import dev.gabe.lyricshud.render.WorldLyrics;
import dev.gabe.lyricshud.screen.EditorScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LyricsHudClient implements ClientModInitializer {

	public static final Logger LOG = LoggerFactory.getLogger("lyricshud");

	/**
	 * Static so drawFirstRunHint can read the editor key's bound name; these stay null until
	 * onInitializeClient assigns them.
	 */
	public static class_304 editorKey, offsetPlusKey, offsetMinusKey, toggleKey;
	/**
	 * Zero means the hint has not started, so its 10-second window begins on the first frame it is
	 * allowed to draw, not at launch.
	 */
	private static long hintStart;
	/**
	 * Shared by every caught error path; once set, all later errors are dropped for the rest of
	 * the session.
	 */
	private static boolean logged;
	private static boolean devOpened;

	@Override
	public void onInitializeClient() {
		// LyricsHud must exist first because Friends.init takes it.
		LyricsHud hud = LyricsHud.init(FabricLoader.getInstance().getConfigDir());
		Friends friends = Friends.init(hud);
		class_304.class_11900 cat = class_304.class_11900.method_74698(class_2960.method_60655("lyricshud", "main"));
		editorKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.lyricshud.editor", GLFW.GLFW_KEY_SEMICOLON, cat));
		offsetMinusKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.lyricshud.offset_minus", GLFW.GLFW_KEY_COMMA, cat));
		offsetPlusKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.lyricshud.offset_plus", GLFW.GLFW_KEY_PERIOD, cat));
		toggleKey = KeyBindingHelper.registerKeyBinding(
				new class_304("key.lyricshud.toggle", class_3675.field_16237.method_1444(), cat));
		WorldLyrics world = new WorldLyrics();

		ClientTickEvents.END_CLIENT_TICK.register(mc -> {
			world.tick(mc);
			try {
				// Only this call in the tick is guarded, and it shares the one-shot log with the
				// render passes, so a friends failure can hide later render errors.
				friends.clientTick(mc);
			} catch (Throwable t) {
				logOnce(t);
			}
			SongBar.tick(mc);
			// Development hook: with -Dlyricshud.devEditor set, open the editor once
			// over the title screen.
			if (!devOpened && Boolean.getBoolean("lyricshud.devEditor")
					&& mc.field_1755 instanceof class_442) {
				// Set before opening so the hook fires at most once, even if the title screen
				// comes back.
				devOpened = true;
				mc.method_29970(new EditorScreen(mc.field_1755));
			}
			// Consume all queued presses each tick.
			while (editorKey.method_1436()) {
				// Presses made while any screen is open are still drained but ignored, so they
				// cannot pile up and open the editor later.
				if (mc.field_1755 == null) {
					mc.method_29970(new EditorScreen(null));
				}
			}
			while (offsetPlusKey.method_1436()) {
				// Each queued press shifts the offset by 250, so three presses within one tick
				// give +750.
				hud.nudgeOffset(+250);
			}
			while (offsetMinusKey.method_1436()) {
				hud.nudgeOffset(-250);
			}
			while (toggleKey.method_1436()) {
				// Flipped and saved once per press, so two presses in one tick leave it unchanged
				// but save twice.
				hud.config.enabled = !hud.config.enabled;
				hud.config.save();
			}
		});

		// HUD overlay registered as a Fabric-API HUD element after all the others,
		// so it draws on top.
		HudElementRegistry.addLast(class_2960.method_60655("lyricshud", "overlay"), (g, delta) -> {
			try {
				class_310 mc = class_310.method_1551();
				class_437 screen = mc.field_1755;
				// The editor is the live edit surface for the overlay; hide the
				// overlay while it is open.
				if (screen instanceof EditorScreen) return;
				LyricsHudConfig cfg = hud.config;
				NowPlaying np = hud.nowPlaying();
				boolean visible = cfg.enabled && np != null && !mc.field_1690.field_1842; // hotkey toggle + F1
				// Pause hiding is checked only when there is a track, because playing() needs a
				// non-null np.
				if (np != null && !np.playing() && cfg.hideWhenPaused) visible = false;
				if (hud.idleTooLong()) visible = false;
				if (screen instanceof class_408 && cfg.hideInChat) visible = false;
				// Chat has its own flag, so hideInMenus covers every other open screen.
				if (screen != null && !(screen instanceof class_408) && cfg.hideInMenus) visible = false;
				// The renderer is called on every frame that gets this far, hidden or not, with
				// only the flag changing.
				hud.renderer.render(g, false, visible);
				// The hint ignores the visibility flag and can show even while the overlay is
				// hidden.
				drawFirstRunHint(g, mc, cfg);
			} catch (Throwable t) {
				logOnce(t); // a render error must never take down MC
			}
		});

		WorldRenderEvents.BEFORE_ENTITIES.register(ctx -> {
			try {
				world.render(ctx);
			} catch (Throwable t) {
				logOnce(t); // same contract as the HUD pass: a render error never takes down MC
			}
		});
		SongBar.register();

		ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
			// Runs on shutdown so the poller and friends can stop their work before the client
			// exits.
			hud.poller.stop();
			friends.shutdown();
		});
		LOG.info("[LyricsHUD] initialised (editor key ';', sync offset ',' / '.')");
	}

	private static void drawFirstRunHint(class_332 g, class_310 mc, LyricsHudConfig cfg) {
		// While these checks fail, hintStart is not set, so time spent without a player or with
		// the HUD hidden does not count.
		if (cfg.hintShown || mc.field_1724 == null || mc.field_1690.field_1842) return;
		long now = System.nanoTime();
		if (hintStart == 0L) hintStart = now;
		float t = (now - hintStart) / 1e9f; // seconds visible
		// Once 10 seconds pass, the flag is saved to config, so the hint never returns after a
		// restart.
		if (t > 10f) {
			cfg.hintShown = true;
			cfg.save();
			return;
		}
		// Worked values: t=0.2 gives min(0.5, 16.3)=0.5; t=5 gives 1; t=9.7 gives 0.3/0.6=0.5, so
		// the fade-out starts at 9.4 s.
		float a = Math.min(1f, Math.min(t / 0.4f, (10f - t) / 0.6f)); // fade in/out
		// The hint slides up from 20 px below its resting place to 0 over the first 0.4 s; t=0.2
		// gives 10.
		float slide = (1f - Math.min(1f, t / 0.4f)) * 20f;

		String key = editorKey.method_16007().getString();
		String msg = "Lyrics HUD: press " + key + " to customise";
		int w = mc.field_1772.method_1727(msg) + 16;
		float[] lr = LyricsHud.get().renderer.lyricsRect; // current lyric block
		int x, y;
		// The code reads lr[0] as the block's left, lr[1] as its top and lr[2] as its width; a
		// positive width means a lyric block is laid out.
		if (lr[2] > 0) {
			// Sit directly over the lyric block, centred on it.
			x = Math.round(lr[0] + lr[2] / 2f - w / 2f);
			y = Math.round(lr[1] + LyricsHud.get().renderer.chatOffsetY() - 30f + slide);
		} else {
			x = (g.method_51421() - w) / 2;
			y = Math.round(g.method_51443() * 0.5f + slide);
		}
		// Keeps 2 px from both side edges and at least 24 px from the top, whichever placement was
		// chosen.
		x = Math.max(2, Math.min(x, g.method_51421() - w - 2));
		y = Math.max(24, y);
		// The background tops out at alpha 200, while the stripe and text reach 255; text alpha
		// never drops below 8.
		int alpha = Math.round(a * 200f);
		g.method_25294(x, y, x + w, y + 18, (alpha << 24) | 0x101218);
		g.method_25294(x, y + 17, x + w, y + 18, (Math.round(a * 255f) << 24) | 0x8AB4FF);
		g.method_51433(mc.field_1772, msg, x + 8, y + 5,
				(Math.max(8, Math.round(a * 255f)) << 24) | 0xFFFFFF, true);
	}

	/**
	 * Also used for the friends tick, so its message says render error even for non-render
	 * failures.
	 */
	private static void logOnce(Throwable t) {
		if (!logged) {
			logged = true;
			LOG.error("[LyricsHUD] render error (further errors suppressed)", t);
		}
	}
}
