/*
 * Stand-in for Minecraft 26.x's Identifier: a namespaced name such as "lyricshud:cover".
 */
package net.minecraft.resources;

/** A namespace and a path. */
public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
