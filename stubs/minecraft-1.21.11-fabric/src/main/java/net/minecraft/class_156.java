/*
 * Stand-in for Minecraft 1.21.11's Util (intermediary class_156): the platform, which opens links
 * in the desktop's handler. The stand-in has no desktop: it prints and keeps each link it opens.
 */
package net.minecraft;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Utilities. */
public final class class_156 {
    private static final class_158 PLATFORM = new class_158();

    /** The operating system. */
    public static class_158 method_668() {
        return PLATFORM;
    }

    /** The operating system's link handler. */
    public static final class class_158 {
        /** Every link opened, in order. */
        public final List<URI> opened = new ArrayList<>();

        /** Opens a link. */
        public void method_673(URI uri) {
            opened.add(uri);
            System.out.println("opened " + uri);
        }
    }

    private class_156() {
    }
}
