/*
 * Stand-in for Minecraft 1.21.11's PlayerTabOverlay (intermediary class_355), reduced to the name
 * it shows for each entry.
 */
package net.minecraft;

/** The tab list. */
public class class_355 {
    /** The name shown for an entry: the account name. */
    public class_2561 method_1918(class_640 info) {
        return class_2561.method_43470(info.method_2966().name());
    }
}
