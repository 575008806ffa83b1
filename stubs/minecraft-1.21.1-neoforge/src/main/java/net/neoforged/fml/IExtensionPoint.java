/*
 * Stand-in for FML's IExtensionPoint: the marker of things a mod container can carry.
 */
package net.neoforged.fml;

/** An extension a mod registers on its container. */
public interface IExtensionPoint {
}
