/*
 * Hands other players' name plates to Badges in its two stages: once the player renderer has
 * filled the render state, extract marks the name and stores the track line; once it has drawn
 * the name tag, submitTrackLine draws that line above it.
 */
package dev.gabe.lyricshud.mixin;

import dev.gabe.lyricshud.friends.Badges;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_12075;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Badges on name plates: {@link Badges#extract} runs after the vanilla state extraction and
 * {@link Badges#submitTrackLine} after the vanilla name tag submit. require=0: if a target is
 * missing the mod still loads, name plates just stay plain.
 */
@Mixin(class_1007.class)
public abstract class AvatarRendererMixin {

    /**
     * Injected at TAIL, so the name tag and its attachment point are already in the state.
     */
    @Inject(
            method = "method_62604(Lnet/minecraft/class_11890;Lnet/minecraft/class_10055;F)V",
            at = @At("TAIL"),
            require = 0)
    private void lyricshud$extract(class_11890 avatar, class_10055 state, float partialTick, CallbackInfo ci) {
        Badges.extract(avatar, state);
    }

    /**
     * Injected at TAIL, so the track line is submitted after the name tag it sits above.
     */
    @Inject(
            method = "method_4213(Lnet/minecraft/class_10055;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At("TAIL"),
            require = 0)
    private void lyricshud$submitTrackLine(class_10055 state, class_4587 pose, class_11659 out, class_12075 camera,
            CallbackInfo ci) {
        Badges.submitTrackLine(state, pose, out, camera);
    }
}
