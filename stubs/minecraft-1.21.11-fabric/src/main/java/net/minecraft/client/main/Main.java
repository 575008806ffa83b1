/*
 * Stand-in for the game's launcher (net.minecraft.client.main.Main) with Fabric Loader's start-up.
 * As the loader it reads every fabric.mod.json on the classpath, lists their mixin configs (the
 * mixins are not applied), loads their English language files, creates the client entry points
 * and calls them. As the game it puts an offline player in a flat singleplayer world, then runs
 * typed commands: client ticks of 50 ms, each followed by one frame (world render event, player
 * name tags, HUD layers in order, the open screen, toasts), key presses, clicks, drags and scrolls
 * on the open screen, chat, joining and leaving a server, the clipboard, experience, printing the
 * last frame, and shutdown. Each command prints one line saying what happened.
 */
package net.minecraft.client.main;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.yggdrasil.YggdrasilMinecraftSessionService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_10799;
import net.minecraft.class_11659;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_12075;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7497;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.lwjgl.glfw.GLFW;

/** The launcher: loads the mods, then plays the game from typed commands. */
public final class Main {
    private static final long TICK_NS = 50_000_000L;
    private static final String HELP = "tick [n], key <mapping or key>, click <text> | click <x> <y>, "
            + "drag <x1> <y1> <x2> <y2>, scroll <x> <y> <amount>, chat <text>, join <host:port> [lan], leave, "
            + "clipboard <text>, xp <n>, frame, quit";

    public final class_310 mc;
    private final Path gameDir;
    private final Map<String, String> lang = new HashMap<>();
    private final class_1007 avatarRenderer = new class_1007();
    private final class_12075 cameraState = new class_12075();
    private final class_9779 deltaTracker = new class_9779();
    /** The last frame: GUI draws, world submits (relative to lastEye), particles since the frame before. */
    public class_332 lastGui;
    public class_11659 lastWorld = new class_11659();
    public class_243 lastEye = class_243.field_1353;
    public List<String> lastParticles = List.of();
    public boolean stopped;
    private int mouseX, mouseY;
    private long nextTick = System.nanoTime();

    public static void main(String[] args) throws IOException {
        Main game = new Main(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; !game.stopped && (line = in.readLine()) != null; ) {
            String out = game.command(line);
            if (!out.isEmpty()) System.out.println(out);
        }
        if (!game.stopped) System.out.println(game.command("quit"));
        System.exit(0);
    }

    /** Starts the game: --username name (default Player), --gameDir folder (default run). */
    public Main(String... args) throws IOException {
        String name = "Player";
        Path dir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) name = args[++i];
            else if (args[i].equals("--gameDir")) dir = Path.of(args[++i]);
        }
        gameDir = dir;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        // A new game in this process starts without the registrations of an earlier one.
        ClientTickEvents.END_CLIENT_TICK.clear();
        ClientLifecycleEvents.CLIENT_STOPPING.clear();
        WorldRenderEvents.BEFORE_ENTITIES.clear();
        KeyBindingHelper.REGISTERED.clear();
        class_304.ALL.clear();
        HudElementRegistry.ELEMENTS.clear();
        mc = new class_310(new class_320(name, id, "0"), new class_7497(new YggdrasilMinecraftSessionService()));
        addVanillaHud();
        loadMods();
        enterWorld(null);
        System.out.println("Ready: " + name + " in a singleplayer world. Commands: " + HELP);
    }

    // ---- loader ----

    private void loadMods() throws IOException {
        System.out.println("Minecraft 1.21.11 (stand-in) with Fabric Loader (stand-in)");
        Map<String, ModContainer> mods = new LinkedHashMap<>();
        mods.put("minecraft", container("1.21.11"));
        List<String> entrypoints = new ArrayList<>();
        List<String> mixinConfigs = new ArrayList<>();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod = json(url);
            String id = mod.get("id").getAsString();
            String version = mod.get("version").getAsString();
            // A second fabric.mod.json with the same id silently replaces the first, and "depends"
            // is never read. Fabric Loader reports duplicate mod ids and unmet dependencies as
            // errors and does not start.
            mods.put(id, container(version));
            JsonObject ep = mod.getAsJsonObject("entrypoints");
            if (ep != null && ep.has("client")) {
                for (JsonElement e : ep.getAsJsonArray("client")) {
                    entrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
            if (mod.has("mixins")) {
                for (JsonElement e : mod.getAsJsonArray("mixins")) {
                    mixinConfigs.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
                }
            }
            URL langFile = Main.class.getClassLoader().getResource("assets/" + id + "/lang/en_us.json");
            if (langFile != null) json(langFile).entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
            System.out.println("Loading mod " + id + " " + version);
        }
        new FabricLoader(gameDir.resolve("config"), mods);
        // Only mods' "client" entry points run here, in classpath order, and each is created
        // through its no-argument constructor from a plain class name. Fabric Loader runs "main"
        // entry points before "client" ones on a client, and its default adapter also accepts
        // "Class::member" forms.
        for (String cfg : mixinConfigs) listMixins(cfg);
        for (String cls : entrypoints) {
            try {
                ((ClientModInitializer) Class.forName(cls).getDeclaredConstructor().newInstance()).onInitializeClient();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("could not create entry point " + cls, e);
            }
        }
        for (class_304 k : KeyBindingHelper.REGISTERED) {
            class_2960 cat = k.category().id();
            System.out.println("Key " + tr(k.name()) + " [" + k.method_16007().getString() + "] in "
                    + tr("key.category." + cat.namespace() + "." + cat.path()));
        }
    }

    private static ModContainer container(String version) {
        return () -> () -> () -> version;
    }

    /** Prints a mixin config's classes; each must load. Mixins are not applied here. */
    private void listMixins(String config) throws IOException {
        URL url = Main.class.getClassLoader().getResource(config);
        if (url == null) throw new IllegalStateException("mixin config " + config + " not found");
        JsonObject cfg = json(url);
        StringJoiner names = new StringJoiner(", ");
        for (String side : new String[] {"mixins", "client"}) {
            if (!cfg.has(side)) continue;
            for (JsonElement e : cfg.getAsJsonArray(side)) {
                String cls = cfg.get("package").getAsString() + "." + e.getAsString();
                try {
                    Class.forName(cls, false, Main.class.getClassLoader());
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException("mixin class " + cls + " not found", ex);
                }
                names.add(e.getAsString());
            }
        }
        System.out.println("Mixins in " + config + " (not applied): " + names);
    }

    private static JsonObject json(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject();
        }
    }

    private String tr(String key) {
        return lang.getOrDefault(key, key);
    }

    // ---- game ----

    private void addVanillaHud() {
        HudElementRegistry.addLast(VanillaHudElements.HOTBAR, (g, d) -> {
            if (hudShown()) sprite(g, "hud/hotbar", g.method_51421() / 2 - 91, g.method_51443() - 22, 182, 22);
        });
        HudElementRegistry.addLast(VanillaHudElements.INFO_BAR, (g, d) -> {
            if (!hudShown()) return;
            int x = (g.method_51421() - 182) / 2, y = g.method_51443() - 29;
            sprite(g, "hud/experience_bar_background", x, y, 182, 5);
            int w = (int) (mc.field_1724.field_7510 * 183.0f);
            if (w > 0) g.method_70846(class_10799.field_56883, class_2960.method_60656("hud/experience_bar_progress"), 182, 5, 0, 0, x, y, w, 5);
        });
        HudElementRegistry.addLast(VanillaHudElements.EXPERIENCE_LEVEL, (g, d) -> {
            if (!hudShown() || mc.field_1724.field_7520 <= 0) return;
            String s = String.valueOf(mc.field_1724.field_7520);
            int x = (g.method_51421() - mc.field_1772.method_1727(s)) / 2, y = g.method_51443() - 35;
            for (int[] o : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                g.method_51433(mc.field_1772, s, x + o[0], y + o[1], 0xFF000000, false);
            }
            g.method_51433(mc.field_1772, s, x, y, 0xFF80FF20, false);
        });
        HudElementRegistry.addLast(class_2960.method_60656("chat"), (g, d) -> {
            if (!hudShown()) return;
            boolean open = mc.field_1755 instanceof class_408;
            long now = System.currentTimeMillis();
            int y = g.method_51443() - 40 + (open ? 12 : 0);
            List<class_338.Line> lines = mc.chat.messages;
            for (int i = lines.size() - 1; i >= 0 && y > 20; i--) {
                if (!open && now - lines.get(i).at() > 10_000) continue;
                y -= class_327.LINE_HEIGHT;
                g.method_25294(0, y, class_338.method_1806(1.0) + 4, y + class_327.LINE_HEIGHT, 0x80000000);
                g.method_51433(mc.field_1772, lines.get(i).text().getString(), 4, y + 1, 0xFFFFFFFF, true);
            }
        });
    }

    private boolean hudShown() {
        return !mc.field_1690.field_1842 && mc.field_1724 != null;
    }

    private static void sprite(class_332 g, String id, int x, int y, int w, int h) {
        g.method_52706(class_10799.field_56883, class_2960.method_60656(id), x, y, w, h);
    }

    /** Loads a fresh flat world with the player at 0.5, 64, 0.5 facing south; server null is singleplayer. */
    private void enterWorld(class_642 server) {
        class_320 user = mc.method_1548();
        class_638 level = new class_638();
        class_746 player = new class_746(new GameProfile(user.method_44717(), user.method_1676()));
        player.x = 0.5;
        player.y = class_638.GROUND_TOP + 1;
        player.z = 0.5;
        level.method_18456().add(player);
        mc.field_1687 = level;
        mc.field_1724 = player;
        mc.currentServer = server;
        mc.localServer = server == null;
        mc.connection = new class_634(server == null ? "local" : server.field_3761);
        mc.method_29970(null);
    }

    private void leaveWorld() {
        mc.field_1687 = null;
        mc.field_1724 = null;
        mc.currentServer = null;
        mc.connection = null;
        mc.localServer = false;
        mc.method_29970(null);
    }

    /** n client ticks, 50 ms apart, each followed by a frame. */
    private void run(int n) {
        // Each tick here is followed by exactly one frame. The game renders frames at its own rate
        // and runs zero or more 50 ms ticks before each one.
        for (int i = 0; i < n; i++) {
            long wait = nextTick - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else nextTick = System.nanoTime();
            nextTick += TICK_NS;
            tick();
            frame();
        }
    }

    private void tick() {
        for (Runnable task; (task = mc.tasks.poll()) != null; ) task.run();
        while (mc.field_1690.keyChat.method_1436()) {
            if (mc.field_1755 == null && mc.field_1687 != null) mc.method_29970(new class_408(""));
        }
        if (mc.field_1755 != null) mc.field_1755.method_25393();
        if (mc.field_1724 != null) {
            mc.field_1724.field_6012++;
            if (mc.field_1724.field_6235 > 0) mc.field_1724.field_6235--;
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
    }

    private void frame() {
        class_11659 out = new class_11659();
        class_638 level = mc.field_1687;
        if (level != null && mc.field_1724 != null) {
            class_4184 camera = mc.field_1773.method_19418();
            camera.setup(mc.field_1724);
            cameraState.field_63081.set(camera.method_23767());
            class_4587 matrices = new class_4587();
            WorldRenderEvents.BEFORE_ENTITIES.invoker().beforeEntities(new WorldRenderContext() {
                @Override
                public class_4587 matrices() {
                    return matrices;
                }

                @Override
                public class_11659 commandQueue() {
                    return out;
                }
            });
            lastEye = camera.method_71156();
            for (class_742 p : List.copyOf(level.method_18456())) {
                if (p == mc.field_1724) continue;
                class_10055 state = new class_10055();
                avatarRenderer.method_62604(p, state, 1.0f);
                class_4587 pose = new class_4587();
                pose.method_22904(p.x - lastEye.field_1352, p.y - lastEye.field_1351, p.z - lastEye.field_1350);
                avatarRenderer.method_4213(state, pose, out, cameraState);
            }
            lastParticles = List.copyOf(level.particles);
            level.particles.clear();
        }
        class_332 g = new class_332(mc.guiWidth, mc.guiHeight);
        if (level != null) HudElementRegistry.render(g, deltaTracker);
        class_437 screen = mc.field_1755;
        if (screen != null) {
            screen.method_25420(g, mouseX, mouseY, 1.0f);
            screen.method_25394(g, mouseX, mouseY, 1.0f);
        }
        mc.method_1566().render(g);
        lastGui = g;
        lastWorld = out;
    }

    // ---- commands ----

    /** Runs one typed command and says what happened. */
    public String command(String line) {
        String[] parts = line.strip().split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        try {
            return switch (parts[0]) {
                case "" -> "";
                case "tick" -> {
                    int n = arg.isEmpty() ? 1 : Integer.parseInt(arg);
                    run(n);
                    yield "ticked " + n + "; screen: " + screenName();
                }
                case "key" -> key(arg);
                case "click" -> click(arg);
                case "drag" -> drag(numbers(arg, 4));
                case "scroll" -> {
                    double[] n = numbers(arg, 3);
                    boolean used = screen().method_25401(n[0], n[1], 0, n[2]);
                    run(1);
                    yield "scroll " + (used ? "used" : "ignored") + "; screen: " + screenName();
                }
                case "chat" -> {
                    // The line goes straight into the local chat list. The game sends chat to the
                    // server, and the server broadcasts it back to the client.
                    class_2561 msg = class_2561.method_43470("<" + mc.method_1548().method_1676() + "> " + arg);
                    mc.chat.method_44811(msg, null, null);
                    run(1);
                    yield "chat: " + msg.getString();
                }
                case "join" -> {
                    String[] a = arg.split("\\s+");
                    if (a[0].isEmpty()) throw new IllegalArgumentException("join <host:port> [lan]");
                    // Joining only builds the same fresh local flat world and records the server
                    // entry and its address. No network connection is made, unlike the game, which
                    // connects to that address.
                    leaveWorld();
                    enterWorld(new class_642("Minecraft Server", a[0], a.length > 1 && a[1].equals("lan")));
                    run(1);
                    yield "joined " + a[0] + (mc.currentServer.method_2994() ? " (LAN)" : "");
                }
                case "leave" -> {
                    if (mc.field_1687 == null) yield "not in a world";
                    // Leaving clears the world and closes the screen without opening another. The
                    // game shows a menu screen after disconnecting instead.
                    leaveWorld();
                    run(1);
                    yield "left the world; screen: " + screenName();
                }
                case "clipboard" -> {
                    mc.field_1774.method_1455(arg);
                    yield "clipboard: " + arg;
                }
                case "xp" -> {
                    if (mc.field_1724 == null) yield "no player";
                    mc.field_1724.giveExperiencePoints(Integer.parseInt(arg));
                    run(1);
                    yield "xp: level " + mc.field_1724.field_7520 + ", " + mc.field_1724.field_7495 + " points";
                }
                case "frame" -> describeFrame();
                case "quit" -> {
                    ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
                    stopped = true;
                    yield "stopped";
                }
                default -> "unknown command " + parts[0] + "; commands: " + HELP;
            };
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    private String key(String arg) {
        class_304 mapping = class_304.ALL.get(arg);
        int code = mapping != null ? mapping.key() : keyCode(arg);
        String what;
        if (mc.field_1755 != null) {
            boolean used = code != GLFW.GLFW_KEY_UNKNOWN && mc.field_1755.method_25404(new class_11908(code));
            what = "screen " + (used ? "took it" : "ignored it");
        } else if (mapping == null && code == GLFW.GLFW_KEY_F1) {
            mc.field_1690.field_1842 = !mc.field_1690.field_1842;
            what = mc.field_1690.field_1842 ? "HUD hidden" : "HUD shown";
        } else {
            List<class_304> pressed = new ArrayList<>();
            if (mapping != null) pressed.add(mapping);
            else for (class_304 k : class_304.ALL.values()) if (k.key() == code) pressed.add(k);
            pressed.forEach(class_304::click);
            StringJoiner names = new StringJoiner(", ");
            pressed.forEach(k -> names.add(k.name()));
            what = pressed.isEmpty() ? "no mapping on it" : "pressed " + names;
        }
        run(1);
        return "key " + arg + ": " + what + "; screen: " + screenName();
    }

    private static int keyCode(String name) {
        String n = name.toLowerCase();
        if (n.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(n.substring(1)) - 1;
        return switch (n) {
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            default -> {
                char c = Character.toUpperCase(name.charAt(0));
                if (name.length() != 1 || c <= ' ' || c > '`') throw new IllegalArgumentException("unknown key " + name);
                yield c;
            }
        };
    }

    private String click(String arg) {
        class_437 screen = screen();
        double x, y;
        String label;
        if (arg.matches("\\d+(\\.\\d+)?\\s+\\d+(\\.\\d+)?")) {
            double[] n = numbers(arg, 2);
            x = n[0];
            y = n[1];
            label = (int) x + "," + (int) y;
        } else {
            if (arg.isBlank()) throw new IllegalArgumentException("click <text> | click <x> <y>");
            class_339 w = findWidget(screen, arg);
            if (w == null) return "no widget \"" + arg + "\" on the screen";
            x = w.x + w.width / 2.0;
            y = w.y + w.height / 2.0;
            label = "\"" + plain(w.message().getString()) + "\"";
        }
        mouseX = (int) x;
        mouseY = (int) y;
        boolean used = screen.method_25402(new class_11909(x, y, 0), false);
        screen.method_25406(new class_11909(x, y, 0));
        run(1);
        return "click " + label + (used ? "" : " (nothing there)") + "; screen: " + screenName();
    }

    private String drag(double[] n) {
        class_437 screen = screen();
        boolean grabbed = screen.method_25402(new class_11909(n[0], n[1], 0), false);
        double px = n[0], py = n[1];
        for (int i = 1; i <= 4; i++) {
            double x = n[0] + (n[2] - n[0]) * i / 4, y = n[1] + (n[3] - n[1]) * i / 4;
            screen.method_25403(new class_11909(x, y, 0), x - px, y - py);
            px = x;
            py = y;
        }
        screen.method_25406(new class_11909(n[2], n[3], 0));
        mouseX = (int) n[2];
        mouseY = (int) n[3];
        run(1);
        return "drag " + (grabbed ? "done" : "grabbed nothing") + "; screen: " + screenName();
    }

    /** The visible widget whose label equals, starts with or contains the text, in that order. */
    private static class_339 findWidget(class_437 screen, String text) {
        String t = text.toLowerCase();
        for (int pass = 0; pass < 3; pass++) {
            for (class_339 w : screen.widgets) {
                String l = plain(w.message().getString()).toLowerCase();
                if (w.field_22764 && (pass == 0 ? l.equals(t) : pass == 1 ? l.startsWith(t) : l.contains(t))) return w;
            }
        }
        return null;
    }

    private class_437 screen() {
        if (mc.field_1755 == null) throw new IllegalStateException("no screen is open");
        return mc.field_1755;
    }

    private String screenName() {
        return mc.field_1755 == null ? "none" : mc.field_1755.method_25440().getString();
    }

    private static double[] numbers(String arg, int count) {
        String[] s = arg.trim().split("\\s+");
        if (s.length != count) throw new IllegalArgumentException("expected " + count + " numbers");
        double[] n = new double[count];
        for (int i = 0; i < count; i++) n[i] = Double.parseDouble(s[i]);
        return n;
    }

    /** Text without its section-sign formatting codes. */
    private static String plain(String s) {
        return s.replaceAll("\u00a7.", "");
    }

    /** What the last frame drew: GUI, world, particles, and the open screen's widgets. */
    private String describeFrame() {
        StringBuilder sb = new StringBuilder("frame: screen " + screenName() + ", GUI "
                + mc.guiWidth + "x" + mc.guiHeight + "\ngui:");
        if (lastGui != null) {
            for (class_332.Draw d : lastGui.draws) {
                sb.append(String.format("%n  %s%s %.0f,%.0f", d.kind(), d.text() == null ? "" : " \"" + d.text() + "\"", d.x(), d.y()));
                if (d.w() > 0 || d.h() > 0) sb.append(String.format(" %.0fx%.0f", d.w(), d.h()));
                if (d.kind().equals("text") && d.scale() != 1) sb.append(String.format(" x%.2f", d.scale()));
                if (!d.kind().equals("sprite") && !d.kind().startsWith("scissor")) sb.append(String.format(" #%08X", d.color()));
            }
        }
        sb.append("\nworld:");
        for (class_11659.Submit s : lastWorld.submits) {
            sb.append(String.format("%n  %s \"%s\" at %.2f, %.2f, %.2f", s.kind(), s.text(), lastEye.field_1352 + s.at().x,
                    lastEye.field_1351 + s.at().y, lastEye.field_1350 + s.at().z));
            if (s.kind().equals("text")) {
                sb.append(String.format(" #%08X light %d/%d", s.color(), class_765.method_24186(s.light()), class_765.method_24187(s.light())));
            } else {
                sb.append(" ").append(s.vertices()).append(" vertices");
            }
        }
        Map<String, Integer> counts = new TreeMap<>();
        lastParticles.forEach(p -> counts.merge(p, 1, Integer::sum));
        sb.append("\nparticles: ").append(counts.isEmpty() ? "none" : counts.toString());
        sb.append("\nwidgets:");
        if (mc.field_1755 != null) {
            for (class_339 w : mc.field_1755.widgets) {
                sb.append(String.format("%n  %s \"%s\" %d,%d %dx%d%s", w instanceof class_357 ? "slider" : "button",
                        plain(w.message().getString()), w.x, w.y, w.width, w.height, w.field_22764 ? "" : " hidden"));
            }
        }
        return sb.toString();
    }
}
