/*
 * Stand-in for Minecraft 1.21.11's Vec3 (intermediary class_243): an immutable 3D vector with the
 * arithmetic the mod calls.
 */
package net.minecraft;

/** An immutable 3D vector. */
public class class_243 {
    /** The zero vector. */
    public static final class_243 field_1353 = new class_243(0, 0, 0);

    /** x, y, z. */
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** Adds another vector. */
    public class_243 method_1019(class_243 o) {
        return new class_243(field_1352 + o.field_1352, field_1351 + o.field_1351, field_1350 + o.field_1350);
    }

    /** Subtracts another vector. */
    public class_243 method_1020(class_243 o) {
        return method_1031(-o.field_1352, -o.field_1351, -o.field_1350);
    }

    /** Scales by a factor. */
    public class_243 method_1021(double f) {
        return new class_243(field_1352 * f, field_1351 * f, field_1350 * f);
    }

    /** Adds x, y, z. */
    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    /** Length. */
    public double method_1033() {
        return Math.sqrt(method_1026(this));
    }

    /** Distance to another point. */
    public double method_1022(class_243 o) {
        return method_1020(o).method_1033();
    }

    /** Dot product. */
    public double method_1026(class_243 o) {
        return field_1352 * o.field_1352 + field_1351 * o.field_1351 + field_1350 * o.field_1350;
    }

    /** Unit vector in the same direction; the zero vector for a very short one. */
    public class_243 method_1029() {
        double len = method_1033();
        return len < 1.0E-5 ? field_1353 : method_1021(1 / len);
    }

    /** Linear interpolation toward another point by t. */
    public class_243 method_35590(class_243 to, double t) {
        return method_1019(to.method_1020(this).method_1021(t));
    }

    @Override
    public String toString() {
        return String.format("(%.2f, %.2f, %.2f)", field_1352, field_1351, field_1350);
    }
}
