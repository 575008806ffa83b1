/*
 * Stand-in for Minecraft 1.21.11's Identifier (intermediary class_2960): a namespaced id.
 */
package net.minecraft;

/** A namespace:path id. */
public record class_2960(String namespace, String path) {
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    /** An id in the minecraft namespace. */
    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
