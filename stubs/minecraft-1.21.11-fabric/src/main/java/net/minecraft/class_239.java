/*
 * Stand-in for Minecraft 1.21.11's HitResult (intermediary class_239): where a ray stopped and
 * whether it hit something.
 */
package net.minecraft;

/** The outcome of a ray cast. */
public abstract class class_239 {
    private final class_240 type;
    private final class_243 location;

    protected class_239(class_240 type, class_243 location) {
        this.type = type;
        this.location = location;
    }

    /** Whether a block was hit or the ray missed. */
    public class_240 method_17783() {
        return type;
    }

    /** The point where the ray stopped. */
    public class_243 method_17784() {
        return location;
    }

    /** Hit kinds. */
    public enum class_240 {
        /** Nothing hit. */
        field_1333,
        /** A block hit. */
        field_1332
    }
}
