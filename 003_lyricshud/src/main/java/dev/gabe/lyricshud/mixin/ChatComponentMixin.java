/*
 * Forwards chat events to ChatTracker: each message added through the hooked method is counted,
 * and each clear resets the tracker, so the tracker's state follows the chat component only while
 * both hooks apply.
 */
package dev.gabe.lyricshud.mixin;

import dev.gabe.lyricshud.render.ChatTracker;

import net.minecraft.class_2561;
import net.minecraft.class_338;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds {@link dev.gabe.lyricshud.render.ChatTracker} with every message added to the chat
 * component and with chat clears. require=0 keeps both hooks optional: if a target is missing,
 * the tracker simply gets no data.
 */
@Mixin(class_338.class)
public abstract class ChatComponentMixin {

    /**
     * Injected at HEAD, so the message is recorded before the chat component processes it; the
     * signature and tag arguments are ignored.
     */
    @Inject(
            method = "method_44811(Lnet/minecraft/class_2561;Lnet/minecraft/class_7469;Lnet/minecraft/class_7591;)V",
            at = @At("HEAD"),
            require = 0)
    private void lyricshud$onAdd(class_2561 message, class_7469 sig, class_7591 tag, CallbackInfo ci) {
        ChatTracker.onMessage(message);
    }

    @Inject(method = "method_1808", at = @At("HEAD"), require = 0)
    private void lyricshud$onClear(boolean clearHistory, CallbackInfo ci) {
        ChatTracker.clear();
    }
}
