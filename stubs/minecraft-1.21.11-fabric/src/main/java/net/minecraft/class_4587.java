/*
 * Stand-in for Minecraft 1.21.11's PoseStack (intermediary class_4587): a stack of 3D transforms
 * (with their normal matrices) that world drawing pushes, changes and pops.
 */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** A stack of transforms. */
public final class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665());
    }

    /** Saves the current transform. */
    public void method_22903() {
        class_4665 top = new class_4665();
        top.method_66521(stack.peek());
        stack.push(top);
    }

    /** Restores the last saved transform. */
    public void method_22909() {
        stack.pop();
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        stack.peek().pose.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        class_4665 p = stack.peek();
        p.pose.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0) p.normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void method_22907(Quaternionfc rotation) {
        class_4665 p = stack.peek();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }

    /** The current transform. */
    public class_4665 method_23760() {
        return stack.peek();
    }

    /** One transform: position matrix and normal matrix. */
    public static final class class_4665 {
        public final Matrix4f pose = new Matrix4f();
        public final Matrix3f normal = new Matrix3f();

        /** Copies another transform into this one. */
        public void method_66521(class_4665 other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }
    }
}
