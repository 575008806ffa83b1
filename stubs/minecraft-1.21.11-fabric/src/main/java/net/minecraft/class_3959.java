/*
 * Stand-in for Minecraft 1.21.11's ClipContext (intermediary class_3959): a ray from one point to
 * another, and which shapes stop it.
 */
package net.minecraft;

/** What a ray cast is asked. */
public final class class_3959 {
    final class_243 from, to;

    public class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_1297 entity) {
        this.from = from;
        this.to = to;
    }

    /** Which block shapes stop the ray. */
    public enum class_3960 {
        /** Collision shapes. */
        field_17558
    }

    /** Which fluids stop the ray; the stand-in world holds none. */
    public enum class_242 {
        field_1348, field_1347
    }
}
