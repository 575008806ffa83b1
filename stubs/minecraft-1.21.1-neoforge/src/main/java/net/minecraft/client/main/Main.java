/*
 * The host's part of the game stand-in: the launcher. It does the loader's part (reads each
 * META-INF/neoforge.mods.toml on the class path, finds and constructs the @Mod class with a mod
 * bus and a container, posts RegisterKeyMappingsEvent and RegisterGuiLayersEvent) and the game's
 * (a player in a flat world, client ticks at 20 per second each followed by one frame: level
 * stages, HUD layers with RenderGuiLayerEvent.Pre, then the open screen; chat, leaving the
 * world, shutdown). It then reads typed commands, one per line, and prints one short result each.
 */
package net.minecraft.client.main;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * Launcher options: --gameDir (default run, config in its config folder), --username (default
 * Player), --width and --height of the window (default 854 × 480, GUI scale 2) and --title to
 * stay on the title screen instead of entering a world.
 */
public class Main {
    private static final String HELP = "commands: tick [n], key <mapping or key>, bind <mapping> <key>, "
            + "click <button text> [0..1] | click <x> <y>, drag <x1> <y1> <x2> <y2>, scroll <x> <y> <amount>, "
            + "chat <text>, actionbar <text>, xp <n>, hurt, gamemode <mode>, tp <x> <y> <z> [yaw pitch], "
            + "fill <x1> <y1> <z1> <x2> <y2> <z2> <stone|air>, leave, mods, config [mod], frame, quit";
    private static final long TICK_NANOS = 50_000_000L;

    private final Minecraft mc;
    private final int guiWidth, guiHeight;
    private final List<ModContainer> mods = new ArrayList<>();
    private final List<RegisterGuiLayersEvent.NamedLayer> layers = new ArrayList<>();
    private final Map<String, String> lang = new LinkedHashMap<>();
    private final List<ChatLine> chat = new ArrayList<>();
    private String overlayMessage;
    private int overlayUntil;
    private int ticks;
    private long lastTickAt;
    private int mouseX, mouseY;
    private List<Drawn> lastGui = List.of();
    private List<Drawn> lastWorld = List.of();
    private List<String> lastParticles = List.of();
    private boolean quit;

    private record ChatLine(String text, int addedAt) {}

    public static void main(String[] args) throws IOException {
        Main game = new Main(args);
        game.repl(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0);
    }

    public Main(String[] args) {
        Path gameDir = Path.of(option(args, "--gameDir", "run"));
        String username = option(args, "--username", "Player");
        // The GUI scale is fixed at 2 here, whereas the game's automatic scale picks the largest
        // factor that still leaves at least 320 × 240 GUI pixels. For the default 854 × 480 window
        // both give 427 × 240, but other window sizes can differ.
        guiWidth = Integer.parseInt(option(args, "--width", "854")) / 2;
        guiHeight = Integer.parseInt(option(args, "--height", "480")) / 2;
        // One game per bus: a process that starts several games must not deliver to old listeners.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        FMLPaths.loadAbsolutePaths(gameDir);
        try {
            Files.createDirectories(FMLPaths.CONFIGDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mc = new Minecraft(gameDir, username, guiWidth, guiHeight);
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        System.out.println("Minecraft 1.21.1 with NeoForge (stand-in); game folder " + FMLPaths.GAMEDIR.get()
                + "; player " + username + " " + uuid);
        for (ResourceLocation id : List.of(VanillaGuiLayers.HOTBAR, VanillaGuiLayers.EXPERIENCE_BAR,
                VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.OVERLAY_MESSAGE, VanillaGuiLayers.CHAT)) {
            layers.add(new RegisterGuiLayersEvent.NamedLayer(id, (g, d) -> vanillaLayer(id, g)));
        }
        loadMods();
        mc.setScreen(new TitleScreen());
        if (!List.of(args).contains("--title")) {
            mc.joinWorld(new ClientLevel(), GameType.SURVIVAL);
            System.out.println("entered a flat world as " + username + " at " + mc.player.getEyePosition() + ", facing +Z");
        }
        render();
        lastTickAt = System.nanoTime();
    }

    private static String option(String[] args, String name, String def) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return def;
    }

    // ---------------------------------------------------------------- loader

    /** FML's part: every mods.toml on the class path, its mods constructed and registered. */
    private void loadMods() {
        try {
            for (URL toml : Collections.list(Main.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                String text;
                try (InputStream in = toml.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                List<String> classes = classesBeside(toml);
                for (Map<String, String> info : modsIn(text)) construct(info, classes);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("could not read the mods", e);
        }
        for (ModContainer c : mods) {
            c.getEventBus().post(new RegisterKeyMappingsEvent(mc.options));
            c.getEventBus().post(new RegisterGuiLayersEvent(layers));
            loadLang(c.getModId());
        }
        StringBuilder keys = new StringBuilder();
        for (KeyMapping k : mc.options.keyMappings) {
            keys.append(keys.isEmpty() ? "" : ", ").append(tr(k.getName())).append(" [")
                    .append(k.getTranslatedKeyMessage().getString()).append("] (").append(tr(k.getCategory())).append(')');
        }
        System.out.println("key mappings: " + keys);
        System.out.println("HUD layers: " + layers.stream().map(l -> l.name().toString()).toList());
    }

    /** The [[mods]] tables of a mods.toml, as key/value maps of their plain string entries. */
    static List<Map<String, String>> modsIn(String toml) {
        List<Map<String, String>> out = new ArrayList<>();
        Map<String, String> cur = null;
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                cur = line.equals("[[mods]]") ? new LinkedHashMap<>() : null;
                if (cur != null) out.add(cur);
                continue;
            }
            int eq = line.indexOf('=');
            if (cur == null || line.startsWith("#") || eq < 0) continue;
            String value = line.substring(eq + 1).strip();
            // Only double-quoted values on a single line are kept. Literal strings, multi-line
            // strings, numbers and booleans are skipped, whereas FML reads the file as full TOML.
            if (value.startsWith("\"") && value.lastIndexOf('"') > 0) {
                cur.put(line.substring(0, eq).strip(), value.substring(1, value.lastIndexOf('"')));
            }
        }
        return out;
    }

    /** Class names in the folder or jar that holds the toml, as FML scans a mod file. */
    private static List<String> classesBeside(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
            return names;
        }
        Path root = Path.of(toml.toURI()).getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                String rel = root.relativize(p).toString();
                names.add(rel.substring(0, rel.length() - 6).replace(p.getFileSystem().getSeparator(), "."));
            });
        }
        return names;
    }

    /** Constructs the client-side @Mod class of one mod, passing what its constructor asks for. */
    private void construct(Map<String, String> info, List<String> classes) {
        String modId = info.get("modId");
        for (String name : classes) {
            Class<?> cls;
            try {
                cls = Class.forName(name, false, Main.class.getClassLoader());
            } catch (Throwable t) {
                continue;
            }
            Mod mod = cls.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId) || !List.of(mod.dist()).contains(Dist.CLIENT)) continue;
            IEventBus modBus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(modId, info.getOrDefault("displayName", modId), modBus);
            // The first public constructor is used, and any parameter that is not IEventBus,
            // ModContainer or Dist gets null. FML instead requires exactly one public constructor
            // and rejects unsupported parameter types.
            Constructor<?> ctor = cls.getConstructors()[0];
            Object[] params = new Object[ctor.getParameterCount()];
            for (int i = 0; i < params.length; i++) {
                Class<?> type = ctor.getParameterTypes()[i];
                params[i] = type == IEventBus.class ? modBus : type == ModContainer.class ? container
                        : type == Dist.class ? Dist.CLIENT : null;
            }
            try {
                ctor.newInstance(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not construct mod " + modId, e);
            }
            mods.add(container);
            System.out.println("loaded mod " + modId + " " + info.getOrDefault("version", "") + " ("
                    + container.getDisplayName() + ") from " + cls.getName());
        }
    }

    private void loadLang(String modId) {
        // Only the mods' en_us.json files are read, so the game's own keys stay untranslated in
        // tr. The game merges the language files of every namespace, its own included.
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            if (in == null) return;
            Map<String, String> entries = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
            lang.putAll(entries);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String tr(String key) { return lang.getOrDefault(key, key); }

    // ---------------------------------------------------------------- game loop

    /** One client tick at 20 per second, then one frame. */
    public void tick() {
        // The game draws frames at their own rate, with a partial tick between ticks. Here exactly
        // one frame follows each tick, and it is rendered with a partial tick of 1.
        long wait = lastTickAt + TICK_NANOS - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastTickAt = System.nanoTime();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        ticks++;
        if (mc.player != null) mc.player.tick();
        while (mc.options.keyChat.consumeClick()) if (mc.screen == null && mc.player != null) mc.setScreen(new ChatScreen(""));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        render();
    }

    /** One frame: the level's stages, the HUD layers, then the open screen. */
    private void render() {
        var camera = mc.gameRenderer.getMainCamera();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        buffers.drawn.clear();
        lastParticles = List.of();
        if (mc.level != null && mc.player != null) {
            camera.setup(mc.level, mc.player, false, false, 1f);
            for (RenderLevelStageEvent.Stage s : RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(s, new PoseStack()));
            }
            buffers.endBatch();
            lastParticles = List.copyOf(mc.level.particles);
            mc.level.particles.clear();
        }
        Vec3 eye = camera.getPosition();
        lastWorld = buffers.drawn.stream().map(d -> d.moved(eye.x, eye.y, eye.z)).toList();
        GuiGraphics g = new GuiGraphics(guiWidth, guiHeight);
        if (mc.level != null) {
            for (RegisterGuiLayersEvent.NamedLayer layer : List.copyOf(layers)) {
                // Only RenderGuiLayerEvent.Pre is posted here. The game also posts
                // RenderGuiLayerEvent.Post after each layer it draws, and RenderGuiEvent around
                // the whole HUD.
                var pre = NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, layer.name()));
                if (!pre.isCanceled()) layer.layer().render(g, DeltaTracker.ONE);
            }
        }
        if (mc.screen != null) mc.screen.render(g, mouseX, mouseY, 1f);
        lastGui = g.drawn;
    }

    /** The game's own HUD layers; F1 hides them all. */
    private void vanillaLayer(ResourceLocation id, GuiGraphics g) {
        if (mc.options.hideGui || mc.player == null) return;
        int cx = g.guiWidth() / 2, h = g.guiHeight();
        boolean xp = mc.gameMode.hasExperience();
        if (id.equals(VanillaGuiLayers.HOTBAR) && !mc.player.isSpectator()) {
            // Only the hotbar frame is drawn. The game also draws the selected-slot sprite and the
            // items in the slots.
            g.blitSprite(ResourceLocation.withDefaultNamespace("hud/hotbar"), cx - 91, h - 22, 182, 22);
        } else if (id.equals(VanillaGuiLayers.EXPERIENCE_BAR) && xp) {
            g.blitSprite(ResourceLocation.withDefaultNamespace("hud/experience_bar_background"), cx - 91, h - 29, 182, 5);
            int filled = (int) (mc.player.experienceProgress * 183.0f);
            if (filled > 0) {
                g.blitSprite(ResourceLocation.withDefaultNamespace("hud/experience_bar_progress"), 182, 5, 0, 0, cx - 91, h - 29, filled, 5);
            }
        } else if (id.equals(VanillaGuiLayers.EXPERIENCE_LEVEL) && xp && mc.player.experienceLevel > 0) {
            String s = String.valueOf(mc.player.experienceLevel);
            // The level number is drawn without a black outline. The game makes one by first
            // drawing the number four times in black, each offset by one pixel.
            g.drawString(mc.font, s, cx - mc.font.width(s) / 2, h - 35, 0xFF80FF20, false);
        } else if (id.equals(VanillaGuiLayers.OVERLAY_MESSAGE) && overlayMessage != null && ticks < overlayUntil) {
            // The message stays fully opaque until it expires. The game fades it out over its last
            // 20 ticks.
            g.drawString(mc.font, overlayMessage, cx - mc.font.width(overlayMessage) / 2, h - 68, 0xFFFFFFFF, true);
        } else if (id.equals(VanillaGuiLayers.CHAT)) {
            renderChat(g);
        }
    }

    /** Chat lines bottom-up from 40 px above the bottom: all while chat is open, else the last 10 s. */
    private void renderChat(GuiGraphics g) {
        boolean focused = mc.screen instanceof ChatScreen;
        double scale = mc.options.chatScale().get();
        int width = (int) Math.floor(ChatComponent.getWidth(mc.options.chatWidth().get()) / scale);
        int max = ChatComponent.getHeight(focused ? mc.options.chatHeightFocused().get()
                : mc.options.chatHeightUnfocused().get()) / 9;
        List<String> lines = new ArrayList<>();
        for (ChatLine c : chat) {
            // Here old lines vanish at once after 200 ticks, whereas the game fades them out over
            // their last 20 ticks.
            if (!focused && ticks - c.addedAt() >= 200) continue;
            for (FormattedCharSequence s : mc.font.split(Component.literal(c.text()), width)) lines.add(s.text());
        }
        int y = g.guiHeight() - 40;
        for (int i = lines.size() - 1; i >= 0 && lines.size() - i <= max; i--) {
            y -= 9;
            g.fill(0, y, width + 8, y + 9, 0x80000000);
            // Lines are drawn at scale 1, even though the width was divided by the chat scale. The
            // game instead scales the whole chat by that setting.
            g.drawString(mc.font, lines.get(i), 4, y + 1, 0xFFFFFFFF, true);
        }
    }

    // ---------------------------------------------------------------- commands

    public void repl(BufferedReader in, PrintStream out) throws IOException {
        String line;
        while (!quit && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println(command(line));
            out.flush();
        }
        if (!quit) out.println(command("quit"));
    }

    /** Runs one typed command and returns what it printed. */
    public String command(String line) {
        String[] a = line.split("\\s+");
        String rest = line.length() > a[0].length() ? line.substring(a[0].length()).strip() : "";
        try {
            return switch (a[0]) {
                case "tick" -> {
                    int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                    for (int i = 0; i < n; i++) tick();
                    yield "ticked " + n + " (tick " + ticks + ")" + state();
                }
                case "key" -> key(rest);
                case "bind" -> bind(a[1], a[2]);
                case "click" -> click(a);
                case "drag" -> drag(num(a[1]), num(a[2]), num(a[3]), num(a[4]));
                case "scroll" -> input(() -> scroll(num(a[1]), num(a[2]), (int) num(a[3])),
                        "scrolled " + a[3] + " at (" + a[1] + ", " + a[2] + ")");
                case "chat" -> chat(rest);
                case "actionbar" -> {
                    var e = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(Component.literal(rest), true));
                    if (!e.isCanceled()) { overlayMessage = rest; overlayUntil = ticks + 60; }
                    yield input(() -> true, "action bar: " + rest);
                }
                case "xp" -> input(() -> { mc.player.giveExperiencePoints(Integer.parseInt(a[1])); return true; },
                        "xp +" + a[1]);
                case "hurt" -> input(() -> { mc.player.hurt(); return true; }, "hurt");
                case "gamemode" -> {
                    GameType type = GameType.valueOf(a[1].toUpperCase());
                    mc.gameMode.setLocalMode(type);
                    mc.player.setGameMode(type);
                    yield input(() -> true, "game mode " + type.name().toLowerCase());
                }
                case "tp" -> input(() -> {
                    mc.player.moveTo(num(a[1]), num(a[2]), num(a[3]), a.length > 4 ? (float) num(a[4]) : mc.player.getYRot(),
                            a.length > 5 ? (float) num(a[5]) : mc.player.getXRot());
                    return true;
                }, "at " + a[1] + " " + a[2] + " " + a[3]);
                case "fill" -> fill(a);
                case "leave" -> input(() -> { mc.disconnect(); return true; }, "left the world");
                case "mods" -> mods.stream().map(c -> c.getModId() + " (" + c.getDisplayName() + ")"
                        + (c.getCustomExtension(IConfigScreenFactory.class).isPresent() ? " [Config]" : "")).toList().toString();
                case "config" -> config(a.length > 1 ? a[1] : null);
                case "frame" -> frameText();
                case "quit" -> {
                    quit = true;
                    NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
                    yield "shutting down";
                }
                default -> "unknown command '" + a[0] + "'; " + HELP;
            };
        } catch (RuntimeException e) {
            return "error: " + e + "; " + HELP;
        }
    }

    /** Applies an input, then lets one tick (and frame) pass so its effect shows. */
    private String input(BooleanSupplier action, String what) {
        return input(action, () -> what);
    }

    /** As above, with the result described after the input took effect. */
    private String input(BooleanSupplier action, Supplier<String> what) {
        boolean handled = action.getAsBoolean();
        tick();
        return what.get() + (handled ? "" : " (not handled)") + state();
    }

    private String state() {
        return " (screen: " + (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()) + ")";
    }

    private String key(String name) {
        int code = -1;
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getName().equalsIgnoreCase(name) || tr(k.getName()).equalsIgnoreCase(name)) {
                if (k.getKey().getValue() == -1) return k.getName() + " is not bound; bind it with: bind " + k.getName() + " <key>";
                code = k.getKey().getValue();
            }
        }
        if (code == -1) code = keyCode(name);
        if (code == -1) return "unknown key '" + name + "'";
        int pressed = code;
        String shown = new InputConstants.Key(code).getDisplayName();
        if (mc.screen != null) return input(() -> mc.screen.keyPressed(pressed, 0, 0), "key " + shown);
        if (code == InputConstants.KEY_ESCAPE && mc.level != null) {
            return input(() -> { mc.setScreen(new PauseScreen(true)); return true; }, "key Escape");
        }
        if (code == InputConstants.KEY_F1) {
            mc.options.hideGui = !mc.options.hideGui;
            return input(() -> true, "key F1: HUD " + (mc.options.hideGui ? "hidden" : "shown"));
        }
        return input(() -> { KeyMapping.click(new InputConstants.Key(pressed)); return true; }, "key " + shown);
    }

    private String bind(String mapping, String key) {
        for (KeyMapping k : mc.options.keyMappings) {
            if (k.getName().equalsIgnoreCase(mapping) || tr(k.getName()).equalsIgnoreCase(mapping)) {
                k.setKey(new InputConstants.Key(keyCode(key)));
                return k.getName() + " bound to " + k.getTranslatedKeyMessage().getString();
            }
        }
        return "unknown key mapping '" + mapping + "'";
    }

    /** GLFW code of a key name: one printable character, escape, enter, space or f1..f12. */
    static int keyCode(String name) {
        String n = name.toLowerCase();
        if (n.length() == 1 && n.charAt(0) > 32 && n.charAt(0) < 127) return Character.toUpperCase(n.charAt(0));
        if (n.matches("f([1-9]|1[0-2])")) return InputConstants.KEY_F1 + Integer.parseInt(n.substring(1)) - 1;
        return switch (n) {
            case "escape", "esc" -> InputConstants.KEY_ESCAPE;
            case "enter" -> 257;
            case "space" -> 32;
            default -> -1;
        };
    }

    private String click(String[] a) {
        if (mc.screen == null) return "no screen is open";
        if (a.length == 3 && isNum(a[1]) && isNum(a[2])) {
            double x = num(a[1]), y = num(a[2]);
            return input(() -> press(x, y), "clicked at (" + a[1] + ", " + a[2] + ")");
        }
        boolean frac = a.length > 2 && isNum(a[a.length - 1]);
        String text = String.join(" ", List.of(a).subList(1, frac ? a.length - 1 : a.length));
        AbstractWidget w = widget(text);
        if (w == null) return "no button '" + text + "' on " + mc.screen.getClass().getSimpleName();
        double f = frac ? num(a[a.length - 1]) : 0.5;
        String before = plain(w.getMessage().getString());
        double x = w.getX() + f * w.getWidth(), y = w.getY() + w.getHeight() / 2.0;
        return input(() -> press(x, y), () -> "clicked '" + before + "' -> '" + plain(w.getMessage().getString()) + "'");
    }

    /** One wheel event per notch, as a mouse wheel sends them. */
    private boolean scroll(double x, double y, int notches) {
        boolean handled = false;
        for (int i = 0; i < Math.abs(notches); i++) handled |= mc.screen.mouseScrolled(x, y, 0, Math.signum(notches));
        return handled;
    }

    private boolean press(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
        boolean handled = mc.screen.mouseClicked(x, y, 0);
        if (mc.screen != null) mc.screen.mouseReleased(x, y, 0);
        return handled;
    }

    private String drag(double x1, double y1, double x2, double y2) {
        if (mc.screen == null) return "no screen is open";
        return input(() -> {
            Screen s = mc.screen;
            boolean handled = s.mouseClicked(x1, y1, 0);
            double px = x1, py = y1;
            for (int i = 1; i <= 8; i++) {
                double x = x1 + (x2 - x1) * i / 8, y = y1 + (y2 - y1) * i / 8;
                s.mouseDragged(x, y, 0, x - px, y - py);
                px = x;
                py = y;
            }
            s.mouseReleased(x2, y2, 0);
            mouseX = (int) x2;
            mouseY = (int) y2;
            return handled;
        }, "dragged (" + x1 + ", " + y1 + ") to (" + x2 + ", " + y2 + ")");
    }

    /** The visible widget whose label matches best: equal, then starting with, then containing. */
    private AbstractWidget widget(String text) {
        String t = text.toLowerCase();
        AbstractWidget starts = null, contains = null;
        for (AbstractWidget w : mc.screen.children()) {
            if (!w.visible) continue;
            String m = plain(w.getMessage().getString()).toLowerCase();
            if (m.equals(t)) return w;
            if (starts == null && m.startsWith(t)) starts = w;
            if (contains == null && m.contains(t)) contains = w;
        }
        return starts != null ? starts : contains;
    }

    private static String plain(String s) { return s.replaceAll("\u00A7.", ""); }

    private String chat(String text) {
        if (mc.level == null) return "not in a world";
        var e = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(Component.literal(text)));
        if (!e.isCanceled()) chat.add(new ChatLine(e.getMessage().getString(), ticks));
        return input(() -> !e.isCanceled(), "chat: " + text);
    }

    private String fill(String[] a) {
        BlockState state = switch (a[7]) {
            case "air" -> ClientLevel.AIR;
            case "stone" -> ClientLevel.STONE;
            default -> throw new IllegalArgumentException("block must be stone or air");
        };
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(a[i + 1]);
        int n = 0;
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++, n++)
                    mc.level.setBlock(new BlockPos(x, y, z), state);
        int count = n;
        return input(() -> true, "filled " + count + " blocks with " + state);
    }

    private String config(String modId) {
        for (ModContainer c : mods) {
            if (modId != null && !c.getModId().equals(modId)) continue;
            var factory = c.getCustomExtension(IConfigScreenFactory.class);
            if (factory.isEmpty()) return c.getModId() + " has no config screen";
            return input(() -> { mc.setScreen(factory.get().createScreen(c, mc.screen)); return true; },
                    "opened the config screen of " + c.getModId());
        }
        return "no mod " + modId;
    }

    // ---------------------------------------------------------------- frame

    /** What the last frame drew: world first (in world coordinates), then the GUI in draw order. */
    public List<Drawn> lastFrame() {
        List<Drawn> all = new ArrayList<>(lastWorld);
        all.addAll(lastGui);
        return all;
    }

    public Minecraft minecraft() { return mc; }

    private String frameText() {
        StringBuilder sb = new StringBuilder("frame at tick " + ticks + state());
        if (mc.player != null) sb.append("; eye at ").append(mc.gameRenderer.getMainCamera().getPosition());
        for (Drawn d : lastFrame()) sb.append("\n  ").append(d);
        if (!lastParticles.isEmpty()) sb.append("\n  particles: ").append(lastParticles);
        if (mc.screen != null) {
            sb.append("\n  widgets of ").append(mc.screen.getClass().getSimpleName()).append(':');
            for (AbstractWidget w : mc.screen.children()) {
                if (!w.visible) continue;
                sb.append(String.format("%n    [%s] at (%d, %d) %dx%d", plain(w.getMessage().getString()),
                        w.getX(), w.getY(), w.getWidth(), w.getHeight()));
            }
        }
        return sb.toString();
    }

    private static boolean isNum(String s) { return s.matches("-?\\d+(\\.\\d+)?"); }

    private static double num(String s) { return Double.parseDouble(s); }
}
