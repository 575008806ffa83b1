/*
 * Lets Badges rewrite the name the TAB list shows for each player entry by intercepting the
 * finished display name as the method returns.
 */
package dev.gabe.lyricshud.mixin;

import dev.gabe.lyricshud.friends.Badges;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Badges on the TAB list: the display name built for each player entry is passed through
 * {@link Badges#tabName} on return and replaced when a badged name comes back. require=0: if the
 * target is missing the mod still loads, tab badges just don't appear.
 */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayMixin {

    /**
     * Runs at RETURN so the vanilla name is already built and can be read through getReturnValue.
     */
    @Inject(
            method = "getNameForDisplay(Lnet/minecraft/client/multiplayer/PlayerInfo;)Lnet/minecraft/network/chat/Component;",
            at = @At("RETURN"),
            cancellable = true,
            require = 0)
    private void lyricshud$badge(PlayerInfo player, CallbackInfoReturnable<Component> cir) {
        Component badged = Badges.tabName(player, cir.getReturnValue());
        // A null result leaves vanilla's name in place; any other result replaces it, which is why
        // the injection is cancellable.
        if (badged != null) cir.setReturnValue(badged);
    }
}
