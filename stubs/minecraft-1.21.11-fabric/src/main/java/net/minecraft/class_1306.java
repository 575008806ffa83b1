/*
 * Stand-in for Minecraft 1.21.11's HumanoidArm (intermediary class_1306): left or right hand.
 */
package net.minecraft;

/** A hand. */
public enum class_1306 {
    /** Left. */
    field_6182,
    /** Right. */
    field_6183
}
