/*
 * Stand-in for Minecraft's BlockGetter: read access to blocks, and the block ray cast over them.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Blocks by position, and a cast that walks the block grid along a segment. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /**
     * Walks the blocks the segment passes through, nearest first, and returns the first hit on a
     * collision shape; a start inside a shape hits at once. Misses end at the segment's end.
     */
    default BlockHitResult clip(ClipContext c) {
        Vec3 a = c.getFrom(), b = c.getTo(), d = b.subtract(a);
        int x = (int) Math.floor(a.x), y = (int) Math.floor(a.y), z = (int) Math.floor(a.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        // Fraction of the segment at which the walk crosses the next grid line on each axis.
        double tx = next(a.x, d.x), ty = next(a.y, d.y), tz = next(a.z, d.z);
        double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (!shape.isEmpty()) {
                BlockHitResult hit = hitBox(shape.bounds().move(x, y, z), a, d, pos);
                if (hit != null) return hit;
            }
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) { x += sx; tx += dx; }
            else if (t == ty) { y += sy; ty += dy; }
            else { z += sz; tz += dz; }
        }
        Direction facing = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z)
                ? Direction.fromAxisAndSign(Direction.Axis.X, d.x < 0)
                : Math.abs(d.y) >= Math.abs(d.z) ? Direction.fromAxisAndSign(Direction.Axis.Y, d.y < 0)
                : Direction.fromAxisAndSign(Direction.Axis.Z, d.z < 0);
        return BlockHitResult.miss(b, facing, BlockPos.containing(b));
    }

    private static double next(double p, double d) {
        if (d == 0) return Double.MAX_VALUE;
        double edge = d > 0 ? Math.floor(p) + 1 : Math.floor(p);
        return (edge - p) / d;
    }

    /** Slab test of the segment a + t·d, t in 0..1, against the box; the face is the last one crossed. */
    private static BlockHitResult hitBox(AABB box, Vec3 a, Vec3 d, BlockPos pos) {
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        double[] o = {a.x, a.y, a.z}, v = {d.x, d.y, d.z};
        double t0 = 0, t1 = 1;
        int axis = -1;
        boolean positive = false;
        for (int i = 0; i < 3; i++) {
            if (v[i] == 0) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double ta = (lo[i] - o[i]) / v[i], tb = (hi[i] - o[i]) / v[i];
            boolean enterHigh = ta > tb;
            double near = Math.min(ta, tb), far = Math.max(ta, tb);
            if (near > t0) { t0 = near; axis = i; positive = enterHigh; }
            t1 = Math.min(t1, far);
            if (t0 > t1) return null;
        }
        Direction.Axis[] axes = Direction.Axis.values();
        Direction face = axis < 0
                ? Direction.fromAxisAndSign(axes[dominant(v)], v[dominant(v)] < 0)
                : Direction.fromAxisAndSign(axes[axis], positive);
        return new BlockHitResult(a.add(d.scale(t0)), face, pos, axis < 0);
    }

    private static int dominant(double[] v) {
        int best = 0;
        for (int i = 1; i < 3; i++) if (Math.abs(v[i]) > Math.abs(v[best])) best = i;
        return best;
    }
}
