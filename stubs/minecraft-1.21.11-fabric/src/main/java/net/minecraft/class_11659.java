/*
 * Stand-in for Minecraft 1.21.11's SubmitNodeCollector (intermediary class_11659), where world
 * rendering submits what to draw. It draws nothing: it records each submit with its position in
 * the world, its colour and light, so a frame can be read back.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Collects what a world frame draws. */
public final class class_11659 {
    /** One submit: text or geometry, at a point relative to the camera. */
    public record Submit(String kind, String text, Vector3f at, int color, int light, int vertices) {
    }

    public final List<Submit> submits = new ArrayList<>();

    /** Text at x, y in the pose's plane. */
    public void method_73478(class_4587 pose, float x, float y, class_5481 text, boolean dropShadow,
            class_327.class_6415 mode, int light, int color, int backgroundColor, int outlineColor) {
        Vector3f at = pose.method_23760().pose.transformPosition(x, y, 0, new Vector3f());
        submits.add(new Submit("text", text.text(), at, color, light, 0));
    }

    /** Custom geometry: the renderer emits its vertices under the pose. */
    public void method_73483(class_4587 pose, class_1921 type, class_11660 renderer) {
        class_4588 out = new class_4588();
        renderer.render(pose.method_23760(), out);
        Vector3f at = pose.method_23760().pose.transformPosition(0, 0, 0, new Vector3f());
        submits.add(new Submit("geometry", type.name(), at, 0, 0, out.vertices.size()));
    }

    /** Emits custom geometry. */
    @FunctionalInterface
    public interface class_11660 {
        void render(class_4587.class_4665 pose, class_4588 consumer);
    }
}
