/*
 * Hands other players' name plates to Badges in its two stages: once the player renderer has
 * filled the render state, extract marks the name and stores the track line; once it has drawn
 * the name tag, submitTrackLine draws that line above it.
 */
package dev.gabe.lyricshud.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.gabe.lyricshud.friends.Badges;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Badges on name plates: {@link Badges#extract} runs after the vanilla state extraction and
 * {@link Badges#submitTrackLine} after the vanilla name tag submit. require=0: if a target is
 * missing the mod still loads, name plates just stay plain.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

    /**
     * Injected at TAIL, so the name tag and its attachment point are already in the state.
     */
    @Inject(
            method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;"
                    + "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"),
            require = 0)
    private void lyricshud$extract(Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo ci) {
        Badges.extract(avatar, state);
    }

    /**
     * Injected at TAIL, so the track line is submitted after the name tag it sits above.
     */
    @Inject(
            method = "submitNameDisplay(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                    + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V",
            at = @At("TAIL"),
            require = 0)
    private void lyricshud$submitTrackLine(AvatarRenderState state, PoseStack pose, SubmitNodeCollector out,
            CameraRenderState camera, CallbackInfo ci) {
        Badges.submitTrackLine(state, pose, out, camera);
    }
}
