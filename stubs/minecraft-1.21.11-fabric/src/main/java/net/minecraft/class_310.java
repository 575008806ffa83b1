/*
 * Stand-in for Minecraft 1.21.11's Minecraft (intermediary class_310): the client's state, the
 * open screen, the world and player, the server it is connected to, settings, font, textures,
 * toasts, chat and the tasks queued for the client thread. The launcher (client.main.Main) runs
 * its ticks and frames.
 */
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The client. */
public class class_310 {
    private static class_310 instance;

    /** Open screen, settings, player, font, world, renderer, keyboard. */
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public class_746 field_1724;
    public final class_327 field_1772 = new class_327();
    public class_638 field_1687;
    public final class_757 field_1773 = new class_757();
    public final class_309 field_1774 = new class_309();

    /** Stand-in state: GUI size, account, services, server, chat and queued tasks. */
    public final int guiWidth = 427, guiHeight = 240;
    private final class_320 user;
    private final class_7497 services;
    private final class_1060 textureManager = new class_1060();
    private final class_374 toastManager = new class_374();
    public final class_338 chat = new class_338();
    public class_642 currentServer;
    public class_634 connection;
    public boolean localServer;
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(class_320 user, class_7497 services) {
        this.user = user;
        this.services = services;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Opens a screen (null: back to the game, or the title screen without a world). */
    public void method_29970(class_437 screen) {
        if (screen == null && field_1687 == null) screen = new class_442();
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, guiWidth, guiHeight);
    }

    /** The server joined, or null in singleplayer. */
    public class_642 method_1558() {
        return currentServer;
    }

    /** Whether the world is run by this client (singleplayer). */
    public boolean method_1542() {
        return localServer;
    }

    public class_634 method_1562() {
        return connection;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_320 method_1548() {
        return user;
    }

    public class_7497 method_73361() {
        return services;
    }

    /** Runs a task on the client thread at its next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }
}
