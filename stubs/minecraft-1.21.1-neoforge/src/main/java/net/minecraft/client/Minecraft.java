/*
 * Stand-in for Minecraft's client object: the one instance that holds the open screen, the
 * world, the player, settings, font, textures and renderer, and enters and leaves worlds.
 */
package net.minecraft.client;

import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The client. */
public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Path gameDirectory;
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    private final String username;
    private final int guiWidth, guiHeight;
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final LevelStorageSource levelSource;

    public Minecraft(Path gameDirectory, String username, int guiWidth, int guiHeight) {
        this.gameDirectory = gameDirectory;
        this.username = username;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.levelSource = new LevelStorageSource(gameDirectory.resolve("saves"));
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /** Replaces the open screen; with no world, closing every screen leaves the title screen. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        if (next == null && level == null) next = new TitleScreen();
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    public TextureManager getTextureManager() { return textureManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public LevelStorageSource getLevelSource() { return levelSource; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this, levelSource); }

    /** Enters the world as the local player, standing at the spawn point facing +Z. */
    public void joinWorld(ClientLevel world, GameType gameType) {
        level = world;
        player = new LocalPlayer(username);
        player.moveTo(0.5, ClientLevel.GROUND + 1, 0.5, 0f, 0f);
        player.setGameMode(gameType);
        gameMode = new MultiPlayerGameMode(gameType);
        world.players().add(player);
        setScreen(null);
    }

    /** Leaves the world: the logging-out event, then the title screen. */
    public void disconnect() {
        if (level != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        level = null;
        player = null;
        gameMode = null;
        setScreen(new TitleScreen());
    }
}
