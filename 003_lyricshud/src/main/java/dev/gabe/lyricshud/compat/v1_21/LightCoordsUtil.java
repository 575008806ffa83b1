/*
 * Thin wrappers over the game's packed light-coordinate helpers: pack joins a block and a sky
 * value into one int, block and sky read them back, and getLightCoords reads the packed value at a
 * level position.
 */
package dev.gabe.lyricshud.compat.v1_21;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_761;
import net.minecraft.class_765;

/** Packed lightmap coordinates, and the level's per-cell light read. */
public final class LightCoordsUtil {
	public static final int FULL_BRIGHT = 0xF000F0;

	public static int pack(int block, int sky) {
		return class_765.method_23687(block, sky);
	}

	public static int block(int packed) {
		return class_765.method_24186(packed);
	}

	public static int sky(int packed) {
		return class_765.method_24187(packed);
	}

	/**
	 * Takes the larger value of each channel separately, so block 3/sky 15 and block 10/sky 2 give
	 * block 10/sky 15.
	 */
	public static int max(int a, int b) {
		return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
	}

	public static int getLightCoords(class_1920 level, class_2338 pos) {
		return class_761.method_23794(level, pos);
	}

	private LightCoordsUtil() {
	}
}
