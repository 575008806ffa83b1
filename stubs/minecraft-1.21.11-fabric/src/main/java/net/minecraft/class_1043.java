/*
 * Stand-in for Minecraft 1.21.11's DynamicTexture (intermediary class_1043): a texture made from
 * an image the code built.
 */
package net.minecraft;

import java.util.function.Supplier;

/** A texture that owns its image. */
public final class class_1043 {
    private final String label;
    private final class_1011 image;

    public class_1043(Supplier<String> label, class_1011 image) {
        this.label = label.get();
        this.image = image;
    }

    /** Frees the image. */
    void close() {
        image.close();
    }

    @Override
    public String toString() {
        return label;
    }
}
