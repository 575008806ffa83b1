/*
 * Stand-in for Minecraft 1.21.11's TitleScreen (intermediary class_442): shown when no world is
 * loaded.
 */
package net.minecraft;

/** The title screen. */
public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Minecraft"));
    }
}
