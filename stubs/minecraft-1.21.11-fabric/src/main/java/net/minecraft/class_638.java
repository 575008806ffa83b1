/*
 * Stand-in for Minecraft 1.21.11's ClientLevel (intermediary class_638): a flat world, grass up to
 * y 63 and air above, with its players and the particles spawned in it. Ray casts step along the
 * ray through the blocks.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The world the client shows. */
public class class_638 implements class_1920 {
    /** Top of the ground; everything above is air. */
    public static final int GROUND_TOP = 63;

    private final List<class_742> players = new ArrayList<>();
    /** Particles spawned since the launcher last read them. */
    public final List<String> particles = new ArrayList<>();

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return pos.method_10264() <= GROUND_TOP ? class_2680.GRASS_BLOCK : class_2680.AIR;
    }

    /** Sky light at a position: full above the ground, none inside it. */
    public int skyLight(class_2338 pos) {
        return pos.method_10264() > GROUND_TOP ? 15 : 0;
    }

    /** Casts a ray in 1 cm steps; the first block with a shape stops it. */
    public class_3965 method_17742(class_3959 ctx) {
        class_243 d = ctx.to.method_1020(ctx.from);
        int steps = Math.max(1, (int) Math.ceil(d.method_1033() / 0.01));
        class_2338 prev = class_2338.method_49638(ctx.from);
        for (int i = 1; i <= steps; i++) {
            class_243 p = ctx.from.method_1019(d.method_1021((double) i / steps));
            class_2338 bp = class_2338.method_49638(p);
            if (!bp.equals(prev) && !method_8320(bp).method_26220(this, bp).method_1110()) {
                return new class_3965(class_239.class_240.field_1332, p, face(prev, bp));
            }
            prev = bp;
        }
        return new class_3965(class_239.class_240.field_1333, ctx.to, class_2350.field_11036);
    }

    /** The face of block b that a ray coming from block a enters through. */
    private static class_2350 face(class_2338 a, class_2338 b) {
        if (a.method_10264() != b.method_10264()) return a.method_10264() > b.method_10264() ? class_2350.field_11036 : class_2350.field_11033;
        if (a.method_10263() != b.method_10263()) return a.method_10263() > b.method_10263() ? class_2350.field_11034 : class_2350.field_11039;
        return a.method_10260() > b.method_10260() ? class_2350.field_11035 : class_2350.field_11043;
    }

    /** The players in this world, the local one included. */
    public List<class_742> method_18456() {
        return players;
    }

    /** Spawns a particle. */
    public void method_8406(class_2394 type, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(type.id());
    }
}
