/*
 * Stand-in for Minecraft's ClientLevel: the world as the client holds it. A flat world: solid
 * ground up to y 63, air above, with blocks set over it; sky light above the ground.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/** Blocks, players and the particles spawned in them. */
public class ClientLevel implements BlockAndTintGetter {
    public static final BlockState AIR = new BlockState("air", false);
    public static final BlockState STONE = new BlockState("stone", true);
    /** Highest y of the flat ground. */
    public static final int GROUND = 63;

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    /** Particles spawned since the host last took them, one line each. */
    public final List<String> particles = new ArrayList<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState set = blocks.get(pos);
        if (set != null) return set;
        return pos.getY() <= GROUND ? STONE : AIR;
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
    }

    /** Sky light is full above the ground and none below; there is no block light. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && pos.getY() > GROUND ? 15 : 0;
    }

    public List<AbstractClientPlayer> players() { return players; }

    public void addParticle(ParticleOptions type, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(String.format("%s at (%.2f, %.2f, %.2f)", type, x, y, z));
    }
}
