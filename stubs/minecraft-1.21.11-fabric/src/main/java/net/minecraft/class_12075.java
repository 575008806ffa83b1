/*
 * Stand-in for Minecraft 1.21.11's CameraRenderState (intermediary class_12075): the camera as
 * captured for one frame.
 */
package net.minecraft;

import org.joml.Quaternionf;

/** The camera of the frame being drawn. */
public final class class_12075 {
    /** Camera orientation. */
    public final Quaternionf field_63081 = new Quaternionf();
}
