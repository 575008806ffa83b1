/*
 * Stand-in for Minecraft 1.21.11's BlockHitResult (intermediary class_3965): a ray cast result with
 * the face of the block it stopped at.
 */
package net.minecraft;

/** A ray cast result against blocks. */
public final class class_3965 extends class_239 {
    private final class_2350 face;

    public class_3965(class_240 type, class_243 location, class_2350 face) {
        super(type, location);
        this.face = face;
    }

    /** The face that was hit. */
    public class_2350 method_17780() {
        return face;
    }
}
