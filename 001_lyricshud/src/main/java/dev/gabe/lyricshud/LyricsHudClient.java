/*
 * Client entry point that builds the shared LyricsHud and Friends objects, registers four key
 * mappings and hooks three game callbacks. An end-of-tick handler advances the world lyrics, the
 * friends room and the song bar, then drains key presses. A HUD layer decides whether the overlay
 * is visible and draws a one-time hint, and a world-render hook draws the in-world lyrics. Every
 * per-frame failure goes through logOnce, so an error that repeats is logged only once. When the
 * client stops, the media poller and the friends relay are shut down.
 */
package dev.gabe.lyricshud;

import com.mojang.blaze3d.platform.InputConstants;

import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.friends.Friends;
import dev.gabe.lyricshud.media.NowPlaying;
import dev.gabe.lyricshud.render.SongBar;
import dev.gabe.lyricshud.render.WorldLyrics;
import dev.gabe.lyricshud.screen.EditorScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LyricsHudClient implements ClientModInitializer {
    public static final Logger LOG = LoggerFactory.getLogger("lyricshud");

    /** ';' opens the editor. */
    public static KeyMapping editorKey;
    /** ',' / '.' nudge the sync offset by 250ms per press. */
    public static KeyMapping offsetPlusKey;
    public static KeyMapping offsetMinusKey;
    /** Unbound by default: toggles the HUD on/off. */
    public static KeyMapping toggleKey;

    /**
     * Nano-time of the hint's first frame. A value of 0 means the hint has not started, so the 10s
     * window begins on the first frame where a player exists.
     */
    private static long hintStart;
    /**
     * Shared by every caller of logOnce, so only the first error from any hook is logged for the
     * whole session.
     */
    private static boolean logged;
    /**
     * Stops the dev-only editor auto-open from firing again when the title screen comes back.
     */
    private static boolean devOpened;

    @Override
    public void onInitializeClient() {
        LyricsHud hud = LyricsHud.init(FabricLoader.getInstance().getConfigDir());
        Friends friends = Friends.init(hud);

        KeyMapping.Category cat =
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("lyricshud", "main"));
        editorKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.lyricshud.editor", GLFW.GLFW_KEY_SEMICOLON, cat));
        offsetMinusKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.lyricshud.offset_minus", GLFW.GLFW_KEY_COMMA, cat));
        offsetPlusKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.lyricshud.offset_plus", GLFW.GLFW_KEY_PERIOD, cat));
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.lyricshud.toggle", InputConstants.UNKNOWN.getValue(), cat));

        WorldLyrics world = new WorldLyrics();

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            world.tick(mc);
            try { friends.clientTick(mc); } catch (Throwable t) { logOnce(t); }
            SongBar.tick(mc);

            // When the system property lyricshud.devEditor is true, the editor opens once over the
            // title screen. The screen is matched by its simple class name and passed in as the
            // screen to return to.
            if (!devOpened && Boolean.getBoolean("lyricshud.devEditor")
                    && mc.screen != null
                    && mc.screen.getClass().getSimpleName().equals("TitleScreen")) {
                devOpened = true;
                mc.setScreenAndShow(new EditorScreen(mc.screen));
            }
            // Each loop drains all queued presses. The editor opens only when no other screen is
            // showing, so presses made while a menu is open are dropped.
            while (editorKey.consumeClick()) {
                if (mc.screen == null) {
                    mc.setScreenAndShow(new EditorScreen(null));
                }
            }
            while (offsetPlusKey.consumeClick()) hud.nudgeOffset(250);
            while (offsetMinusKey.consumeClick()) hud.nudgeOffset(-250);
            // Every press flips the flag and saves it, so two presses in one tick cancel out.
            while (toggleKey.consumeClick()) {
                hud.config.enabled = !hud.config.enabled;
                hud.config.save();
            }
        });

        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("lyricshud", "overlay"),
                (g, delta) -> {
                    try {
                        Minecraft mc = Minecraft.getInstance();
                        Screen screen = mc.screen;
                        // The overlay is not drawn while the editor is open.
                        if (screen instanceof EditorScreen) {
                            return;
                        }
                        LyricsHudConfig cfg = hud.config;
                        NowPlaying np = hud.nowPlaying();
                        // Each later check can only turn visibility off. The renderer is still
                        // called with the flag rather than being skipped.
                        boolean visible = cfg.enabled && np != null && !mc.options.hideGui;
                        if (np != null && !np.playing() && cfg.hideWhenPaused) {
                            visible = false;
                        }
                        if (hud.idleTooLong()) {
                            visible = false;
                        }
                        if (screen instanceof ChatScreen && cfg.hideInChat) {
                            visible = false;
                        }
                        // Any screen that is not chat counts as a menu here.
                        if (screen != null && !(screen instanceof ChatScreen) && cfg.hideInMenus) {
                            visible = false;
                        }
                        hud.renderer.render(g, false, visible);
                        // The hint is drawn whatever the overlay's visibility is.
                        drawFirstRunHint(g, mc, cfg);
                    } catch (Throwable t) {
                        logOnce(t);
                    }
                });

        LevelRenderEvents.COLLECT_SUBMITS.register(ctx -> {
            try {
                world.render(ctx);
            } catch (Throwable t) {
                logOnce(t);
            }
        });

        SongBar.register();

        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            hud.poller.stop();
            friends.shutdown();
        });

        LOG.info("[LyricsHUD] initialised (editor key ';', sync offset ',' / '.')");
    }

    /**
     * One-time hint showing which key opens the editor: fades in, stays for 10s in total, fades out.
     * Shown once the player is in a world.
     */
    private static void drawFirstRunHint(GuiGraphicsExtractor g, Minecraft mc, LyricsHudConfig cfg) {
        if (cfg.hintShown || mc.player == null || mc.options.hideGui) {
            return;
        }
        long now = System.nanoTime();
        if (hintStart == 0) {
            hintStart = now;
        }
        // Seconds since the hint's first frame.
        float t = (now - hintStart) / 1_000_000_000f;
        float total = 10f;
        if (t > total) {
            // Once the window ends, the flag is saved, so the hint never shows again for this
            // config.
            cfg.hintShown = true;
            cfg.save();
            return;
        }
        // Example: at t=0.2 alpha is min(0.5, 16.3)=0.5, and at t=9.7 it is (10-9.7)/0.6=0.5.
        // Between 0.4s and 9.4s it stays at 1.
        float a = Math.min(1f, Math.min(t / 0.4f, (total - t) / 0.6f)); // fade in 0.4s, out over last 0.6s
        // At t=0.2 the box sits 10px below its final spot. From 0.4s on the offset is 0.
        float slide = (1f - Math.min(1f, t / 0.4f)) * 20f; // slides up 20px into place

        String key = editorKey.getTranslatedKeyMessage().getString();
        String msg = "Lyrics HUD: press " + key + " to customise";
        int w = mc.font.width(msg) + 16;

        int x;
        int y;
        float[] lr = LyricsHud.get().renderer.lyricsRect;
        // A positive width in lyricsRect (x, y, width) means lyrics were laid out. The box is then
        // centred over them, 30px higher and shifted by the chat offset.
        if (lr[2] > 0) {
            // lyrics on screen: sit above them
            x = Math.round(lr[0] + lr[2] / 2f - w / 2f);
            y = Math.round(lr[1] + LyricsHud.get().renderer.chatOffsetY() - 30 + slide);
        } else {
            // otherwise: centred horizontally, at mid-height
            x = (g.guiWidth() - w) / 2;
            y = Math.round(g.guiHeight() * 0.5f + slide);
        }
        // The clamps keep a 2px margin on the left and right and keep the box at least 24px from
        // the top.
        x = Math.max(2, Math.min(x, g.guiWidth() - w - 2));
        y = Math.max(24, y);

        // The background peaks at alpha 200, while the underline and the text reach 255. Text
        // alpha never drops below 8.
        int alpha = Math.round(a * 200f);
        g.fill(x, y, x + w, y + 18, alphaColor(0x101218, alpha));
        g.fill(x, y + 17, x + w, y + 18, alphaColor(0x8AB4FF, Math.round(a * 255f))); // accent underline
        g.text(mc.font, msg, x + 8, y + 5, alphaColor(0xFFFFFF, Math.max(8, Math.round(a * 255f))), true);
    }

    /**
     * Puts a 0–255 alpha into the top byte of a 24-bit RGB value. For example, rgb 0x101218 with
     * a=200 gives 0xC8101218. The rgb value must fit in 24 bits and a must be at most 255, or they
     * spill into the other channels.
     */
    private static int alphaColor(int rgb, int a) {
        return (a << 24) | rgb;
    }

    /**
     * Logs the first throwable with its stack trace and silently drops every later one.
     */
    private static void logOnce(Throwable t) {
        if (!logged) {
            logged = true;
            LOG.error("[LyricsHUD] render error (further errors suppressed)", t);
        }
    }
}
