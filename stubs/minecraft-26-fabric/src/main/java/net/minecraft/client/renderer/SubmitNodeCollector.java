/*
 * Stand-in for Minecraft 26.x's SubmitNodeCollector: takes the world text and custom geometry a
 * frame submits. Nothing is drawn; each submit is recorded with where it lands in the world (the
 * pose's transform of its origin, plus the camera position the collector was made for), its
 * colour, light and size.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Records one frame's world submits. */
public class SubmitNodeCollector {
    /**
     * One submit: "text" with its string, or "geometry" with its render type and vertex count;
     * {@code at} is the world position of its origin, {@code size} the height in blocks of one
     * font row (text) and {@code vertices} the world positions of its vertices (geometry).
     */
    public record Submit(String kind, String what, Vec3 at, int color, int light, int background, float size,
                         List<Vec3> vertices) {
    }

    private final Vec3 camera;
    private final List<Submit> submits = new ArrayList<>();

    /** @param camera the camera position that pose-space positions are relative to */
    public SubmitNodeCollector(Vec3 camera) {
        this.camera = camera;
    }

    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        Vector3f scale = pose.last().pose().getScale(new Vector3f());
        submits.add(new Submit("text", text.text(), world(pose.last(), x, y, 0), color, lightCoords, backgroundColor,
                9 * scale.y, List.of()));
    }

    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vec3> vertices = new ArrayList<>();
        int[] colorLight = new int[2];
        renderer.render(pose.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(PoseStack.Pose p, float x, float y, float z) {
                vertices.add(world(p, x, y, z));
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                colorLight[0] = argb;
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setOverlay(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                colorLight[1] = light;
                return this;
            }

            @Override
            public VertexConsumer setNormal(PoseStack.Pose p, float x, float y, float z) {
                return this;
            }
        });
        submits.add(new Submit("geometry", renderType.toString(), world(pose.last(), 0, 0, 0), colorLight[0],
                colorLight[1], 0, 0, List.copyOf(vertices)));
    }

    /** Everything submitted so far, in order. */
    public List<Submit> submits() {
        return submits;
    }

    private Vec3 world(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
        return new Vec3(camera.x + p.x, camera.y + p.y, camera.z + p.z);
    }

    /** Writes the vertices of one piece of custom geometry. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
