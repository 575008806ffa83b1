/*
 * Stand-in for NeoForge's Dist: which side a class or mod is for.
 */
package net.neoforged.api.distmarker;

/** Physical client or dedicated server. */
public enum Dist { CLIENT, DEDICATED_SERVER }
