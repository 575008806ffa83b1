/*
 * Stand-in for Minecraft 26.x's client singleton. It keeps the game's state in fields (settings,
 * font, overlay, open screen, player, level, camera, textures, current server) and runs client
 * ticks and frames for the launcher. A frame renders nothing: the level render event, the HUD
 * layers and the open screen draw into recorders that say what the frame drew.
 */
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.Services;
import net.minecraft.world.phys.Vec3;

import com.mojang.authlib.minecraft.MinecraftSessionService;

/** The running client. */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Gui gui;
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;

    private final User user;
    private final Services services = new Services(new MinecraftSessionService());
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final int guiWidth;
    private final int guiHeight;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private boolean singleplayer;

    /** What one frame drew: the GUI draws and the world submits. */
    public record Frame(GuiGraphicsExtractor gui, SubmitNodeCollector world) {
    }

    public Minecraft(User user, int guiWidth, int guiHeight) {
        instance = this;
        this.user = user;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Closes the open screen and shows {@code screen}, sized to the window. */
    public void setScreenAndShow(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Playing a world of one's own (the integrated server runs). */
    public boolean isLocalServer() {
        return singleplayer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Runs {@code task} on the game thread before the next tick or frame. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public User getUser() {
        return user;
    }

    public Services services() {
        return services;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /**
     * Launcher: enters a level as {@code player}; {@code server} is null for a world of one's own,
     * else the server joined.
     */
    public void enterLevel(ClientLevel level, LocalPlayer player, ServerData server) {
        this.level = level;
        this.player = player;
        level.addPlayer(player);
        this.currentServer = server;
        this.connection = server == null ? null : new ClientPacketListener();
        this.singleplayer = server == null;
        setScreenAndShow(null);
    }

    /** Launcher: leaves the level and goes back to {@code menu}. */
    public void disconnect(Screen menu) {
        level = null;
        player = null;
        currentServer = null;
        connection = null;
        singleplayer = false;
        setScreenAndShow(menu);
    }

    /** One client tick: queued tasks, the screen, the level's players, then the end-of-tick callbacks. */
    public void tick() {
        runTasks();
        if (screen != null) screen.tick();
        if (level != null) {
            for (AbstractClientPlayer p : level.players()) p.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the level's submits, then the HUD, then the open screen. */
    public Frame renderFrame(int mouseX, int mouseY) {
        runTasks();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(guiWidth, guiHeight);
        SubmitNodeCollector world = new SubmitNodeCollector(Vec3.ZERO);
        if (level != null && player != null) {
            Camera camera = gameRenderer.getMainCamera();
            camera.setup(player);
            SubmitNodeCollector submits = new SubmitNodeCollector(camera.position());
            PoseStack pose = new PoseStack();
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
                @Override
                public PoseStack poseStack() {
                    return pose;
                }

                @Override
                public SubmitNodeCollector submitNodeCollector() {
                    return submits;
                }
            });
            world = submits;
        }
        gui.extractRenderState(g, DeltaTracker.ONE);
        if (screen != null) screen.extractRenderStateWithTooltipAndSubtitles(g, mouseX, mouseY, 1.0F);
        return new Frame(g, world);
    }

    private void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }
}
