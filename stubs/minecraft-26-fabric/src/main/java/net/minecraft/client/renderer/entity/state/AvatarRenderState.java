/*
 * Stand-in for Minecraft 26.x's AvatarRenderState: the frame state of a player-shaped entity.
 */
package net.minecraft.client.renderer.entity.state;

/** A player's frame state. */
public class AvatarRenderState extends EntityRenderState {
    /** The avatar wears the extra ears, which lift what hangs above its name. */
    public boolean showExtraEars;
}
