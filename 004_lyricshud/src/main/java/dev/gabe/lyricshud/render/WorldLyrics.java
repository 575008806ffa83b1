/*
 * Places the current lyric line as 3D text in the world each frame. It goes flat against a surface
 * found along the look direction, or floats in open air at a spot that a grid of solidity samples
 * shows is clear. render() drives the work: it updates fades and the travel blend, notices track,
 * lyrics and line changes, and calls place(), which lays out words, searches candidate spots and
 * hands the winner to finish(). It then animates and draws every Placed entry, the next-line
 * preview, music notes, the album card and the offset toast. A line is live while its died stamp
 * is zero and is removed DISSOLVE_NS after that stamp; particles requested while drawing wait in
 * spawns until tick() releases them. Text and the card's quads go through the game's buffer
 * source with camera-relative poses, and render() ends that batch once the frame's world text is
 * in.
 */
package dev.gabe.lyricshud.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.lyrics.LyricLine;
import dev.gabe.lyricshud.lyrics.Lyrics;
import dev.gabe.lyricshud.media.NowPlaying;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3fc;

/**
 * World-mode rendering: lyric lines placed in the 3D world as text billboards, plus a
 * floating album-art card. Each moment becomes its own piece of text — placed on a suitable
 * surface near your crosshair if there is one, otherwise floating a short distance from
 * you.
 */
public final class WorldLyrics {

    // Packed full-bright light coords: keeps text legible regardless of world light.
    private static final int FULL_BRIGHT = 0xF000F0;
    /**
     * Pose scale per font pixel, multiplied by worldScale; at worldScale 1 a full 170-pixel row
     * spans about 5.8 blocks.
     */
    private static final float PX = 0.034F;
    // Max row width in font pixels before a line wraps.
    private static final int WRAP_PX = 170;
    /**
     * Number of extruded copies drawn behind each solid word; the total depth is split evenly
     * across them.
     */
    private static final int DEPTH_LAYERS = 5;
    /**
     * Static and rewritten from the config at the start of every active render, so the static
     * clearance checks read the same value the frame draws with; clamped to be non-negative.
     */
    private static float depth = 0.045f;

    /**
     * Time from a line's died stamp to its removal; drawLine maps this span onto exit progress
     * running from 0 to 1.
     */
    private static final long DISSOLVE_NS = 900_000_000L;

    /**
     * One laid-out word: its text, its x and y offset in font pixels from the line's anchor, and
     * the character range c0..c1 it covers in the karaoke sweep.
     */
    private record Word(String text, float x, float y, int c0, int c1) {
    }

    /**
     * One piece of world text. The lyric, layout, scale, wall flag and birth time are fixed at
     * creation, so re-placing a line builds a new Placed instead of moving this one.
     */
    private static final class Placed {
        final LyricLine line;
        /**
         * Lyric index, or a negative value for lines not taken from the lyric list; negative lines
         * never sweep, never go word-by-word and get no next-line preview.
         */
        final int index;
        final List<Word> words;
        /**
         * Total characters with one space counted after each word, as returned by layout(); never
         * below 1, so it can safely divide.
         */
        final int chars;
        final float scale;
        Vec3 pos;
        float yaw;
        final boolean onWall;
        final BlockPos wallBlock;
        /**
         * Height of the ground under a floating line, or NaN when none was found within 7 blocks
         * or travel has moved the line; NaN hides the contact shadow.
         */
        double floorY = Double.NaN;
        final long born;
        /**
         * Zero while live; set once to the nanosecond stamp at which the dissolve began.
         */
        long died;
        /**
         * Start of the current out-of-view stretch; reset to 0 whenever the line is back in view.
         */
        long lostSince;
        /**
         * Set after the frame that emitted the exit burst, so the burst happens only on the first
         * dissolving frame.
         */
        boolean burst;
        boolean wordByWord;
        /**
         * Bitmask of words that have already sparked, one bit per word index below 64.
         */
        long sparked;
        /**
         * Stamp of the last clearance re-check; starting at 0 makes the first check run on the
         * first frame the line is drawn.
         */
        long checkedAt;
        /**
         * Distance from the eye at placement, at least 1; grow-with-distance divides by it.
         */
        double placedDist = 4;
        // Grow-with-distance scale, eased toward its target rather than jumping.
        float growth = 1f;
        /**
         * X rotation in radians toward the eye, eased each frame; stays 0 on walls.
         */
        float tilt;
        /**
         * True when the text starts with the music glyph; it enables the beat pulse and music-only
         * notes.
         */
        boolean music;

        /**
         * Fields not passed here keep their defaults: died 0 marks the line live, growth starts at
         * 1, and placedDist stays 4 until finish() measures the real distance.
         */
        Placed(LyricLine line, int index, List<Word> words, int chars,
                float scale, Vec3 pos, float yaw, boolean onWall,
                BlockPos wallBlock, long born) {
            this.line = line;
            this.index = index;
            this.words = words;
            this.chars = chars;
            this.scale = scale;
            this.pos = pos;
            this.yaw = yaw;
            this.onWall = onWall;
            this.wallBlock = wallBlock;
            this.born = born;
        }
    }

    // Particles requested while rendering; they are spawned from tick().
    private record Spawn(ParticleOptions type,
                         double x, double y, double z, double vx, double vy, double vz) {
    }
    /**
     * Every line that is live or dissolving, oldest first; livePlaced() relies on new entries
     * always being appended.
     */
    private final List<Placed> placed = new ArrayList<>();
    /**
     * Filled during render() and drained by tick().
     */
    private final List<Spawn> spawns = new ArrayList<>();
    /**
     * Compared by identity, so any new Lyrics object counts as a change even if its lines are the
     * same.
     */
    private Lyrics lastLyrics;
    private ClientLevel lastLevel;
    /**
     * trackKey last seen; starting empty makes the first real track register as a change.
     */
    private String lastTrack = "";
    /**
     * Lyric index last acted on; MIN_VALUE never equals a real index, so after clear() or a change
     * the next frame always places a fresh line.
     */
    private int lastIndex = Integer.MIN_VALUE;
    /**
     * Count of place() calls, used to alternate the side and lift of consecutive lines.
     */
    private int placements;
    /**
     * Previous frame's stamp, from which render() derives dt.
     */
    private long lastNanos = System.nanoTime();
    /**
     * Stamp of the last placement attempt, which spaces failed-placement retries half a second
     * apart.
     */
    private long lastTry;
    // Combat hides world text with a fade each way.
    private long combatUntil;
    /**
     * Eased toward 0 while combat hides text and back toward 1 afterwards; falls at rate 8 and
     * recovers at 2.5 per second.
     */
    private float combatFade = 1f;
    /**
     * combatFade times the clamped opacity setting; multiplied into the alpha of every line, label
     * and note drawn this frame.
     */
    private float fade = 1f;
    // High-speed follow: while flying or moving fast, lines translate with the camera.
    // travel eases in/out of the fast regime.
    private Vec3 lastEye;
    /**
     * Blend from 0 (normal) to 1 (fully following the camera); values below 0.01 snap to 0 so the
     * follow code switches off completely.
     */
    private float travel;
    /**
     * True while travel exceeds one half; placement then uses travelSpot, and the view and
     * clearance re-checks pause.
     */
    private boolean travelNow;
    /**
     * Recomputed every active frame in render() before any placement can read it.
     */
    private Vec3 travelSpot;
    // This frame's eye movement.
    private Vec3 eyeDelta = Vec3.ZERO;
    // Camera orientation this frame; floating text blends toward it while travelling.
    private Quaternionf camRot = new Quaternionf();

    // ── Music notes: while a lyric sings, music notes hang off the text ──
    private static final class Note {
        /**
         * Advanced by velocity plus sway each frame, and dragged with the camera while travelling.
         */
        Vec3 pos;
        Vec3 vel;
        final Vec3 center; // orbit center for music-only notes, null otherwise
        final long born;
        final float life;   // seconds
        /**
         * Multiplier on the base glyph scale; phase offsets the sway and wobble so notes don't
         * move in lockstep.
         */
        final float size;
        final float phase;
        final String glyph;
        final int rgb;
        Note(Vec3 pos, Vec3 vel,
                Vec3 center, long born, float life, float size,
                float phase, String glyph, int rgb) {
            this.pos = pos;
            this.vel = vel;
            this.center = center;
            this.born = born;
            this.life = life;
            this.size = size;
            this.phase = phase;
            this.glyph = glyph;
            this.rgb = rgb;
        }
    }

    /**
     * Picked by hash of the note sequence number, so the same sequence always yields the same
     * glyphs.
     */
    private static final String[] GLYPHS = {"♪", "♫", "♬", "♩"};

    /**
     * New notes are only added while fewer than 48 exist; old ones leave by age or by ending up in
     * a block.
     */
    private final List<Note> notes = new ArrayList<>();
    /**
     * Stamp of the last spawned note, which sets the spawn interval.
     */
    private long lastNoteAt;
    /**
     * Stamp of the last note particle, which holds those particles to one per 450 ms.
     */
    private long lastNoteParticleAt;
    /**
     * Counter feeding hash() for each new note; never reset, so patterns keep varying across
     * lines.
     */
    private int noteSeq;

    /** True when lyrics are available but no line could be placed in the world, so the
     *  HUD should show them instead. */
    public static boolean hudFallback;
    /**
     * Where the card is drawn now; null means no seat yet, which makes the next drawCard pick one
     * and play the entrance animation.
     */
    private Vec3 cardPos;
    /**
     * Seat the card glides toward; replaced only when a new seat is chosen.
     */
    private Vec3 cardTarget;
    /**
     * Card yaw, eased toward facing the eye each frame.
     */
    private float cardYaw;
    /**
     * Start of the card's entrance animation, set only when the card is first seated.
     */
    private long cardBorn;
    // When the card first left view; 0 while it is in view.
    private long cardLostSince;

    /**
     * Releases particles queued by render(). The world check comes before the early return, so
     * leaving the world wipes state even when no particles are queued.
     */
    public void tick(Minecraft mc) {
        // Leaving the world: drop everything, including queued particles.
        if (mc.level == null && lastLevel != null) {
            lastLevel = null;
            clear();
            spawns.clear();
        }
        if (spawns.isEmpty()) return;
        ClientLevel level = mc.level;
        if (level != null) {
            // Requests go through only while a world is loaded; the queue is emptied either way,
            // so stale requests never carry over to a later world.
            for (Spawn s : spawns) {
                level.addParticle(s.type, s.x, s.y, s.z, s.vx, s.vy, s.vz);
            }
        }
        spawns.clear();
    }

    /**
     * Resets placement and animation state but leaves spawns, lastTrack and lastLyrics untouched;
     * callers that need the particle queue gone clear it themselves. The MIN_VALUE index makes the
     * next active frame place a fresh line.
     */
    private void clear() {
        hudFallback = false;
        placed.clear();
        notes.clear();
        lastEye = null;
        travel = 0;
        cardPos = null;
        lastIndex = Integer.MIN_VALUE;
    }

    /** Builds and renders the world text for this frame, at the AFTER_PARTICLES stage. */
    public void render(RenderLevelStageEvent e) {
        LyricsHud hud = LyricsHud.get();
        LyricsHudConfig cfg = hud.config;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        NowPlaying np = hud.nowPlaying();

        // Any of these hides everything. lastLevel is still recorded, so turning the mode back on
        // in the same world is not treated as a world change.
        if (!cfg.enabled || !cfg.worldMode || mc.player == null || level == null
                || mc.options.hideGui || hud.idleTooLong()
                || np == null || (!np.playing() && cfg.hideWhenPaused)) {
            clear();
            lastLevel = level;
            return;
        }
        if (level != lastLevel) { // dimension change: old positions get cleared
            lastLevel = level;
            clear();
            spawns.clear();
        }
        // Hold rendering until the player has spent a few ticks in the world.
        if (mc.player.tickCount < 40) return;

        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1; a 0.5 s hitch still advances every eased value as
        // if only 0.1 s had passed, so nothing jumps or overshoots.
        float dt = Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        Camera cam = mc.gameRenderer.getMainCamera();
        camRot = new Quaternionf(cam.rotation());
        float lookYaw = (float) Math.toRadians(cam.getYRot());
        // Unit horizontal forward built from the camera yaw with pitch ignored; it drives the view
        // tests and the floating placement.
        Vec3 fwd = new Vec3(-Math.sin(lookYaw), 0, Math.cos(lookYaw));
        Font font = mc.font;
        // Fixed colour, the art's accent, or a fallback accent when art colouring is off.
        int accent = cfg.worldColor != LyricsHudConfig.WorldColor.ART
                ? 0xFF000000 | cfg.worldColor.rgb :
                cfg.useAccent ? hud.art.accent() : 0xFF8AB4FF;
        // Copied into the shared static before any placement or clearance check runs this frame.
        depth = Math.max(0f, cfg.worldDepth);
        LocalPlayer pl = mc.player;
        // Either of the two player checks counts as combat, and each frame it holds re-arms a 2.5
        // second hide.
        boolean fighting = cfg.worldHideCombat
                && (pl.hurtTime > 0
                || (pl.getLastHurtMob() != null
                    && pl.tickCount - pl.getLastHurtMobTimestamp() < 40));
        if (fighting) combatUntil = now + 2_500_000_000L;
        float combatTarget = now < combatUntil ? 0f : 1f;
        // The rate is 8 when fading toward hidden and 2.5 when returning; at dt 0.05 that closes
        // 40% or 12.5% of the remaining gap per frame.
        combatFade += (combatTarget - combatFade)
                * Math.min(1f, dt * (combatTarget < combatFade ? 8f : 2.5f));
        // Opacity setting clamped to 0.05..1, so the setting alone can never make text fully
        // invisible.
        fade = combatFade * Math.max(0.05f, Math.min(1f, cfg.worldOpacity));

        // The eye's delta since last frame doubles as the live speed measure.
        eyeDelta = lastEye == null ? Vec3.ZERO : eye.subtract(lastEye);
        // A jump of over 40 blocks in one frame is dropped, so nothing is dragged along and it
        // cannot count as speed.
        if (eyeDelta.length() > 40) eyeDelta = Vec3.ZERO; // portal/teleport
        lastEye = eye;
        // Blocks per second. Above 9, or while pl.isFallFlying() is true, the player counts as fast
        // when worldFlyFollow is on.
        double speed = dt > 0 ? eyeDelta.length() / dt : 0;
        boolean fast = cfg.worldFlyFollow && (pl.isFallFlying() || speed > 9);
        // Eases in at 4 per second and out at 1.5; at dt 0.05 going fast, travel runs 0, 0.2,
        // 0.36, and so on.
        travel += ((fast ? 1f : 0f) - travel) * Math.min(1f, dt * (fast ? 4f : 1.5f));
        if (travel < 0.01f) travel = 0;
        travelNow = travel > 0.5f;
        // Where new text lands while travelling: ahead along the look direction, a bit above it.
        Vector3fc cf = cam.getLookVector();
        Vector3fc cu = cam.getUpVector();
        Vec3 look = new Vec3(cf.x(), cf.y(), cf.z());
        Vec3 camUp = new Vec3(cu.x(), cu.y(), cu.z());
        // With worldDistance 4.2 and worldHeight 0.85 the spot is 7.5 blocks along the look
        // direction and 1.1 blocks along camera up.
        travelSpot = eye.add(look.scale(7.5 * cfg.worldDistance / 4.2))
                .add(camUp.scale(0.9 * cfg.worldHeight / 0.85 + 0.2));

        // Track or lyrics changed: retire everything on screen.
        String trackKey = np.trackKey();
        // Both change checks stamp died rather than deleting, so old lines dissolve out; only a
        // track change also drops the card for a new entrance.
        if (!trackKey.equals(lastTrack)) {
            lastTrack = trackKey;
            for (Placed p : placed) if (p.died == 0) p.died = now;
            lastIndex = Integer.MIN_VALUE;
            cardPos = null;
        }
        Lyrics lyrics = hud.lyrics();
        if (lyrics != lastLyrics) {
            lastLyrics = lyrics;
            for (Placed p : placed) if (p.died == 0) p.died = now;
            lastIndex = Integer.MIN_VALUE;
        }

        // Playback position with the per-song offset applied.
        long pos = hud.smoothedPosition() + cfg.offsetFor(LyricsHud.songKey(np));
        if (cfg.showLyrics && lyrics != null && (lyrics.instrumental || !lyrics.lines.isEmpty())) {
            // Instrumental tracks use index -2. An index of -1 gets a placement when it first
            // appears, but no retries and no HUD fallback.
            int idx = lyrics.instrumental ? -2 : lyrics.indexAt(pos);
            Placed live = livePlaced();
            // Exactly one of three cases runs: the index changed, the last attempt failed, or the
            // live line drifted out of view.
            if (idx != lastIndex) {
                lastIndex = idx;
                // A new moment: retire whatever was singing.
                if (live != null) live.died = now;
                live = null;
                // A negative index gets a 4-second line starting at the current position, so the
                // timing code below always has a line to read.
                LyricLine line = idx >= 0 ? lyrics.lines.get(idx) : null;
                String text = idx == -2 ? "♪ Instrumental ♪"
                        : line != null && !line.text().isBlank() ? line.text() : "♪";
                if (line == null) line = new LyricLine(pos, pos + 4000, text);
                // place() returns null when no spot passes; live then stays null and the retry
                // branch takes over on later frames.
                live = place(level, mc, eye, fwd, lookYaw, font, cfg, line, idx, text, now);
                lastTry = now;
            } else if (live == null && idx != -1 && now - lastTry > 500_000_000L) {
                // Previous attempt failed (no free spot) — retry every half second.
                lastTry = now;
                // Retries rebuild the same text the first attempt used, including the instrumental
                // marker for index -2.
                LyricLine line = idx >= 0 ? lyrics.lines.get(idx)
                        : new LyricLine(pos, pos + 4000, "♪ Instrumental ♪");
                String text = line.text().isBlank() ? "♪" : line.text();
                live = place(level, mc, eye, fwd, lookYaw, font, cfg, line, idx, text, now);
            } else if (live != null && !travelNow && lostFromView(live, eye, fwd, now)) {
                // You turned or walked away from the line: dissolve it and place it again
                // in view. Paused while travelling.
                live.died = now;
                // The result is not assigned: place() appends the new line and livePlaced() finds
                // it from there.
                place(level, mc, eye, fwd, lookYaw, font, cfg, live.line, live.index, joined(live), now);
            }
        }
        // Let the HUD show the lyrics when no line could be placed.
        hudFallback = cfg.showLyrics && lyrics != null && (lyrics.instrumental || !lyrics.lines.isEmpty())
                && livePlaced() == null && lastIndex != -1;

        // Fresh root pose seeded from the frame's matrices.
        PoseStack ps = new PoseStack();
        // Copies only the current pose entry, so pushes and pops below never touch the event's
        // own stack.
        ps.last().pose().set(e.getPoseStack().last().pose());
        ps.last().normal().set(e.getPoseStack().last().normal());
        MultiBufferSource.BufferSource out = mc.renderBuffers().bufferSource();
        // Runs before drawing, so a line is drawn for at most DISSOLVE_NS after it dies.
        placed.removeIf(item -> item.died != 0 && now - item.died > DISSOLVE_NS);
        // Iterates a copy because place(), called by the clearance re-check below, appends to
        // placed.
        for (Placed p : new ArrayList<>(placed)) {
            // A wall line leaves when the block it hangs on is gone.
            if (p.onWall && p.died == 0 && level.getBlockState(p.wallBlock).isAir()) p.died = now;
            // Travel with the camera; floating live lines also ease toward the travel spot.
            if (travel > 0) {
                // At travel 1 every line moves exactly with the eye and holds its offset from the
                // view.
                p.pos = p.pos.add(eyeDelta.scale(travel));
                if (p.died == 0 && !p.onWall) {
                    p.pos = p.pos.lerp(travelSpot, Math.min(1f, dt * 2.5f * travel));
                }
                p.floorY = Double.NaN; // the ground below has moved too
            }
            // Tilt floating lines toward the eye while travelling; walls stay flat.
            Vec3 d = eye.subtract(p.pos);
            // Elevation of the eye seen from the text; an eye 1 block up and 1 block across gives
            // π/4, so at travel 1 a floating line tilts to −π/4.
            float elev = (float) Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z));
            float wantTilt = p.onWall ? 0f : -elev * travel;
            p.tilt += (wantTilt - p.tilt) * Math.min(1f, dt * 5f);
            // Grow-with-distance relative to the distance at placement, capped at 3x.
            if (cfg.worldGrowFar && !travelNow) {
                // Placed at 4 blocks and now at 8: (8/4)^0.75 ≈ 1.68. Coming closer never shrinks
                // it below 1, and the cap is 3.
                float wantGrowth = (float) Math.max(1.0,
                        Math.min(3.0, Math.pow(p.pos.distanceTo(eye) / p.placedDist, 0.75)));
                p.growth += (wantGrowth - p.growth) * Math.min(1f, dt * 3f);
            } else {
                p.growth = 1f;
            }
            // Floating lines keep turning to face you.
            if (!p.onWall && cfg.worldFaceYou) {
                float wantYaw = yawTowards(eye, p.pos);
                // lerpAngle turns the short way round, so the text never swings through the long
                // arc.
                p.yaw = lerpAngle(p.yaw, wantYaw, Math.min(1f, dt * 4f));
            }
            // Re-check every 400ms that the spot is still clear; if not, dissolve and re-place.
            if (p.died == 0 && !travelNow
                    && now - p.checkedAt > 400_000_000L) {
                p.checkedAt = now;
                // The old line dissolves while place() searches for a fresh spot, which may fail
                // and leave no live line until a retry.
                if (!stillClear(level, font, p)) {
                    p.died = now;
                    place(level, mc, eye, fwd, lookYaw, font, cfg, p.line, p.index, joined(p), now);
                }
            }
            // Dissolving lines are drawn too, so their exit animation plays.
            drawLine(ps, out, font, level, cfg, p, lyrics, pos, accent, eye, now);
        }

        // Next-line preview: the next non-blank line within three, drawn dim below the current one.
        Placed live = livePlaced();
        // Only real lyric indices get a preview; blank lines in between are skipped, up to three
        // ahead.
        if (live != null && cfg.showNext && lyrics != null && live.index >= 0) {
            String next = null;
            for (int i = live.index + 1; i < lyrics.lines.size() && i <= live.index + 3; i++) {
                if (!lyrics.lines.get(i).text().isBlank()) { next = lyrics.lines.get(i).text(); break; }
            }
            if (next != null) drawNext(ps, out, font, level, live, next, eye, now);
        }

        if (cfg.worldNotes) {
            // live may be null here; updateNotes then spawns nothing and only ages out existing
            // notes.
            updateNotes(ps, out, font, level, cfg, live, lyrics, pos, accent, eye, fwd, now, dt);
        } else {
            notes.clear();
        }
        if (cfg.worldCard) drawCard(ps, out, font, level, hud, cfg, np, eye, fwd, lookYaw,
                accent, now, dt);

        // Offset-change toast below the live line, fading out on its own.
        long toastAge = (now - hud.offsetToastAt()) / 1_000_000L;
        // The toast shows for 1800 ms after the last offset change, and only while a live line
        // exists to hang it from.
        if (toastAge < 1800 && live != null) {
            int off = cfg.offsetFor(LyricsHud.songKey(np));
            // An offset of −250 ms reads "Sync -0.25 s"; zero or positive offsets get a plus sign.
            String m = "Sync " + (off >= 0 ? "+" : "") + String.format("%.2f", off / 1000f) + " s";
            // Full alpha until the last 400 ms: at an age of 1600 ms alpha is 0.5.
            float a = HudRenderer.clamp01((1800 - toastAge) / 400f);
            drawLabel(ps, out, font, live, m, rowsHeight(live) + 26, 0.70f,
                    Math.round(a * 255) << 24 | accent & 0xFFFFFF, eye);
        }
        // Draws everything gathered this frame while the level's camera transform still applies.
        out.endBatch();
    }

    private Placed livePlaced() {
        // Scans from the end so the newest live line wins if more than one is live.
        for (int i = placed.size() - 1; i >= 0; i--) if (placed.get(i).died == 0) return placed.get(i);
        return null;
    }

    /**
     * Rebuilds single-spaced text from the words, used to re-place a line with the same content
     * and to spot the music glyph.
     */
    private static String joined(Placed p) {
        StringBuilder sb = new StringBuilder();
        for (Word w : p.words) { if (!sb.isEmpty()) sb.append(' '); sb.append(w.text); }
        return sb.toString();
    }

    /** True once the line has been too far, too close or behind you for over 1.2s. */
    private static boolean lostFromView(Placed p, Vec3 eye, Vec3 fwd, long now) {
        // Only horizontal distance counts; height differences are ignored.
        Vec3 d = p.pos.subtract(eye);
        double dist = Math.sqrt(d.x * d.x + d.z * d.z);
        // Cosine of the horizontal angle between forward and the line; below −0.2 means more than
        // about 102° off forward.
        double dot = dist < 0.001 ? 1 : (d.x * fwd.x + d.z * fwd.z) / dist;
        // Out of view means more than 14 blocks away, closer than 0.9, or behind.
        boolean lost = dist > 14 || dist < 0.9 || dot < -0.2;
        if (!lost) {
            p.lostSince = 0;
            return false;
        }
        // The first out-of-view frame only starts the clock; the line counts as lost after 1.2 s
        // of continuous absence.
        if (p.lostSince == 0) p.lostSince = now;
        return now - p.lostSince > 1_200_000_000L;
    }

    /** Sample spacing of the legibility grid, in blocks. */
    private static final double GRID = 0.25;

    /** True when every sample across the text's area, pushed {@code depth} along its facing,
     *  is solid ({@code wantSolid}) or clear ({@code !wantSolid}). */
    private static boolean grid(ClientLevel level,
            Vec3 at, float yaw, double halfW,
            double height, double depth, boolean wantSolid) {
        // Width runs along rightOf(yaw); away is the direction the depth offset pushes, so a
        // positive depth samples behind the text.
        Vec3 r = rightOf(yaw);
        Vec3 away = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        double w = halfW + 0.12;
        // Samples reach 0.12 above the anchor and 0.08 below the text's bottom, and the width is
        // padded by 0.12 on each side.
        double top = 0.12, bottom = -height - 0.08;
        // At least 2 intervals each way. With halfW 1.0 and height 0.5, w = 1.12 gives 9 intervals
        // and the 0.70 span gives 3, for 10 × 4 = 40 samples.
        int nu = Math.max(2, (int) Math.ceil(2 * w / GRID));
        int nv = Math.max(2, (int) Math.ceil((top - bottom) / GRID));
        for (int i = 0; i <= nu; i++) {
            double u = -w + 2 * w * i / nu;
            for (int j = 0; j <= nv; j++) {
                double v = top + (bottom - top) * j / nv;
                Vec3 q = at.add(r.scale(u)).add(0, v, 0).add(away.scale(depth));
                // The first sample that disagrees ends the check.
                if (solidAt(level, q) != wantSolid) return false;
            }
        }
        return true;
    }

    /**
     * A point counts as solid only if the block is non-empty, has a non-empty shape, and the point
     * lies within that shape's slightly inflated bounding box.
     */
    private static boolean solidAt(ClientLevel level, Vec3 q) {
        BlockPos bp = BlockPos.containing(q);
        BlockState st = level.getBlockState(bp);
        if (st.isAir()) return false;
        VoxelShape shape = st.getCollisionShape(level, bp);
        if (shape.isEmpty()) return false; // tall grass, flowers
        // Solid means the point falls within the shape's bounding box, slightly inflated.
        return shape.bounds().move(bp.getX(), bp.getY(), bp.getZ())
                .inflate(0.03).contains(q);
    }

    /**
     * Recomputes the footprint at the current scale times growth, so a line that has grown can
     * fail where it once fitted. Walls test only the text plane, since placement already demanded
     * solid behind them; floating lines also test the space behind by depth+0.05.
     */
    private static boolean stillClear(ClientLevel level, Font font, Placed p) {
        float sc = p.scale * p.growth;
        // The 1.12 factor pads the width the same way place() does.
        double halfW = maxRowWidth(font, p.words) * 1.12f * sc / 2f;
        float rowsPx = 0;
        for (Word w : p.words) rowsPx = Math.max(rowsPx, w.y);
        // Same padded height formula as place(): the lowest row's y plus 9 and 13 font pixels,
        // scaled.
        double height = (rowsPx + 9 + 13) * sc;
        if (!grid(level, p.pos, p.yaw, halfW, height, 0, false)) return false;
        // Floating lines also need the space behind the text clear.
        return p.onWall || grid(level, p.pos, p.yaw, halfW, height, depth + 0.05, false);
    }

    /**
     * Tries spots in a fixed order and returns the first that passes, or null. Each of two passes
     * runs three shrinking scales, and at each scale the wall search runs before the floating
     * search, so a wall spot at full scale always beats a floating one.
     */
    private Placed place(ClientLevel level, Minecraft mc,
            Vec3 eye, Vec3 fwd, float lookYaw,
            Font font, LyricsHudConfig cfg, LyricLine line,
            int index, String text, long now) {
        List<Word> words = new ArrayList<>();
        int chars = layout(font, text, words);
        // Taken before the travel shortcut, so travel placements also advance the alternation.
        int n = placements++;
        // While travelling, drop a plain floating line at the travel spot.
        if (travelNow && travelSpot != null) {
            // Travel placements skip every check: a floating line at 1.3 times the normal scale,
            // turned toward the eye.
            Placed tp = new Placed(line, index, words, chars,
                    PX * cfg.worldScale * 1.3f, travelSpot, yawTowards(eye, travelSpot), false, null, now);
            return finish(tp, level, mc, font, cfg);
        }
        // Alternate which side the line sits toward and vary its lift, so consecutive
        // lines don't land on the exact same spot.
        double side = (n % 2 == 0 ? 1 : -1) * 0.45;
        // For n = 0..3, side goes +0.45, −0.45, +0.45, −0.45 and lift goes −0.05, 0.07, 0.19,
        // −0.05.
        double lift = (n % 3) * 0.12 - 0.05;
        Vec3 right = rightOf(lookYaw);
        float rowsPx = 0;
        for (Word w : words) rowsPx = Math.max(rowsPx, w.y);
        float widthPx = maxRowWidth(font, words) * 1.12f;
        // Surface along the look direction, for wall placement.
        Vec3 end = eye.add(fwd.scale(6.5));
        // The cast reaches 6.5 blocks along horizontal forward; ahead is the distance to a block
        // hit, or 99 when nothing was hit.
        BlockHitResult hit = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.player));
        double ahead = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().distanceTo(eye) : 99;
        // Two passes (narrow then wide side offsets), each at shrinking scales.
        for (int pass = 0; pass < 2; pass++)
        for (float shrink : new float[]{1f, 0.78f, 0.6f}) {
        // Scale order is pass 0 at shrink 1, 0.78 and 0.6, then pass 1 at the same scales with
        // wider side offsets.
        float scale = PX * cfg.worldScale * shrink;
        // Pass 0 tries 60% of side, the centre, then the opposite 60%; pass 1 uses
        // PlacementOffsets.wide.
        double[] wallSides = pass == 0 ? new double[]{side * 0.6, 0, -side * 0.6}
                : PlacementOffsets.wide(side);
        double[] airSides = pass == 0 ? PlacementOffsets.narrow(side) : PlacementOffsets.wide(side);
        // Both values are in blocks; height is the lowest row's y plus 9 and 13 font pixels.
        double halfW = widthPx * scale / 2f, height = (rowsPx + 9 + 13) * scale;
        // Walls need wall mode on, a block hit whose face axis is not vertical (Y), and that hit
        // more than 1.7 blocks away.
        if (cfg.worldWalls && hit.getType() == HitResult.Type.BLOCK
                && hit.getDirection().getAxis() != Direction.Axis.Y
                && ahead > 1.7) {
            Vec3 nrm = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            // Equals yawTowards for a viewer standing straight out along the normal, so wall text
            // faces out of the surface.
            float yaw = (float) Math.atan2(nrm.x, -nrm.z);
            Vec3 along = rightOf(yaw);
            // Anchored depth+0.03 out from the face, so the extruded layers stop just short of the
            // block.
            Vec3 base = hit.getLocation().add(nrm.scale(depth + 0.03));
            double h0 = cfg.worldHeight - 0.1;
            // Heights run from the lifted default outward, and each height tries every side offset
            // before moving on.
            for (double up : new double[]{h0 + lift, h0 + 0.35, h0 - 0.25, h0 + 0.65, h0 - 0.5})
                for (double sl : wallSides) {
                    // Checks in order: open 0.15 in front, open on the text plane, solid
                    // depth+0.12 behind, and no other player's head covered.
                    Vec3 at = base.add(along.scale(sl)).add(0, up, 0);
                    // Clear in front and on the text plane, solid wall behind it.
                    if (grid(level, at, yaw, halfW, height, -0.15, false)
                            && grid(level, at, yaw, halfW, height, 0, false)
                            && grid(level, at, yaw, halfW, height, depth + 0.12, true)
                            && !coversPlayer(level, mc, eye, at, halfW, height)) {
                        // wallBlock is the block depth+0.12 behind the text, the same depth the
                        // solid check sampled; render() dissolves the line once that block is
                        // empty.
                        Placed p = new Placed(line, index, words, chars, scale, at, yaw,
                                true, BlockPos.containing(
                                    at.subtract(nrm.scale(depth + 0.12))), now);
                        return finish(p, level, mc, font, cfg);
                    }
                }
        }
        // Floating: nearest distance tier first, then side offsets, then heights.
        double d0 = cfg.worldDistance;
        // Distances of 100%, 80%, 64% and 50% of the setting; worldDistance 5 tries 5, 4, 3.2 and
        // 2.5.
        for (double dist : new double[]{d0, d0 * 0.8, d0 * 0.64, d0 * 0.5})
            for (double sd : airSides)
                for (double up : new double[]{lift, lift + 0.5, lift - 0.4, lift + 1.0}) {
                    // Stay in front of the surface ahead.
                    double dd = Math.min(dist, ahead - 0.7);
                    // break leaves only the height loop. Since dd depends on neither side nor
                    // height, every side at this distance breaks the same way, and the search
                    // moves on to the next shorter distance.
                    if (dd < 1.6) break; // too close to the surface ahead
                    Vec3 at = eye.add(fwd.scale(dd)).add(right.scale(sd))
                            .add(0, cfg.worldHeight + up * 0.6 + dd * 0.08, 0);
                    float yaw = yawTowards(eye, at);
                    if (grid(level, at, yaw, halfW, height, -0.12, false)
                            && grid(level, at, yaw, halfW, height, 0, false)
                            && grid(level, at, yaw, halfW, height, depth + 0.08, false)) {
                        // The text's middle must be in direct sight.
                        Vec3 mid = at.add(0, -height / 2, 0);
                        BlockHitResult sight = level.clip(new ClipContext(
                                eye, mid, ClipContext.Block.COLLIDER,
                                ClipContext.Fluid.NONE, mc.player));
                        // The line is kept only when the sight cast to its middle comes back with
                        // MISS, meaning nothing blocks the view.
                        if (sight.getType() == HitResult.Type.MISS) {
                            // continue moves to the next height at the same distance and side.
                            if (coversPlayer(level, mc, eye, at, halfW, height)) continue;
                            Placed p = new Placed(line, index, words, chars, scale, at, yaw, false, null, now);
                            return finish(p, level, mc, font, cfg);
                        }
                    }
                }
        }
        // When nothing fits, render() retries every half second and the HUD fallback flag goes up
        // meanwhile.
        return null;
    }

    /** Whether the text, seen from the eye, would overlap the head of another visible
     *  player who is within 24 blocks and not far behind it. */
    private static boolean coversPlayer(ClientLevel level,
            Minecraft mc, Vec3 eye,
            Vec3 at, double halfW, double height) {
        // Tests against the text's vertical middle, the same point the floating search checks for
        // sight.
        Vec3 mid = at.add(0, -height / 2, 0);
        Vec3 toText = mid.subtract(eye);
        double textDist = toText.length();
        if (textDist < 0.01) return false;
        for (AbstractClientPlayer other : level.players()) {
            // Skips the local player and any player for whom isInvisible is true.
            if (other == mc.player || other.isInvisible()) continue;
            Vec3 head = new Vec3(
                    other.getX(), other.getY() + other.getBbHeight() + 0.25, other.getZ());
            Vec3 toHead = head.subtract(eye);
            double headDist = toHead.length();
            // Only other players between 0.5 and 24 blocks from the eye are considered.
            if (headDist > 24 || headDist < 0.5) continue;
            // A text more than half a block farther than the head is behind that player and is
            // skipped.
            if (textDist > headDist + 0.5) continue;
            // Angular radius of a head 0.75 across its half-size; at 10 blocks that is about 0.075
            // rad.
            double headR = Math.atan(0.75 / headDist);
            double ang = Math.acos(Math.max(-1, Math.min(1,
                    toText.dot(toHead) / (textDist * headDist))));
            // Overlap means the angle between text and head is less than the text's angular
            // half-size plus the head radius; with halfW 1 at 4 blocks that is 0.245 + 0.075,
            // about 18°.
            if (ang < Math.atan(Math.max(halfW, height / 2) / textDist) + headR)
                return true;
        }
        return false;
    }

    /**
     * Completes a placement: measures its distance, finds the floor, picks the style, appends it
     * to placed and queues particles. Every successful path out of place() goes through here.
     */
    private Placed finish(Placed p, ClientLevel level,
            Minecraft mc, Font font,
            LyricsHudConfig cfg) {
        int index = p.index;
        List<Word> words = p.words;
        float scale = p.scale;
        p.placedDist = Math.max(1.0, p.pos.distanceTo(mc.gameRenderer.getMainCamera().getPosition()));
        // The synthetic "♪" and "♪ Instrumental ♪" lines both match, as would lyric text starting
        // with that glyph.
        p.music = joined(p).startsWith("♪");
        // Floor under a floating line, for its contact shadow.
        if (!p.onWall) {
            // Casts 7 blocks straight down; floorY is set only on a block hit, so a line over a
            // deeper drop has no shadow.
            BlockHitResult down = level.clip(new ClipContext(
                    p.pos, p.pos.add(0, -7, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, mc.player));
            if (down.getType() == HitResult.Type.BLOCK)
                p.floorY = down.getLocation().y;
        }
        // Only real lyric lines with more than one word can go word-by-word. MIX decides by hash
        // of the index, so the same line always gets the same style.
        p.wordByWord = index >= 0 && words.size() > 1 && switch (cfg.worldStyle) {
            case LINES -> false;
            case WORDS -> true;
            case MIX -> hash(index * 7 + 3) < 0.5f;
        };
        placed.add(p);
        if (cfg.worldParticles && !p.wordByWord) {
            // A few particles along the line; word-by-word lines spark per word instead.
            Vec3 r = rightOf(p.yaw);
            float half = maxRowWidth(font, words) * scale / 2;
            for (int i = 0; i < 3; i++) {
                // i = 0, 1, 2 gives u = −half, 0, +half: both ends and the middle, just below the
                // anchor.
                double u = ((i / 2.0) - 0.5) * 2 * half;
                Vec3 sp = p.pos.add(r.scale(u)).add(0, -0.05, 0);
                spawns.add(new Spawn(p.onWall ? ParticleTypes.WAX_ON : ParticleTypes.END_ROD,
                        sp.x, sp.y, sp.z, 0, 0.015, 0));
            }
        }
        return p;
    }

    /** Wrap to WRAP_PX rows; assign each word its offset and char range (karaoke spans lines). */
    private static int layout(Font font, String text, List<Word> words) {
        // Splitting on whitespace runs collapses repeated spaces into single word breaks.
        String[] parts = text.trim().split("\\s+");
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        int w = 0, space = font.width(" ");
        for (String s : parts) {
            int sw = font.width(s);
            // A word only starts a new row when the row is non-empty, so a word wider than WRAP_PX
            // gets a row to itself. With a space of 4 and words of 80, 60 and 40 px, rows grow 80,
            // 144, then 188 > 170, so the third word wraps.
            if (!row.isEmpty() && w + space + sw > WRAP_PX) {
                rows.add(row);
                row = new ArrayList<>();
                w = 0;
            }
            w += (row.isEmpty() ? 0 : space) + sw;
            row.add(s);
        }
        if (!row.isEmpty()) rows.add(row);

        int c = 0;
        for (int r = 0; r < rows.size(); r++) {
            List<String> rw = rows.get(r);
            int rowW = font.width(String.join(" ", rw));
            // Each row is centred on x = 0; rows sit 11 font pixels apart.
            float x = -rowW / 2f;
            for (String s : rw) {
                words.add(new Word(s, x, r * 11f, c, c + s.length()));
                x += font.width(s) + space;
                // The counter runs across rows, so the karaoke sweep carries from one row into the
                // next.
                c += s.length() + 1; // spaces count toward the karaoke sweep
            }
        }
        // The minimum of 1 keeps the divisions by chars finite.
        return Math.max(1, c);
    }

    /**
     * Draws one line. It builds its timing from age, dissolve progress and karaoke progress; draws
     * the contact shadow; then draws each word with entrance, exit, sweep, glow and extrusion
     * under one pose for the line.
     */
    private void drawLine(PoseStack ps, MultiBufferSource out,
            Font font, ClientLevel level,
            LyricsHudConfig cfg, Placed p, Lyrics lyrics, long pos, int accent, Vec3 eye, long now) {
        float age = (now - p.born) / 1e6f;
        // Dissolve progress, 0..1 over DISSOLVE_NS once the line has died.
        float d = p.died == 0 ? 0 : (now - p.died) / (float) DISSOLVE_NS;
        int light = worldLight(level, p.pos);
        float progress = 1f;
        // Karaoke progress is the fraction of singMs elapsed since the line's start time, for
        // synced real lines only.
        if (cfg.karaoke && lyrics != null && lyrics.synced && p.index >= 0) {
            progress = HudRenderer.clamp01((pos - p.line.timeMs()) / (float) HudRenderer.singMs(p.line));
        }
        if (p.died != 0) progress = 1f; // already-sung text is fully filled; sweep only the live line
        boolean synced = lyrics != null && lyrics.synced;

        Vec3 rel = p.pos.subtract(eye);

        Quaternionf rot = new Quaternionf()
                .rotationY((float) Math.PI - p.yaw);
        double t = now / 1e9;
        // Hover bob on floating lines only (walls stay still).
        float bob = p.onWall ? 0f : (float) Math.sin(t * 1.1 + p.index) * 0.015f;
        // Contact shadow on the ground below a floating line, fading with height.
        if (!p.onWall && !Double.isNaN(p.floorY) && p.died == 0) {
            double h = p.pos.y - p.floorY;
            // Fully aged, 2 blocks up: 0.38 × 5/7 ≈ 0.27; at 7 or more blocks up nothing is drawn.
            float sa = (float) (0.38 * (1 - h / 7)) * HudRenderer.clamp01(age / 400f) * fade;
            if (sa > 0.02f) {
                ps.pushPose();
                // Positioned just above the floor directly below the line, relative to the eye.
                ps.translate(rel.x, p.floorY + 0.03 - eye.y, rel.z);
                ps.mulPose(rot);
                // The extra X rotation lays the shadow text flat on the ground.
                ps.mulPose(new Quaternionf().rotationX(-(float) Math.PI / 2));
                float spread = 1 + (float) h * 0.08f; // wider with altitude
                // The negative y scale makes font rows, whose y grows downward, stack downward in
                // the world.
                ps.scale(p.scale * spread, -p.scale * spread, p.scale * spread);
                ps.translate(0, -6, 0);
                // Shadow colour is black, carrying only the alpha.
                int col = Math.round(sa * 255) << 24;
                for (Word w : p.words)
                    text(out, font, ps, w.x, w.y, seq(w.text), false, Font.DisplayMode.NORMAL, FULL_BRIGHT, col, 0, 0);
                ps.popPose();
            }
        }

        ps.pushPose();
        ps.translate(rel.x, rel.y + bob, rel.z);
        // Every word below shares this orientation, including any blend toward the camera while
        // travelling.
        ps.mulPose(orient(p));
        // Music lines pulse with a ~1.6Hz beat while live.
        float pulse = 1f;
        if (p.music && p.died == 0)
            pulse = 1f + 0.22f * (float) Math.pow(Math.max(0, Math.sin(t * Math.PI * 2 * 1.6)), 6);
        ps.scale(p.growth * pulse, p.growth * pulse, p.growth * pulse);
        if (!p.onWall) ps.mulPose(new Quaternionf().rotationZ(
                (float) (Math.sin(t * 0.8 + p.index) * 0.015)));

        for (int i = 0; i < p.words.size(); i++) {
            Word w = p.words.get(i);
            // Line mode: words appear staggered by 35ms each.
            float appearStart = age - i * 35;
            float wDy = 0, wDx = 0, wSpin = 0, wScale = 1f;
            if (p.wordByWord && synced) {
                // Word-by-word: each word appears as it is sung.
                long at = p.line.timeMs()
                        + (long) (HudRenderer.singMs(p.line) * (w.c0 / (float) p.chars)) - 60L;
                // A dying line shows every word at once, so all of them take part in the exit.
                appearStart = p.died != 0 ? 1000 : (float) (pos - at);
                float hw = hash(p.index * 131 + i);
                wSpin = (hw - 0.5f) * 0.04f;
                // Over-sized entrance that settles to rest; i < 64 keeps the sparked
                // bitmask in range.
                wScale = 1.08f + 0.25f
                        * (1 - HudRenderer.easeOutCubic(HudRenderer.clamp01(appearStart / 220f)));
                // Each word sparks once, the first frame it appears, and only while the line is
                // live.
                if (appearStart >= 0 && i < 64 && (p.sparked & (1L << i)) == 0 && cfg.worldParticles
                        && p.died == 0) {
                    p.sparked |= 1L << i;
                    Vec3 wp = p.pos
                            .add(rightOf(p.yaw).scale((w.x + font.width(w.text) / 2f) * p.scale))
                            .add(0, -w.y * p.scale, 0);
                    spawns.add(new Spawn(p.onWall ? ParticleTypes.WAX_ON : ParticleTypes.ELECTRIC_SPARK,
                            wp.x, wp.y, wp.z, 0, 0.02, 0));
                }
            }
            // Entrance lasts 220 ms per word in word-by-word mode and 380 ms in line mode.
            float appear = HudRenderer.clamp01(appearStart / (p.wordByWord ? 220f : 380f));
            if (appear <= 0) continue;

            float e = HudRenderer.easeOutCubic(appear);
            // Line-mode words rise 5 font pixels into place; word-by-word words use the scale
            // entrance instead.
            wDy += (1 - e) * (p.wordByWord ? 0 : 5);
            wScale *= 0.86f + 0.14f * e;
            float opacity = HudRenderer.clamp01(appearStart / (p.wordByWord ? 120f : 260f));

            // Exit animation, keyed to this word's index so each word moves differently.
            if (d > 0) {
                // Two independent per-word hashes, so each word scatters differently yet the same
                // way every frame.
                float h = hash(p.index * 31 + i), h2 = hash(p.index * 17 + i * 5 + 1);
                float de = HudRenderer.easeOutCubic(d);
                switch (cfg.worldExit) {
                    // Drift upward and apart while fading.
                    case FLOAT -> {
                        wDy -= 26 * de;
                        wDx += (h - 0.5f) * 30 * de;
                        wSpin += (h - 0.5f) * 1.2f * de;
                        wScale *= 1 + 0.25f * de;
                        opacity *= (float) Math.pow(1 - d, 1.5);
                    }
                    // Fling into pieces: strong sideways + vertical scatter, tumbling fast.
                    case SHATTER -> {
                        wDx += (h - 0.5f) * 90 * de;
                        wDy += (h2 - 0.6f) * 70 * de;
                        wSpin += (h - 0.5f) * 5.0f * de;
                        wScale *= 1 + 0.5f * de;
                        opacity *= (float) Math.pow(1 - d, 2.0);
                    }
                    // Heavy drop: accelerating downward pull, a little drift, gentle tumble.
                    case FALL -> {
                        wDy += 90 * d * d * (0.8f + 0.4f * h);
                        wDx += (h - 0.5f) * 10 * d;
                        wSpin += (h - 0.5f) * 1.6f * d;
                        opacity *= 1 - d * d;
                    }
                    // Gentle crossfade: just fade and quietly shrink in place.
                    case FADE -> {
                        wScale *= 1 - 0.12f * de;
                        opacity *= 1 - de;
                    }
                }
            }
            // Words faded below 0.02 are skipped before any drawing.
            if (opacity < 0.02f) continue;
            // Sweep span of this word as fractions of the line; with chars 7, "hi" covers 0..3/7
            // and "you" 3/7..1, so progress 0.5 gives "hi" local 1 and "you" local 0.125.
            float ws = (float) w.c0 / p.chars;
            float we = (float) (w.c1 + 1) / p.chars;
            float local = HudRenderer.clamp01((progress - ws) / Math.max(0.0001f, we - ws));
            // Active only strictly inside the sweep, and only on live lines.
            boolean active = local > 0 && local < 1 && p.died == 0;
            int glowRgb = HudRenderer.lerpColor(accent & 0xFFFFFF, 0xFFFFFF, 0.35f);
            // Unsung words are grey; once the sweep touches a word it blends from white toward the
            // glow colour, ending fully at glowRgb.
            int rgb = HudRenderer.lerpColor(local > 0 ? 0xFFFFFF : 0xD9DCE3, glowRgb, local);
            float faceA = opacity * fade;
            // Only nearly opaque words draw the glow and depth layers; fading words draw the face
            // alone.
            boolean solid = faceA > 0.97f;
            if (faceA < 0.02f) continue;
            // The word being sung lifts slightly.
            if (active) wDy -= 1.5f * (float) Math.sin(local * Math.PI);

            // Depth colour is the face colour halfway to the accent, then 35% toward black.
            int depthRgb = HudRenderer.lerpColor(HudRenderer.lerpColor(rgb, accent & 0xFFFFFF, 0.5f), 0, 0.35f);
            float cx = w.x + font.width(w.text) / 2f;
            ps.pushPose();
            ps.scale(p.scale * wScale, -p.scale * wScale, p.scale * wScale);
            // The translation is in scaled font pixels, moving the origin to the word's centre
            // plus its animated offsets.
            ps.translate(cx + wDx, w.y + wDy, 0);
            if (wSpin != 0) ps.mulPose(new Quaternionf().rotationZ(wSpin));
            if (active) {
                // Small pop on the word being sung.
                float pop = 1f + 0.06f * (float) Math.sin(local * Math.PI);
                ps.scale(pop, pop, pop);
            }
            // Draws centred on the origin set above, so spin, pop and scale act around the word's
            // centre.
            float x0 = -font.width(w.text) / 2f;
            FormattedCharSequence s = seq(w.text);
            // Active word: a coloured glow ring just behind the face.
            if (active && solid && cfg.worldGlow > 0.01f) {
                // Glow strength peaks halfway through the word's sweep.
                float ga = faceA * cfg.worldGlow * (float) Math.sin(local * Math.PI);
                // Glow alpha never drops below 4, so a solid active word always shows some ring.
                int gc = Math.max(4, Math.round(ga * 0.22f * 255)) << 24 | glowRgb;
                ps.pushPose();
                ps.translate(0, 0, -0.004f / (p.scale * wScale)); // just behind the face
                // Eight copies at 45° steps, 1.1 font pixels out, form a ring around the glyphs.
                for (int k = 0; k < 8; k++) {
                    double ang = k * Math.PI / 4;
                    text(out, font, ps, x0 + (float) Math.cos(ang) * 1.1f, (float) Math.sin(ang) * 1.1f, s, false,
                            Font.DisplayMode.NORMAL, FULL_BRIGHT, gc, 0, 0);
                }
                ps.popPose();
            }
            // Extruded depth layers behind the face. Solid text only.
            for (int l = solid && depth > 0.001f ? DEPTH_LAYERS : 0; l >= 1; l--) {
                ps.pushPose();
                // Dividing by the word's scale makes each step a fixed fraction of depth,
                // independent of font scale.
                ps.translate(0, 0, -depth * l / DEPTH_LAYERS / (p.scale * wScale)); // stepped behind the face
                // Layers are drawn farthest first, each darker: layer 5 sits 25% toward black.
                int c = HudRenderer.lerpColor(depthRgb, 0, 0.05f * l);
                text(out, font, ps, x0, 0, s, false, Font.DisplayMode.NORMAL,
                        maxLight(light, LightTexture.pack(10, 0)), 0xFF000000 | c, 0, 0);
                ps.popPose();
            }
            // Front face last.
            text(out, font, ps, x0, 0, s, false, Font.DisplayMode.NORMAL,
                    faceLight(light, cfg.worldTint),
                    (solid ? 0xFF000000 : Math.round(faceA * 255) << 24) | rgb, 0, solid ? 0x70000000 : 0);
            // Matches the push before the word's scale, leaving the line's pose for the next word.
            ps.popPose();

            // One burst of particles from every other word when the exit starts.
            if (d > 0 && !p.burst && cfg.worldParticles
                    && cfg.worldExit != LyricsHudConfig.ExitAnim.FADE
                    && i % 2 == 0) {
                // Burst origin is the word's centre in world space, at the line's scale only.
                Vec3 wp = p.pos.add(rightOf(p.yaw).scale(cx * p.scale))
                        .add(0, -w.y * p.scale, 0);
                spawns.add(new Spawn(ParticleTypes.END_ROD,
                        wp.x, wp.y, wp.z, (hash(i) - 0.5) * 0.03, 0.03, (hash(i + 7) - 0.5) * 0.03));
            }
        }
        // Set after the loop, so every even word bursts on the same first dissolving frame.
        if (d > 0) p.burst = true;
        ps.popPose();
    }

    /** Music notes around the live line: an occasional note while it sings, and a
     *  steady cloud of notes orbiting it during music-only stretches. Notes that end up
     *  inside blocks are removed. */
    private void updateNotes(PoseStack ps, MultiBufferSource out,
            Font font, ClientLevel level,
            LyricsHudConfig cfg, Placed live, Lyrics lyrics, long pos,
            int accent, Vec3 eye, Vec3 fwd, long now, float dt) {
        // Music-only: the live line is a music marker, or it finished singing with a
        // real gap still to go.
        boolean musicOnly = live != null && (live.music
                || (live.index >= 0 && lyrics != null && lyrics.synced
                    && pos - live.line.timeMs() > HudRenderer.singMs(live.line) + 2500
                    && live.line.endMs() - pos > 1200));
        // Notes centre 0.15 below the anchor, scaled by growth.
        Vec3 center = live != null
                ? live.pos.add(0, -0.15 * live.growth, 0) : null;
        double tsec = now / 1e9;

        // Spawning needs a live line that is not dying and fewer than 48 notes; existing notes
        // keep animating regardless.
        if (center != null && notes.size() < 48 && live.died == 0) {
            // ~1 note per 1.4s while singing; every 200ms when music-only.
            long every = musicOnly ? 200_000_000L : 1_400_000_000L;
            // A note spawns every 200 ms when music-only, otherwise every 1.4 s.
            if (now - lastNoteAt > every) {
                lastNoteAt = now;
                int k = noteSeq++;
                // Three independent hashes per note set its glyph, position, speed, life and size.
                float h1 = hash(k * 3 + 1), h2 = hash(k * 7 + 2), h3 = hash(k * 11 + 3);
                // h1 can reach exactly 1, giving index 4, which the modulo folds back to 0.
                String g = GLYPHS[(int) (h1 * GLYPHS.length) % GLYPHS.length];
                Note n;
                if (musicOnly) {
                    // A ring around the text, rising and orbiting, each with its own hue.
                    double ang = h1 * Math.PI * 2;
                    // Radius 0.9 to 1.7 around the centre, height −0.5 to 0.4 from it.
                    double r = 0.9 + h2 * 0.8;
                    Vec3 at = center.add(Math.cos(ang) * r,
                            -0.5 + h3 * 0.9, Math.sin(ang) * r);
                    // Hue drifts by 0.08 per second plus a per-note shift; only the RGB bits are
                    // kept.
                    int rgb = Color.HSBtoRGB((float) (tsec * 0.08 + h2 * 0.35) % 1f, 0.5f, 1f) & 0xFFFFFF;
                    n = new Note(at, new Vec3(0, 0.35 + h3 * 0.25, 0),
                            center, now, 2.6f + h2, 0.9f + h3 * 0.6f, h1 * 6, g, rgb);
                } else {
                    // From alternating ends of the line, drifting outward and up.
                    Vec3 r = rightOf(live.yaw);
                    // Ends sit 0.25 beyond the widest row on each side.
                    double half = maxRowWidth(font, live.words) * live.scale * live.growth / 2 + 0.25;
                    double side = (k % 2 == 0 ? 1 : -1);
                    Vec3 at = live.pos.add(r.scale(side * half)).add(0, -0.1, 0);
                    int rgb = HudRenderer.lerpColor(accent & 0xFFFFFF, 0xFFFFFF, 0.3f);
                    n = new Note(at, r.scale(side * 0.18).add(0, 0.32, 0), null, now,
                            2.2f, 0.75f + h3 * 0.3f, h1 * 6, g, rgb);
                }
                // A note born inside a block is never added.
                if (!solidAt(level, n.pos)) notes.add(n);
            }
            // Note particles around the line during music-only stretches.
            if (musicOnly && cfg.worldParticles && now - lastNoteParticleAt > 450_000_000L) {
                lastNoteParticleAt = now;
                // Uses the current sequence number without advancing it, so the particle offsets
                // reuse the last note's hash inputs.
                int k = noteSeq;
                spawns.add(new Spawn(ParticleTypes.NOTE,
                        center.x + (hash(k) - 0.5) * 2.4,
                        center.y + 0.2 + hash(k + 1) * 0.6,
                        center.z + (hash(k + 2) - 0.5) * 2.4, hash(k + 3), 0, 0));
            }
        }

        // Notes leave when older than their life or once inside a block.
        notes.removeIf(item -> (now - item.born) / 1e9f > item.life || solidAt(level, item.pos));
        for (Note n : notes) {
            float age = (now - n.born) / 1e9f;
            // Base velocity with a small sway; orbiting notes also circle their center.
            Vec3 v = n.vel.add(Math.sin(age * 2.2 + n.phase) * 0.12,
                    0, Math.cos(age * 1.9 + n.phase) * 0.12);
            if (n.center != null) {
                Vec3 d = n.pos.subtract(n.center);
                // Adds a push of 0.9 perpendicular to the horizontal offset from the centre, so
                // orbiting notes circle it.
                v = v.add(new Vec3(-d.z, 0, d.x).normalize().scale(0.9));
            }
            // Velocity is per second; the camera drag matches what render() applies to lines.
            n.pos = n.pos.add(v.scale(dt)).add(eyeDelta.scale(travel));
            // Fades in over 0.3 s and out over the last 0.8 s; life 2.2 at age 1.8 gives 0.5.
            float a = HudRenderer.clamp01(age / 0.3f) * HudRenderer.clamp01((n.life - age) / 0.8f) * fade;
            if (a < 0.03f) continue;
            Vec3 rel = n.pos.subtract(eye);
            // Gentle beat pulse.
            float s = PX * 1.1f * n.size * (1f + 0.15f * (float) Math.pow(
                    Math.max(0, Math.sin(tsec * Math.PI * 2 * 1.6)), 6));
            ps.pushPose();
            ps.translate(rel.x, rel.y, rel.z);
            // Face the player, blend toward the camera while travelling, and wobble.
            Quaternionf nq = new Quaternionf()
                    .rotationY((float) Math.PI - yawTowards(eye, n.pos));
            // While travelling, notes blend toward the camera rotation just as floating lines do.
            if (travel > 0) nq.slerp(camRot, travel);
            ps.mulPose(nq.rotateZ((float) Math.sin(age * 2.5 + n.phase) * 0.35f));
            ps.scale(s, -s, s);
            float x0 = -font.width(n.glyph) / 2f;
            FormattedCharSequence gs = seq(n.glyph);
            int ai = Math.round(a * 255);
            boolean nSolid = a > 0.97f;
            // Above 0.97 a note is drawn fully opaque with depth layers, avoiding stacked
            // translucent copies.
            if (nSolid) ai = 0xFF;
            // Darker depth layers behind fully opaque notes.
            for (int l = nSolid ? 3 : 0; l >= 1; l--) {
                ps.pushPose();
                // Dividing by s keeps each layer's step at 0.012 × l in the note's unscaled space.
                ps.translate(0, 0, -0.012f * l / s);
                text(out, font, ps, x0, -4, gs, false,
                        Font.DisplayMode.NORMAL, FULL_BRIGHT,
                        ai << 24 | HudRenderer.lerpColor(n.rgb, 0, 0.35f + 0.08f * l), 0, 0);
                ps.popPose();
            }
            text(out, font, ps, x0, -4, gs, false,
                    Font.DisplayMode.NORMAL, FULL_BRIGHT,
                    ai << 24 | n.rgb, 0,
                    nSolid ? 0x5A000000 : 0);
            ps.popPose();
        }
    }

    /** Dim preview of the next line below the current one, fading in shortly after the
     *  current line appears. */
    private void drawNext(PoseStack ps, MultiBufferSource out,
            Font font, ClientLevel level, Placed live, String next,
            Vec3 eye, long now) {
        // Fades in from 350 ms after the live line is born and reaches 0.55 at 750 ms; at 550 ms
        // alpha is 0.275.
        float age = (now - live.born) / 1e6f;
        float a = 0.55f * HudRenderer.clamp01((age - 350) / 400f);
        if (a < 0.02f) return;
        int light = worldLight(level, live.pos);
        // Dividing by the 0.62 label scale limits the preview to the same world width as the live
        // line's padded rows.
        next = clip(font, next, Math.round(maxRowWidth(font, live.words) * 1.12f / 0.62f));
        drawLabelLit(ps, out, font, live, next, rowsHeight(live) + 6, 0.62f,
                Math.round(a * 255) << 24 | 0xC8CDD8, eye, light);
    }

    /**
     * The lowest row's y plus 9 font pixels; labels sit below this in the line's unscaled font
     * space.
     */
    private static float rowsHeight(Placed p) {
        float h = 0;
        for (Word w : p.words) h = Math.max(h, w.y);
        return h + 9;
    }

    /**
     * Full-bright variant, used by the offset toast.
     */
    private void drawLabel(PoseStack ps,
            MultiBufferSource out, Font font, Placed p, String text,
            float yPx, float k, int argb, Vec3 eye) {
        drawLabelLit(ps, out, font, p, text, yPx, k, argb, eye, FULL_BRIGHT);
    }

    /**
     * Draws centred text under a line, in the line's pose and growth and then scaled by k. yPx is
     * measured before k is applied.
     */
    private void drawLabelLit(PoseStack ps,
            MultiBufferSource out, Font font, Placed p, String text,
            float yPx, float k, int argb, Vec3 eye, int light) {
        Vec3 rel = p.pos.subtract(eye);
        ps.pushPose();
        ps.translate(rel.x, rel.y, rel.z);
        ps.mulPose(orient(p));
        ps.scale(p.scale * p.growth, -p.scale * p.growth, p.scale * p.growth);
        ps.translate(0, yPx, 0);
        ps.scale(k, k, k);
        // Label alpha is scaled by the frame fade; below 4 nothing is drawn.
        int a = Math.round((argb >>> 24 & 0xFF) * fade);
        if (a < 4) { ps.popPose(); return; }
        text(out, font, ps, -font.width(text) / 2f, 0, seq(text), true, Font.DisplayMode.NORMAL, light, a << 24 | (argb & 0xFFFFFF), 0, 0);
        ps.popPose();
    }

    /** Floating album art + title/artist in 3D. */
    private void drawCard(PoseStack ps,
            MultiBufferSource out, Font font,
            ClientLevel level, LyricsHud hud,
            LyricsHudConfig cfg, NowPlaying np,
            Vec3 eye, Vec3 fwd, float lookYaw, int accent, long now,
            float dt) {
        // Looked up every frame by track key; without a texture the card shows only title and
        // artist.
        ResourceLocation tex = np.trackKey().equals(hud.art.currentKey()) ? hud.art.texture() : null;
        // Re-anchor only once the card has been out of view (too far, too close, or
        // behind you) for over two seconds.
        boolean lost = false;
        if (cardPos != null) {
            Vec3 d = cardPos.subtract(eye);
            double dist = Math.sqrt(d.x * d.x + d.z * d.z);
            double dot = dist < 0.001 ? 1 : (d.x * fwd.x + d.z * fwd.z) / dist;
            // Looser than the lines' view band: the card counts as out of view closer than 1.2
            // blocks or with dot below −0.1, and must stay out for 2 s.
            if (dist > 14 || dist < 1.2 || dot < -0.1) {
                if (cardLostSince == 0) cardLostSince = now;
                lost = now - cardLostSince > 2_000_000_000L;
            } else cardLostSince = 0;
        }
        if (cardPos == null && Minecraft.getInstance().player.tickCount < 40) return;
        if (cardPos == null || lost) {
            // Try 32° to each side of the view; take the side with more open space.
            Vec3 best = null;
            double bestDist = -1;
            // The left side is tried first; if it has 4.5 blocks open, the right is never cast.
            for (int side : new int[]{-1, 1}) {
                float a = lookYaw + side * (float) Math.toRadians(32);
                Vec3 dir = new Vec3(-Math.sin(a), 0, Math.cos(a));
                // dist stays 5 when nothing is hit within 5.8 blocks; a hit shortens it to the hit
                // distance minus 0.8.
                double dist = 5;
                BlockHitResult hit = level.clip(new ClipContext(
                        eye.add(0, 0.5, 0), eye.add(0, 0.5, 0).add(dir.scale(dist + 0.8)),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, Minecraft.getInstance().player));
                if (hit.getType() == HitResult.Type.BLOCK)
                    dist = hit.getLocation().distanceTo(eye.add(0, 0.5, 0)) - 0.8;
                if (dist > bestDist) {
                    bestDist = dist;
                    // At least 2.2 blocks out, and 0.6 above the eye.
                    best = eye.add(dir.scale(Math.max(2.2, dist))).add(0, 0.6, 0);
                }
                if (dist >= 4.5) break; // open on this side
            }
            cardTarget = best;
            // The first seat snaps into place and plays the entrance; later re-seats only move the
            // target and glide.
            if (cardPos == null) {
                cardPos = cardTarget;
                cardYaw = yawTowards(eye, cardPos);
                cardBorn = now;
                if (cfg.worldParticles) for (int i = 0; i < 6; i++) {
                    spawns.add(new Spawn(ParticleTypes.NOTE,
                            cardPos.x + (hash(i) - 0.5) * 1.4, cardPos.y + 0.5 + hash(i + 3) * 0.4,
                            cardPos.z + (hash(i + 5) - 0.5) * 1.4, hash(i + 9), 0, 0));
                }
            }
            cardLostSince = 0;
        }
        // Closes dt × 3 of the gap per frame; at dt 0.05 that is 15%.
        cardPos = cardPos.lerp(cardTarget, Math.min(1f, dt * 3f)); // glide to each new seat
        cardYaw = lerpAngle(cardYaw, yawTowards(eye, cardPos), Math.min(1f, dt * 2f));
        float age = (now - cardBorn) / 1e9f;
        float appear = HudRenderer.easeOutBack(HudRenderer.clamp01(age / 0.6f));
        if (appear <= 0.01f) return;

        double t = now / 1e9;
        Vec3 rel = cardPos.subtract(eye).add(0, Math.sin(t * 1.1) * 0.06, 0);
        // Block light of at least 10 keeps the card readable.
        int light = maxLight(worldLight(level, cardPos), LightTexture.pack(10, 0));
        ps.pushPose();
        ps.translate(rel.x, rel.y, rel.z);
        ps.mulPose(new Quaternionf().rotationY((float) Math.PI - cardYaw));
        // Entrance: one full turn while scaling in, then a slow sway and nod.
        float flip = (float) (2 * Math.PI * (1 - HudRenderer.easeOutCubic(HudRenderer.clamp01(age / 0.9f))))
                + (float) Math.sin(t * 0.7) * 0.22f;
        // The first 0.9 s adds a full turn unwinding to 0, then a sine sway of up to 0.22 rad plus
        // a small nod.
        ps.mulPose(new Quaternionf().rotationY(flip)
                .rotateX((float) Math.sin(t * 0.9) * 0.05f));
        ps.scale(appear, appear, appear);

        // Half-size of the cover in blocks before the appear scale.
        float half = 0.42f;
        // Stacked darker layers behind the cover give it thickness, then the art on top.
        if (tex != null && cfg.showArt) {
            // Six layers from z −0.072 to −0.012, slightly larger than the cover; the backmost is
            // the darkest, the rest are tinted toward the accent.
            for (int l = 6; l >= 1; l--) {
                float z = -0.012f * l;
                int c = l == 6 ? 0xFF1A1A1F
                        : 0xFF000000 | HudRenderer.lerpColor(0x202025, accent & 0xFFFFFF, 0.35f);
                quad(out, ps, tex, half * 1.04f, z, c, light);
            }
            quad(out, ps, tex, half, 0.002f, 0xFFFFFFFF, light);
        }
        // Title + artist under the card; the artist at 0.8x.
        ps.pushPose();
        // Title and artist are clipped to 120 font pixels; the artist sits 13 pixels lower, after
        // a further 0.8 scale.
        float s = PX * 0.85f;
        ps.translate(0, -half - 0.12f, 0.01f);
        ps.scale(s, -s, s);
        String title = clip(font, np.title(), 120), artist = clip(font, np.artist(), 120);
        if (cfg.showTitle) text(out, font, ps, -font.width(title) / 2f, 0, seq(title), true, Font.DisplayMode.NORMAL, light, 0xFFFFFFFF, 0, 0);
        if (cfg.showArtist) {
            ps.scale(0.8f, 0.8f, 0.8f);
            text(out, font, ps, -font.width(artist) / 2f, 13, seq(artist), true, Font.DisplayMode.NORMAL, light, 0xFF << 24 | accent & 0xFFFFFF, 0, 0);
        }
        ps.popPose();
        ps.popPose();
    }

    /**
     * One textured square of half-size h at depth z, with texture coordinates running 0..1 corner
     * to corner.
     */
    private static void quad(MultiBufferSource out, PoseStack ps,
            ResourceLocation tex, float h, float z, int argb, int light) {
        VertexConsumer vc = out.getBuffer(RenderType.entityTranslucent(tex));
        PoseStack.Pose pose = ps.last();
        vtx(vc, pose, -h, h, z, 0, 0, argb, light);
        vtx(vc, pose, -h, -h, z, 0, 1, argb, light);
        vtx(vc, pose, h, -h, z, 1, 1, argb, light);
        vtx(vc, pose, h, h, z, 1, 0, argb, light);
    }

    /**
     * Emits one vertex; every vertex of a quad shares argb and light, with the direction (0, 0, 1)
     * passed last.
     */
    private static void vtx(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, float u, float v, int argb, int light) {
        vc.addVertex(pose, x, y, z).setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 0, 1);
    }

    /**
     * Draws text in the pose's space into the frame's buffers. A non-zero outline colour draws
     * the text ringed by that colour in place of the plain draw and its background.
     */
    private static void text(MultiBufferSource out, Font font, PoseStack ps, float x, float y,
            FormattedCharSequence s, boolean shadow, Font.DisplayMode mode, int light, int argb,
            int background, int outline) {
        if (outline != 0) font.drawInBatch8xOutline(s, x, y, argb, outline, ps.last().pose(), out, light);
        else font.drawInBatch(s, x, y, argb, shadow, ps.last().pose(), out, mode, background, light);
    }

    /**
     * Builds a fresh FormattedCharSequence from the plain string on every call.
     */
    private static FormattedCharSequence seq(String s) {
        return Component.literal(s).getVisualOrderText();
    }

    /** Truncates with an ellipsis so the text fits within px pixels. */
    private static String clip(Font font, String s, int px) {
        // Null becomes an empty string, so card text never fails on missing metadata.
        if (s == null) return "";
        if (font.width(s) <= px) return s;
        // Drops one character at a time until the text plus the ellipsis fits; a single character
        // always remains, even if still too wide.
        while (s.length() > 1 && font.width(s + "…") > px)
            s = s.substring(0, s.length() - 1);
        return s + "…";
    }

    /**
     * Bounds start at 0, so for rows centred on 0 this is the widest row; rows of 100 and 60 px
     * give −50..50, a width of 100.
     */
    private static float maxRowWidth(Font font, List<Word> words) {
        float min = 0, max = 0;
        for (Word w : words) {
            min = Math.min(min, w.x);
            max = Math.max(max, w.x + font.width(w.text));
        }
        return max - min;
    }

    /** Per-placement orientation: yaw facing, optional tilt, and a blend toward the camera while travelling. */
    private Quaternionf orient(Placed p) {
        // Rotation π − yaw turns the text's face toward the direction yawTowards measured.
        Quaternionf q = new Quaternionf().rotationY((float) Math.PI - p.yaw);
        if (p.tilt != 0) q.rotateX(p.tilt);
        // Walls stay flat.
        if (travel > 0 && !p.onWall) q.slerp(camRot, travel);
        return q;
    }

    /** Lightmap for the text faces: the world light with both channels floored by the
     *  tint setting; no tint means full bright. */
    private static int faceLight(int worldLight, float tint) {
        // A tint below 0.01 skips world light entirely.
        if (tint < 0.01f) return FULL_BRIGHT;
        // tint 0.4 gives a floor of round(15 × 0.6) = 9, so both light channels are at least 9.
        int floor = Math.round(15 * (1f - Math.min(1f, tint)));
        return LightTexture.pack(Math.max(LightTexture.block(worldLight), floor),
                Math.max(LightTexture.sky(worldLight), floor));
    }

    /**
     * Takes the larger value of each channel separately, so block 3/sky 15 and block 10/sky 2 give
     * block 10/sky 15.
     */
    private static int maxLight(int a, int b) {
        return LightTexture.pack(Math.max(LightTexture.block(a), LightTexture.block(b)),
                Math.max(LightTexture.sky(a), LightTexture.sky(b)));
    }

    /**
     * Light at the block containing the point, with block light floored at 6.
     */
    private static int worldLight(ClientLevel level, Vec3 at) {
        int l = LevelRenderer.getLightColor(level,
                BlockPos.containing(at));
        // Floor the block light so text stays readable in the dark.
        return maxLight(l, LightTexture.pack(6, 0));
    }

    /**
     * A target straight along +z gives 0, and one along +x gives −π/2.
     */
    private static float yawTowards(Vec3 eye, Vec3 at) {
        Vec3 v = at.subtract(eye);
        return (float) Math.atan2(-v.x, v.z);
    }

    // Horizontal "right" vector for a yaw.
    private static Vec3 rightOf(float yaw) {
        // For yaw 0 this is (−1, 0, 0); it turns with the yaw.
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    /**
     * Interpolates along the shorter arc: from 3.0 to −3.0 the wrapped difference is about +0.28,
     * not −6.
     */
    private static float lerpAngle(float a, float b, float k) {
        float d = (float) Math.atan2(Math.sin(b - a), Math.cos(b - a));
        return a + d * k;
    }

    // Deterministic 0..1 hash for stable per-index randomness.
    private static float hash(int i) {
        // Mixes the integer with multiplies and xor-shifts so neighbouring inputs give unrelated
        // outputs.
        int h = i * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA77;
        h ^= h >>> 13;
        // Keeps the low 16 bits, giving a value from 0 to 1 inclusive.
        return (h & 0xFFFF) / 65535f;
    }

}
