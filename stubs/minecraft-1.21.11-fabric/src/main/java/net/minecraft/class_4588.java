/*
 * Stand-in for Minecraft 1.21.11's VertexConsumer (intermediary class_4588): takes vertices of
 * custom geometry; the stand-in keeps each vertex's position after the pose.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Receives vertices. */
public final class class_4588 {
    /** Positions of the vertices added, after the pose. */
    public final List<Vector3f> vertices = new ArrayList<>();

    /** Starts a vertex at x, y, z under the pose. */
    public class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        vertices.add(pose.pose.transformPosition(x, y, z, new Vector3f()));
        return this;
    }

    /** Colour (ARGB). */
    public class_4588 method_39415(int argb) {
        return this;
    }

    /** Texture coordinates. */
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    /** Overlay coordinates. */
    public class_4588 method_22922(int overlay) {
        return this;
    }

    /** Packed light. */
    public class_4588 method_60803(int light) {
        return this;
    }

    /** Normal under the pose. */
    public class_4588 method_60831(class_4587.class_4665 pose, float x, float y, float z) {
        return this;
    }
}
