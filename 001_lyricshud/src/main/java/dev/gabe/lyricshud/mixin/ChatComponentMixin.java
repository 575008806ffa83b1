/*
 * Forwards chat events to ChatTracker: each message added through the hooked method is counted,
 * and each clear resets the tracker, so the tracker's state follows the chat component only while
 * both hooks apply.
 */
package dev.gabe.lyricshud.mixin;

import dev.gabe.lyricshud.render.ChatTracker;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds {@link dev.gabe.lyricshud.render.ChatTracker} with every message added to the chat
 * component and with chat clears. require=0 keeps both hooks optional: if a target is missing,
 * the tracker simply gets no data.
 */
@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {

    /**
     * Injected at HEAD, so the message is recorded before the chat component processes it; the
     * signature, source and tag arguments are ignored.
     */
    @Inject(
            method = "addMessage(Lnet/minecraft/network/chat/Component;Lnet/minecraft/network/chat/MessageSignature;"
                    + "Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V",
            at = @At("HEAD"),
            require = 0)
    private void lyricshud$onAdd(Component message, MessageSignature sig, GuiMessageSource source, GuiMessageTag tag,
            CallbackInfo ci) {
        ChatTracker.onMessage(message);
    }

    @Inject(method = "clearMessages(Z)V", at = @At("HEAD"), require = 0)
    private void lyricshud$onClear(boolean clearHistory, CallbackInfo ci) {
        ChatTracker.clear();
    }
}
