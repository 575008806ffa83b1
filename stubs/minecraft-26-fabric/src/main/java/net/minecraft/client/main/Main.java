/*
 * Stand-in for the game's launcher (Minecraft 26.x's client Main) together with Fabric Loader's
 * start-up. It does the loader's part (reads each fabric.mod.json on the classpath, records the
 * mods, loads the classes their mixin configs list without applying them, then creates and calls
 * their client entry points) and the game's (a player in a flat world, client ticks each followed
 * by one frame at 20 ticks a second, keys, mouse, chat, joining and leaving a server, shutdown).
 * It then reads typed commands, one a line, and prints one result line for each; "frame" prints
 * what the last frame drew. The config folder is run/config under the working folder.
 */
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** The client launcher and its command reader. */
public final class Main {
    /** The game version the stand-in reports for itself. */
    public static final String VERSION = "26.3";
    private static final int GUI_WIDTH = 480;
    private static final int GUI_HEIGHT = 270;
    private static final int GROUND_Y = 64;
    /** The game runs 20 ticks a second. */
    private static final long TICK_NANOS = 50_000_000L;

    private final Minecraft mc;
    private final Map<String, String> language = new HashMap<>();
    private final StringBuilder startLog = new StringBuilder();
    private Minecraft.Frame frame;
    private int frames;
    private int mouseX = -1;
    private int mouseY = -1;
    private boolean stopped;
    private long lastStep;

    private Main(Minecraft mc) {
        this.mc = mc;
    }

    public static void main(String[] args) throws IOException {
        Main game = start(Path.of("").toAbsolutePath(), args);
        System.out.println(game.startLog());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!game.stopped && (line = in.readLine()) != null) {
            if (!line.isBlank()) System.out.println(game.run(line.strip()));
        }
        if (!game.stopped) System.out.println(game.run("quit"));
    }

    /**
     * Starts a client in {@code workDir}: the loader's part, then a player ({@code --username},
     * offline account) in a world of its own, then one tick and frame.
     */
    public static Main start(Path workDir, String... args) {
        String name = option(args, "--username", "Player");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Path config = workDir.resolve("run").resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ClientTickEvents.END_CLIENT_TICK.clear();
        ClientLifecycleEvents.CLIENT_STOPPING.clear();
        LevelRenderEvents.COLLECT_SUBMITS.clear();
        KeyMapping.resetAll();
        Minecraft mc = new Minecraft(new User(name, id, "offline"), GUI_WIDTH, GUI_HEIGHT);
        HudElementRegistry.reset(mc.gui.vanillaLayers());
        FabricLoader.getInstance().reset(config);
        FabricLoader.getInstance().addMod("minecraft", VERSION);
        Main game = new Main(mc);
        game.loadMods();
        game.enterWorld(null);
        game.log("playing as " + name + " (" + id + ") in a world of one's own");
        game.step();
        return game;
    }

    /** What start-up printed: mods, mixin configs, entry points, key mappings. */
    public String startLog() {
        return startLog.toString().stripTrailing();
    }

    public Minecraft minecraft() {
        return mc;
    }

    /** The last frame drawn. */
    public Minecraft.Frame frame() {
        return frame;
    }

    /** Runs one typed command and returns its result line(s). */
    public String run(String line) {
        String[] p = line.strip().split("\\s+", 2);
        String arg = p.length > 1 ? p[1] : "";
        try {
            return switch (p[0].toLowerCase(Locale.ROOT)) {
                case "tick" -> tick(arg);
                case "key" -> key(arg);
                case "click" -> click(arg);
                case "drag" -> drag(arg);
                case "scroll" -> scroll(arg);
                case "chat" -> chat(arg);
                case "join" -> join(arg);
                case "leave" -> leave();
                case "clipboard" -> {
                    mc.keyboardHandler.setClipboard(arg);
                    yield "clipboard: " + arg;
                }
                case "xp" -> xp(arg);
                case "frame" -> describe();
                case "quit" -> quit();
                default -> "unknown command '" + p[0] + "' (tick [n], key <mapping or key>, click <button text | x y>, "
                        + "drag x1 y1 x2 y2, scroll x y amount, chat <text>, join <host:port> [lan], leave, clipboard <text>, "
                        + "xp <n>, frame, quit)";
            };
        } catch (RuntimeException e) {
            return "error: " + e;
        }
    }

    // ---- the loader's part ----

    private void loadMods() {
        List<ClientModInitializer> entryPoints = new ArrayList<>();
        try {
            // Mods are found only as fabric.mod.json files on the class path. Fabric Loader also
            // reads the jars in the mods folder, which this stub never looks at.
            for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
                JsonObject mod = JsonParser.parseString(read(url.openStream())).getAsJsonObject();
                String id = mod.get("id").getAsString();
                FabricLoader.getInstance().addMod(id, mod.get("version").getAsString());
                log("loaded mod " + id + " " + mod.get("version").getAsString());
                // Translations come only from assets/<mod id>/lang/en_us.json. The game reads the
                // language files of every namespace for the active language, so keys under another
                // namespace stay untranslated here.
                loadLanguage(id);
                for (JsonElement m : array(mod, "mixins")) {
                    // An object entry is read only for its config. Fabric Loader also honours its
                    // environment field and skips configs meant for the server, which this stub
                    // loads anyway.
                    String config = m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString();
                    InputStream in = Main.class.getClassLoader().getResourceAsStream(config);
                    if (in == null) throw new IllegalStateException("mixin config " + config + " of " + id + " is missing");
                    JsonObject mixins = JsonParser.parseString(read(in)).getAsJsonObject();
                    // Only the client list is loaded. A Mixin config's common mixins list is
                    // skipped here, though Mixin applies it on both sides. Unlike Fabric Loader,
                    // nothing is woven into the target classes.
                    for (JsonElement c : array(mixins, "client")) {
                        Class.forName(mixins.get("package").getAsString() + "." + c.getAsString());
                    }
                    log("mixin config " + config + ": " + array(mixins, "client").size() + " client mixins (not applied)");
                }
                JsonObject points = mod.getAsJsonObject("entrypoints");
                // Each client entry point must be a plain class name. Fabric Loader also accepts
                // an object with a value and an adapter, and it runs main entry points before
                // client ones, while this stub ignores main entry points.
                for (JsonElement e : points == null ? new JsonArray() : array(points, "client")) {
                    Class<?> c = Class.forName(e.getAsString());
                    entryPoints.add((ClientModInitializer) c.getDeclaredConstructor().newInstance());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("could not load mods", e);
        }
        for (ClientModInitializer ep : entryPoints) {
            ep.onInitializeClient();
            log("client entry point " + ep.getClass().getName() + " done");
        }
        for (KeyMapping k : KeyMapping.all()) {
            log("key mapping \"" + translate(k.getName()) + "\" in \"" + translate(k.getCategory().label()) + "\": "
                    + k.getTranslatedKeyMessage().getString());
        }
    }

    private void loadLanguage(String namespace) throws IOException {
        InputStream in = Main.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json");
        if (in == null) return;
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(read(in)).getAsJsonObject().entrySet()) {
            language.put(e.getKey(), e.getValue().getAsString());
        }
    }

    /** The English text of a translation key; the key itself when there is none, as the game shows it. */
    public String translate(String key) {
        return language.getOrDefault(key, key);
    }

    // ---- the game's part ----

    private void enterWorld(ServerData server) {
        ClientLevel level = new ClientLevel(GROUND_Y);
        LocalPlayer player = new LocalPlayer(level, new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName()));
        player.setPos(0.5, GROUND_Y, 0.5);
        mc.enterLevel(level, player, server);
    }

    /** One client tick, then one frame, at the game's pace of 20 ticks a second. */
    private void step() {
        // Ticks run only when a command asks for them, so time between commands does not advance
        // the game as it would in the real client. The sleep only keeps two steps at least 50 ms
        // apart.
        long wait = lastStep + TICK_NANOS - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastStep = System.nanoTime();
        mc.tick();
        frame = mc.renderFrame(mouseX, mouseY);
        frames++;
    }

    private String tick(String arg) {
        int n = arg.isBlank() ? 1 : Integer.parseInt(arg.strip());
        for (int i = 0; i < n; i++) step();
        return "ticked " + n + screenNote();
    }

    private String key(String arg) {
        String name = arg.strip();
        KeyMapping mapping = null;
        for (KeyMapping k : KeyMapping.all()) {
            if (k.getName().equalsIgnoreCase(name)) mapping = k;
        }
        InputConstants.Key key = mapping != null ? mapping.getKey() : InputConstants.parse(name);
        if (key == null) return "unknown key '" + name + "'";
        String what;
        // A named mapping is pressed even while a screen is open. The game sends keys to the open
        // screen instead of to the mappings.
        if (mc.screen != null && mapping == null) {
            boolean used = mc.screen.keyPressed(new KeyEvent(key.getValue(), 0, 0));
            what = used ? "the screen took it" : "the screen ignored it";
        } else if (mapping != null) {
            mapping.press();
            what = mapping.getName();
        } else if (key.getValue() == GLFW.GLFW_KEY_F1) {
            mc.options.hideGui = !mc.options.hideGui;
            what = mc.options.hideGui ? "HUD hidden" : "HUD shown";
        } else if (key.getValue() == GLFW.GLFW_KEY_T && mc.level != null) {
            mc.setScreenAndShow(new ChatScreen(""));
            what = "chat opened";
        } else {
            what = KeyMapping.click(key) ? "pressed" : "nothing bound";
        }
        step();
        return "key " + key.displayName() + " -> " + what + screenNote();
    }

    private String click(String arg) {
        Screen screen = mc.screen;
        if (screen == null) return "no screen is open";
        String[] xy = arg.strip().split("\\s+");
        String label = null;
        if (xy.length == 2 && xy[0].matches("-?\\d+") && xy[1].matches("-?\\d+")) {
            mouseX = Integer.parseInt(xy[0]);
            mouseY = Integer.parseInt(xy[1]);
        } else {
            AbstractWidget w = find(screen, arg.strip());
            if (w == null) return "no button '" + arg.strip() + "' on " + screen.getTitle().getString();
            label = plain(w.getMessage());
            mouseX = w.getX() + w.getWidth() / 2;
            mouseY = w.getY() + w.getHeight() / 2;
        }
        MouseButtonEvent e = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(0, 0));
        boolean used = screen.mouseClicked(e, false);
        screen.mouseReleased(e);
        step();
        return "clicked " + (label != null ? "'" + label + "'" : mouseX + "," + mouseY) + (used ? "" : " (nothing there)")
                + screenNote();
    }

    private String drag(String arg) {
        if (mc.screen == null) return "no screen is open";
        String[] v = arg.strip().split("\\s+");
        if (v.length != 4) return "usage: drag x1 y1 x2 y2";
        int x1 = Integer.parseInt(v[0]), y1 = Integer.parseInt(v[1]), x2 = Integer.parseInt(v[2]), y2 = Integer.parseInt(v[3]);
        MouseButtonInfo left = new MouseButtonInfo(0, 0);
        boolean grabbed = mc.screen.mouseClicked(new MouseButtonEvent(x1, y1, left), false);
        double px = x1, py = y1;
        for (int i = 1; i <= 4; i++) {
            double x = x1 + (x2 - x1) * i / 4.0, y = y1 + (y2 - y1) * i / 4.0;
            mc.screen.mouseDragged(new MouseButtonEvent(x, y, left), x - px, y - py);
            px = x;
            py = y;
        }
        mc.screen.mouseReleased(new MouseButtonEvent(x2, y2, left));
        mouseX = x2;
        mouseY = y2;
        step();
        return "dragged " + x1 + "," + y1 + " to " + x2 + "," + y2 + (grabbed ? "" : " (nothing grabbed)");
    }

    private String scroll(String arg) {
        if (mc.screen == null) return "no screen is open";
        String[] v = arg.strip().split("\\s+");
        if (v.length != 3) return "usage: scroll x y amount";
        boolean used = mc.screen.mouseScrolled(Double.parseDouble(v[0]), Double.parseDouble(v[1]), 0, Double.parseDouble(v[2]));
        step();
        return "scrolled " + v[2] + " at " + v[0] + "," + v[1] + (used ? "" : " (nothing there)");
    }

    private String chat(String text) {
        mc.gui.getChat().addMessage(Component.literal(text));
        step();
        return "chat: " + text;
    }

    /** Joins a server by address; "lan" after it marks a server found on the local network. */
    private String join(String arg) {
        String[] v = arg.strip().split("\\s+");
        if (v[0].isEmpty()) return "usage: join <host:port> [lan]";
        boolean lan = v.length > 1 && v[1].equalsIgnoreCase("lan");
        enterWorld(new ServerData(v[0], v[0], lan ? ServerData.Type.LAN : ServerData.Type.OTHER));
        step();
        return "joined " + v[0] + (lan ? " (LAN)" : "");
    }

    private String leave() {
        mc.disconnect(new TitleScreen());
        step();
        return "left the world" + screenNote();
    }

    private String xp(String arg) {
        if (mc.player == null) return "no player";
        mc.player.giveExperiencePoints(Integer.parseInt(arg.strip()));
        step();
        return "xp: level " + mc.player.experienceLevel + ", " + Math.round(mc.player.experienceProgress * 100) + "% to the next";
    }

    private String quit() {
        // Only CLIENT_STOPPING fires. Fabric API also fires CLIENT_STOPPED once the client has
        // shut down, which never happens in this stub.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        stopped = true;
        return "stopped";
    }

    private String screenNote() {
        return mc.screen == null ? "" : "; screen: " + mc.screen.getTitle().getString();
    }

    /** The widget whose label (without formatting codes) is {@code text}, else the first that contains it. */
    private static AbstractWidget find(Screen screen, String text) {
        AbstractWidget partial = null;
        for (AbstractWidget w : screen.widgets()) {
            if (!w.visible) continue;
            String l = plain(w.getMessage());
            if (l.equalsIgnoreCase(text)) return w;
            if (partial == null && l.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) partial = w;
        }
        return partial;
    }

    // ---- printing a frame ----

    private String describe() {
        StringBuilder out = new StringBuilder("frame " + frames + (mc.screen == null ? "" : " · screen: "
                + mc.screen.getTitle().getString()) + (mc.level == null ? " · no world" : "")
                + (mc.getCurrentServer() == null ? "" : " · server " + mc.getCurrentServer().ip));
        out.append("\nhud:");
        Map<String, Integer> shapes = new LinkedHashMap<>();
        Map<String, Integer> texts = new LinkedHashMap<>();
        Map<String, GuiGraphicsExtractor.Draw> shown = new HashMap<>();
        for (GuiGraphicsExtractor.Draw d : frame.gui().draws()) {
            switch (d.kind()) {
                case "text" -> {
                    // Of the draws of one string (outline copies, glow), the last of the most opaque is the face.
                    String s = stripCodes(d.what());
                    texts.merge(s, 1, Integer::sum);
                    shown.merge(s, d, (a, b) -> (b.color() >>> 24) >= (a.color() >>> 24) ? b : a);
                }
                case "sprite", "blit" -> out.append(String.format(Locale.ROOT, "\n  %s %s at %.0f,%.0f %.0fx%.0f", d.kind(),
                        d.what(), d.x(), d.y(), d.w(), d.h()));
                default -> shapes.merge(d.kind(), 1, Integer::sum);
            }
        }
        texts.forEach((s, n) -> {
            GuiGraphicsExtractor.Draw d = shown.get(s);
            out.append(String.format(Locale.ROOT, "\n  text \"%s\" at %.0f,%.0f #%08X", s, d.x(), d.y(), d.color()))
                    .append(Math.abs(d.scale() - 1) > 0.01 ? String.format(Locale.ROOT, " x%.2f", d.scale()) : "")
                    .append(n > 1 ? " (" + n + " draws)" : "");
        });
        if (!shapes.isEmpty()) out.append("\n  ").append(shapes.toString().replaceAll("[{}]", "").replace("=", " x"));
        out.append("\nworld:");
        Map<String, SubmitNodeCollector.Submit> world = new LinkedHashMap<>();
        for (SubmitNodeCollector.Submit s : frame.world().submits()) {
            String key = s.kind().equals("text") ? "text \"" + s.what() + "\"" : s.kind() + " " + s.what();
            world.merge(key, s, (a, b) -> (b.color() >>> 24) >= (a.color() >>> 24) ? b : a);
        }
        world.forEach((key, s) -> out.append("\n  ").append(key).append(" at ").append(s.at())
                .append(String.format(Locale.ROOT, " #%08X", s.color())));
        out.append(String.format(Locale.ROOT, "\n  (%d submits)", frame.world().submits().size()));
        if (mc.level != null) out.append("\n  particles so far: ").append(mc.level.particles().size());
        for (SystemToast t : mc.gui.toastManager().toasts()) {
            out.append("\ntoast: ").append(t.title().getString()).append(" — ").append(t.message().getString());
        }
        if (mc.screen != null) {
            out.append("\nwidgets:");
            for (AbstractWidget w : mc.screen.widgets()) {
                String kind = w instanceof Button ? "button" : w instanceof AbstractSliderButton ? "slider" : "widget";
                out.append(String.format(Locale.ROOT, "\n  %s \"%s\" at %d,%d %dx%d%s", kind, plain(w.getMessage()),
                        w.getX(), w.getY(), w.getWidth(), w.getHeight(), w.visible ? "" : " (hidden)"));
            }
        }
        return out.toString();
    }

    private static String plain(Component c) {
        return stripCodes(c.getString());
    }

    private static String stripCodes(String s) {
        return s.replaceAll("\u00A7.", "");
    }

    // ---- helpers ----

    private void log(String line) {
        startLog.append(line).append('\n');
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }
}
