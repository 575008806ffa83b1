/*
 * Stand-in for Minecraft 26.x's Gui: the in-game overlay. It holds the HUD, the chat, the player
 * list and the toasts, owns the game's own HUD layers (hotbar, experience bar, level number, chat)
 * and draws every registered layer in order each frame, then the toasts.
 */
package net.minecraft.client.gui;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The in-game overlay. */
public class Gui {
    private static final Identifier HOTBAR = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier XP_BG = Identifier.withDefaultNamespace("hud/experience_bar_background");
    private static final Identifier XP_FG = Identifier.withDefaultNamespace("hud/experience_bar_progress");

    public final Hud hud;
    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final PlayerTabOverlay tabList = new PlayerTabOverlay();
    private final ToastManager toastManager = new ToastManager();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft.options);
        this.chat = new ChatComponent(minecraft);
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }

    /** The game's own layers, in drawing order. */
    public List<HudElementRegistry.Layer> vanillaLayers() {
        return List.of(
                new HudElementRegistry.Layer(VanillaHudElements.HOTBAR, (g, d) -> extractHotbar(g)),
                new HudElementRegistry.Layer(VanillaHudElements.INFO_BAR, (g, d) -> extractExperienceBar(g)),
                new HudElementRegistry.Layer(VanillaHudElements.EXPERIENCE_LEVEL, (g, d) -> extractExperienceLevel(g)),
                new HudElementRegistry.Layer(VanillaHudElements.CHAT, (g, d) -> {
                    if (!hud.isHidden()) chat.extractRenderState(g, minecraft.screen instanceof ChatScreen);
                }));
    }

    /** Draws every HUD layer, then the toasts. */
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (minecraft.player != null) {
            for (HudElementRegistry.Layer layer : HudElementRegistry.layers()) layer.element().extractRenderState(g, delta);
        }
        toastManager.extractRenderState(g, minecraft.font);
    }

    private void extractHotbar(GuiGraphicsExtractor g) {
        if (hud.isHidden()) return;
        // Only the bar's background sprite is recorded; the game also draws the selected-slot
        // frame, the offhand slot and the held items.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, g.guiWidth() / 2 - 91, g.guiHeight() - 22, 182, 22);
    }

    private void extractExperienceBar(GuiGraphicsExtractor g) {
        LocalPlayer p = minecraft.player;
        // The bar is drawn in every game mode; the game draws it only in modes that have
        // experience.
        if (hud.isHidden()) return;
        int x = g.guiWidth() / 2 - 91, y = g.guiHeight() - 29;
        g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_BG, x, y, 182, 5);
        int fill = (int) (p.experienceProgress * 183.0F);
        if (fill > 0) g.blitSprite(RenderPipelines.GUI_TEXTURED, XP_FG, 182, 5, 0, 0, x, y, fill, 5);
    }

    private void extractExperienceLevel(GuiGraphicsExtractor g) {
        LocalPlayer p = minecraft.player;
        if (hud.isHidden() || p.experienceLevel <= 0) return;
        String s = String.valueOf(p.experienceLevel);
        int x = (g.guiWidth() - minecraft.font.width(s)) / 2, y = g.guiHeight() - 24 - 9 - 2;
        // The number is drawn once, with no outline; the game first draws it in black at four
        // one-pixel offsets to outline it.
        g.text(minecraft.font, s, x, y, 0xFF80FF20, false);
    }
}
