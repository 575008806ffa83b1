/*
 * Stand-in for Minecraft 26.x's ClientLevel: the world as this client sees it. Blocks below the
 * ground height are stone and the rest air, unless set otherwise; ray casts walk the block grid;
 * light is full sky light under open sky; spawned particles are recorded.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A flat client world. */
public class ClientLevel {
    /** One spawned particle. */
    public record Particle(ParticleOptions type, Vec3 pos, Vec3 velocity) {
    }

    private final int groundY;
    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();

    /** @param groundY the lowest air layer: blocks below it are stone */
    public ClientLevel(int groundY) {
        this.groundY = groundY;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = placed.get(pos);
        if (s != null) return s;
        return pos.getY() < groundY ? Blocks.STONE : Blocks.AIR;
    }

    public void setBlock(BlockPos pos, BlockState state) {
        placed.put(pos, state);
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public void addPlayer(AbstractClientPlayer player) {
        players.add(player);
    }

    public void addParticle(ParticleOptions type, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(new Particle(type, new Vec3(x, y, z), new Vec3(vx, vy, vz)));
    }

    /** Every particle spawned so far. */
    public List<Particle> particles() {
        return particles;
    }

    /** 15 where nothing solid stands above within 32 blocks, else 0. */
    public int getSkyLight(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= pos.getY() + 32; y++) {
            if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) return 0;
        }
        return 15;
    }

    /** No block here gives off light. */
    public int getBlockLight(BlockPos pos) {
        return 0;
    }

    /** Walks the blocks along the ray and stops at the first solid one. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom();
        Vec3 d = ctx.getTo().subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        double t = 0;
        Direction face = facing(d).getOpposite();
        while (true) {
            BlockPos p = new BlockPos(x, y, z);
            if (!getBlockState(p).getCollisionShape(this, p).isEmpty()) {
                return new BlockHitResult(from.add(d.scale(t)), face, false);
            }
            if (tx <= ty && tx <= tz) {
                t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1) break;
        }
        return new BlockHitResult(ctx.getTo(), facing(d), true);
    }

    /** The face direction closest to {@code d}. */
    private static Direction facing(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return d.y > 0 ? Direction.UP : Direction.DOWN;
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
