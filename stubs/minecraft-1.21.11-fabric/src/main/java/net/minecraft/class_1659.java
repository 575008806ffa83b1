/*
 * Stand-in for Minecraft 1.21.11's ChatVisiblity (intermediary class_1659): whether chat shows.
 */
package net.minecraft;

/** Chat visibility setting. */
public enum class_1659 {
    /** Everything shown. */
    field_7538,
    /** Chat hidden. */
    field_7536
}
