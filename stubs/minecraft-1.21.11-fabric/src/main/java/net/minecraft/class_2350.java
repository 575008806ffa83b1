/*
 * Stand-in for Minecraft 1.21.11's Direction (intermediary class_2350): the six block faces.
 */
package net.minecraft;

/** A block face direction. */
public enum class_2350 {
    field_11033(class_2351.field_11052, 0, -1, 0),
    field_11036(class_2351.field_11052, 0, 1, 0),
    field_11043(class_2351.field_11051, 0, 0, -1),
    field_11035(class_2351.field_11051, 0, 0, 1),
    field_11039(class_2351.field_11048, -1, 0, 0),
    field_11034(class_2351.field_11048, 1, 0, 0);

    private final class_2351 axis;
    private final class_243 normal;

    class_2350(class_2351 axis, int x, int y, int z) {
        this.axis = axis;
        this.normal = new class_243(x, y, z);
    }

    /** The axis this face is on. */
    public class_2351 method_10166() {
        return axis;
    }

    /** The unit vector pointing out of the face. */
    public class_243 method_62676() {
        return normal;
    }

    /** The three axes. */
    public enum class_2351 {
        field_11048, field_11052, field_11051
    }
}
