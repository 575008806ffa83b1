/*
 * Chat avoidance through the chat mixin: messages the hooked chat component takes push the HUD
 * lyrics up out of the chat's way, a chat clear lets them back down, and hidden chat needs no room;
 * at any chat scale the chat keeps its width on screen.
 */
package dev.gabe.lyricshud.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.config.LyricsHudConfig;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ChatAvoidanceTest {
    private final ChatComponentMixin mixin = new ChatComponentMixin() {
    };

    @Test
    void lyricsMoveUpWhileChatShowsAndBackAfterAClear(@TempDir Path dir) throws Exception {
        try (Game g = new Game(dir)) {
            g.hud().config.worldMode = false;
            // Past the karaoke sweep, which lifts each word as it passes.
            g.play(Game.SYNCED, true, 58_000);
            g.run("tick 20");
            float before = lineY(g);

            ChatComponent chat = g.mc().gui.getChat();
            say(chat);
            g.run("tick 30");
            assertTrue(g.hud().renderer.chatOffsetY() < -20, "offset " + g.hud().renderer.chatOffsetY());
            assertEquals(before + g.hud().renderer.chatOffsetY(), lineY(g), 0.5f);

            call("lyricshud$onClear", true);
            chat.clearMessages(true);
            g.run("tick 30");
            assertEquals(0f, g.hud().renderer.chatOffsetY());

            g.mc().options.chatVisibility().set(ChatVisiblity.HIDDEN);
            say(chat);
            g.run("tick 30");
            assertEquals(0f, g.hud().renderer.chatOffsetY(), "hidden chat takes no room");

            // A smaller chat scale keeps the chat as wide on screen: lyrics over its right part move too.
            g.mc().options.chatVisibility().set(ChatVisiblity.FULL);
            g.mc().options.chatScale().set(0.5);
            g.hud().config.align = LyricsHudConfig.Align.LEFT;
            g.hud().config.lyricsX = 0.5f;
            g.hud().config.lyricsY = 0.8f;
            say(chat);
            g.run("tick 30");
            assertTrue(g.hud().renderer.chatOffsetY() < 0, "offset " + g.hud().renderer.chatOffsetY());
        }
    }

    /** Eight chat messages; the handler runs at the head of addMessage, with addMessage's arguments. */
    private void say(ChatComponent chat) throws Exception {
        for (int i = 0; i < 8; i++) {
            Component m = Component.literal("message " + i);
            call("lyricshud$onAdd", m, null, GuiMessageSource.SYSTEM, GuiMessageTag.system());
            chat.addMessage(m, null, GuiMessageSource.SYSTEM, GuiMessageTag.system());
        }
    }

    private static float lineY(Game g) {
        return g.draws("text").stream().filter(d -> d.what().equals("heard")).map(GuiGraphicsExtractor.Draw::y).reduce((a, b) -> b).orElseThrow();
    }

    private void call(String handler, Object... args) throws Exception {
        Method m = ChatComponentMixin.class.getDeclaredMethod(handler, handler.endsWith("Add")
                ? new Class<?>[]{Component.class, MessageSignature.class, GuiMessageSource.class, GuiMessageTag.class, CallbackInfo.class}
                : new Class<?>[]{boolean.class, CallbackInfo.class});
        m.setAccessible(true);
        Object[] all = java.util.Arrays.copyOf(args, args.length + 1);
        all[args.length] = new CallbackInfo(handler, false);
        m.invoke(mixin, all);
    }
}
