/*
 * Client-only entry point that builds the LyricsHud, registers its key mappings, GUI layers and
 * event listeners, and routes client ticks and GUI and level rendering into the HUD, song bar,
 * world lyrics and chat tracker. Each tick drains key presses into editor opening, sync-offset
 * nudges and the persisted enable toggle. The overlay decides visibility from config, playback and
 * the open screen, then draws the HUD and a one-time hint. Render errors are caught and logged
 * only once through a shared static flag.
 */
package dev.gabe.lyricshud;

import com.mojang.blaze3d.platform.InputConstants;

import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.media.NowPlaying;
import dev.gabe.lyricshud.render.ChatTracker;
import dev.gabe.lyricshud.render.SongBar;
import dev.gabe.lyricshud.render.WorldLyrics;
import dev.gabe.lyricshud.screen.EditorScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(value = LyricsHudClient.MOD_ID, dist = Dist.CLIENT)
public class LyricsHudClient {

    public static final String MOD_ID = "lyricshud";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    /**
     * All four mappings share this category; the toggle has no default key because it uses
     * InputConstants.UNKNOWN.
     */
    public static final String CATEGORY = "key.category.lyricshud.main";
    public static final KeyMapping editorKey = new KeyMapping(
        "key.lyricshud.editor", InputConstants.KEY_SEMICOLON, CATEGORY);
    // Sync offset nudges default to ',' (earlier) and '.' (later).
    public static final KeyMapping offsetMinusKey = new KeyMapping(
        "key.lyricshud.offset_minus", InputConstants.KEY_COMMA, CATEGORY);
    public static final KeyMapping offsetPlusKey = new KeyMapping(
        "key.lyricshud.offset_plus", InputConstants.KEY_PERIOD, CATEGORY);
    public static final KeyMapping toggleKey = new KeyMapping(
        "key.lyricshud.toggle", InputConstants.UNKNOWN.getValue(), CATEGORY);

    private final LyricsHud hud;
    private final WorldLyrics world = new WorldLyrics();
    /**
     * nanoTime of the first hint frame; 0 means the hint has not started yet.
     */
    private static long hintStart;
    private static boolean logged;
    private static boolean devOpened; // -Dlyricshud.devEditor

    /**
     * The HUD is created first so that every listener lambda below can capture it.
     */
    public LyricsHudClient(IEventBus modBus, ModContainer container) {
        this.hud = LyricsHud.init(FMLPaths.CONFIGDIR.get());

        // The mod-list config button opens the editor with the calling screen as its parent.
        container.registerExtensionPoint(IConfigScreenFactory.class, (c, parent) -> new EditorScreen(parent));

        modBus.addListener(RegisterKeyMappingsEvent.class, e -> {
            e.register(editorKey);
            e.register(offsetMinusKey);
            e.register(offsetPlusKey);
            e.register(toggleKey);
        });
        modBus.addListener(RegisterGuiLayersEvent.class, e -> {
            // Album-art slot, drawn above the hotbar.
            e.registerAbove(VanillaGuiLayers.HOTBAR, id(LyricsHudClient.MOD_ID, "art_slot"), SongBar::drawSlot);
            // Lyrics HUD overlay, drawn above all other layers.
            e.registerAboveAll(id(LyricsHudClient.MOD_ID, "overlay"),
                (g, delta) -> renderOverlay(g));
        });

        IEventBus bus = NeoForge.EVENT_BUS;
        // The post-tick event drives all per-tick work.
        bus.addListener(ClientTickEvent.Post.class, e -> onTick(Minecraft.getInstance()));
        bus.addListener(RenderGuiLayerEvent.Pre.class, SongBar::onLayerPre);
        bus.addListener(RenderLevelStageEvent.class, e -> {
            // The event fires once per render stage, and the world lyrics draw only in this one.
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            try { world.render(e); } catch (Throwable t) { logOnce(t); } // never kill the level-render pass
        });
        // LOWEST priority with receiveCanceled false: the tracker sees messages after all other
        // listeners and skips cancelled ones.
        bus.addListener(EventPriority.LOWEST, false, ClientChatReceivedEvent.class, e -> {
            // Action-bar messages are ignored.
            if (e instanceof ClientChatReceivedEvent.System s && s.isOverlay()) return;
            ChatTracker.onMessage(e.getMessage());
        });
        // Tracked chat is cleared when leaving a server.
        bus.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> ChatTracker.clear());
        // The poller is stopped on shutdown.
        bus.addListener(GameShuttingDownEvent.class, e -> this.hud.poller.stop());

        LOG.info("[LyricsHUD] initialised (editor key ';', sync offset ',' / '.')");
    }

    private void onTick(Minecraft mc) {
        world.tick(mc); // advance world-lyrics state every client tick
        SongBar.tick(mc);
        DevWorld.tick(mc); // dev-only auto-open of a test world (-Dlyricshud.devWorld)
        // Dev/debug: open the editor on the title screen (-Dlyricshud.devEditor).
        if (!devOpened && Boolean.getBoolean("lyricshud.devEditor") && mc.screen != null && mc.screen.getClass().getSimpleName().equals("TitleScreen")) {
            devOpened = true;
            mc.setScreen(new EditorScreen(mc.screen));
        }
        // Draining all queued clicks stops presses from piling up; the editor opens only when no
        // other screen is open.
        while (editorKey.consumeClick()) {
            if (mc.screen == null) mc.setScreen(new EditorScreen(null));
        }
        while (offsetPlusKey.consumeClick()) hud.nudgeOffset(+250);
        while (offsetMinusKey.consumeClick()) hud.nudgeOffset(-250);
        while (toggleKey.consumeClick()) {
            // Runtime HUD toggle, persisted.
            hud.config.enabled = !hud.config.enabled;
            hud.config.save();
        }
    }

    private void renderOverlay(GuiGraphics g) {
        try {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.screen;
        if (screen instanceof EditorScreen) return; // not drawn while the editor is open
        LyricsHudConfig cfg = hud.config;
        NowPlaying np = hud.nowPlaying();
        boolean visible = cfg.enabled && np != null && !mc.options.hideGui;
        if (np != null && !np.playing() && cfg.hideWhenPaused) visible = false;
        // idleTooLong also updates the pause timer, so it is evaluated on every frame.
        if (hud.idleTooLong()) visible = false;
        if (screen instanceof ChatScreen && cfg.hideInChat) visible = false;
        // hideInMenus applies to every open screen except chat.
        if (screen != null && !(screen instanceof ChatScreen) && cfg.hideInMenus) visible = false;
        // The renderer is called even when hidden, with the visibility passed as a flag.
        hud.renderer.render(g, false, visible);
        drawFirstRunHint(g, mc, cfg);
        } catch (Throwable t) { logOnce(t); } // a render exception must not kill the GUI pass
    }

    /** One-time "press ; to customise" pointer; anchors near the HUD, fades, never returns. */
    private static void drawFirstRunHint(GuiGraphics g, Minecraft mc, LyricsHudConfig cfg) {
        if (cfg.hintShown) return;
        if (mc.player == null || mc.options.hideGui) return;
        long now = System.nanoTime();
        // The timer starts only on the first frame where a player exists and the GUI is shown.
        if (hintStart == 0) hintStart = now;
        float t = (now - hintStart) / 1e9f;
        // After 10 s the hint is marked shown and saved, so it is never drawn again.
        if (t > 10f) {
            cfg.hintShown = true;
            cfg.save();
            return;
        }
        // 0.4s fade in, 10s total; the last 0.6s fade out.
        float a = Math.min(1f, Math.min(t / 0.4f, (10f - t) / 0.6f));
        // For example, t = 0 gives 20 px, t = 0.2 gives 10 px, and from t = 0.4 on the offset is
        // 0.
        float slide = (1f - Math.min(1f, t / 0.4f)) * 20f; // 20px rise while fading in
        String key = editorKey.getTranslatedKeyMessage().getString();
        String msg = "Lyrics HUD: press " + key + " to customise";
        int w = mc.font.width(msg) + 16;
        // Anchor above the lyrics panel (its latest bounds), else centre on screen.
        int x, y;
        float[] lr = LyricsHud.get().renderer.lyricsRect;
        // lr[2] is read as the panel width; a value of 0 or less means no bounds are known yet.
        if (lr[2] > 0f) {
            // Centres the hint box horizontally over the panel, 30 px above its top, shifted by
            // the chat offset.
            x = Math.round(lr[0] + lr[2] / 2f - w / 2f);
            y = Math.round(lr[1] + LyricsHud.get().renderer.chatOffsetY() - 30f + slide);
        } else {
            x = (g.guiWidth() - w) / 2;
            y = Math.round(g.guiHeight() * 0.5f + slide);
        }
        // Keeps a 2 px horizontal margin and a top edge at or below 24.
        x = Math.max(2, Math.min(x, g.guiWidth() - w - 2));
        y = Math.max(24, y);
        // The alpha goes into the top byte of each ARGB colour; the background peaks at 200 and
        // the text alpha is floored at 8.
        int alpha = Math.round(a * 200f);
        g.fill(x, y, x + w, y + 18, (alpha << 24) | 0x101218);
        g.fill(x, y + 17, x + w, y + 18, (Math.round(a * 255f) << 24) | 0x8AB4FF);
        g.drawString(mc.font, msg, x + 8, y + 5, (Math.max(8, Math.round(a * 255f)) << 24) | 0xFFFFFF, true);
    }

    /** HUD render errors must not break other screens; log once then stay quiet. */
    public static void logOnce(Throwable t) {
        // This one static flag is shared by the GUI and the level-render paths, so only the first
        // error from either is logged.
        if (!logged) {
            logged = true;
            LOG.error("[LyricsHUD] render error (further errors suppressed)", t);
        }
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
