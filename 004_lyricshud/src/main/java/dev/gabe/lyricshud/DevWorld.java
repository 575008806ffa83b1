/*
 * Opens or creates a test world automatically once the client reaches the title screen, but only
 * when the lyricshud.devWorld system property names a world. It is polled every client tick, and
 * the static done flag makes sure at most one attempt is made per process.
 */
package dev.gabe.lyricshud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Dev-only convenience: open a test world at launch so the in-game HUD can be
 * checked without clicking through the menus.
 *
 * <p>Opt-in via {@code -Dlyricshud.devWorld=<name>}; default runs are untouched.
 * Creates the world (survival, peaceful, normal preset) on first use, then just
 * opens it on later launches.
 */
final class DevWorld {

    private static boolean done; // auto-open attempted once

    /**
     * Called every client tick; opens the dev world once the title screen is shown.
     */
    static void tick(Minecraft mc) {
        if (done) return;
        String name = System.getProperty("lyricshud.devWorld"); // dev-only; unset in production
        if (name == null || name.isBlank()) return; // plain run: feature inert
        if (!(mc.screen instanceof TitleScreen)) return; // wait for the title screen
        // Set before the attempt, so a failure is not retried on every later tick.
        done = true;
        try {
            if (mc.getLevelSource().levelExists(name)) {
                LyricsHudClient.LOG.info("[LyricsHUD] dev: opening world '{}'", name);
                // The callback given to openWorld puts up a fresh title screen instead of leaving
                // the client with no screen.
                mc.createWorldOpenFlows().openWorld(name, () -> mc.setScreen(new TitleScreen()));
            } else {
                LyricsHudClient.LOG.info("[LyricsHUD] dev: creating world '{}'", name);
                // Positional LevelSettings arguments: name, game type, hardcore off, difficulty,
                // cheats allowed, default rules and the default data configuration.
                LevelSettings settings = new LevelSettings(name, GameType.SURVIVAL, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
                mc.createWorldOpenFlows().createFreshLevel(name, settings, WorldOptions.defaultWithRandomSeed(),
                        WorldPresets::createNormalWorldDimensions, new TitleScreen());
            }
        } catch (Throwable t) {
            // Catches everything so that a failure only logs; because done is already true,
            // nothing is tried again.
            LyricsHudClient.LOG.warn("[LyricsHUD] dev: could not open world: {}", t.toString());
        }
    }

    private DevWorld() {}
}
