/*
 * Chat avoidance through ChatComponentMixin: messages handed on by the mixin, as its injection at
 * the head of the chat's add does, lift the lyrics clear of the chat box; a chat clear lets them
 * come back.
 */
package dev.gabe.lyricshud.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.class_2561;
import net.minecraft.class_7469;
import net.minecraft.class_7591;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ChatAvoidanceTest {
    @TempDir
    Path dir;

    @Test
    void lyricsMoveAwayFromChatAndBack() throws Exception {
        // Lyrics low on the left, over where chat appears.
        Game game = new Game(dir, "{\"worldMode\": false, \"showPanel\": false, \"align\": \"LEFT\", \"lyricsX\": 0.02, \"lyricsY\": 0.8}");
        game.play(Game.SYNCED, true, 56_000);
        game.run("tick 20");
        float home = game.text("heard").y();

        ChatComponentMixin mixin = new ChatComponentMixin() {
        };
        Method onAdd = ChatComponentMixin.class.getDeclaredMethod("lyricshud$onAdd", class_2561.class, class_7469.class,
                class_7591.class, CallbackInfo.class);
        Method onClear = ChatComponentMixin.class.getDeclaredMethod("lyricshud$onClear", boolean.class, CallbackInfo.class);
        onAdd.setAccessible(true);
        onClear.setAccessible(true);
        for (int i = 0; i < 3; i++) {
            class_2561 msg = class_2561.method_43470("<Steve> message " + i);
            onAdd.invoke(mixin, msg, null, null, new CallbackInfo("method_44811", false));
            game.main.mc.chat.method_44811(msg, null, null);
        }
        game.run("tick 20");
        float lifted = game.text("heard").y();
        assertTrue(lifted < home - 30, () -> "home " + home + ", now " + lifted);

        onClear.invoke(mixin, false, new CallbackInfo("method_1808", false));
        game.main.mc.chat.method_1808(false);
        game.run("tick 30");
        assertEquals(home, game.text("heard").y(), 1.0f);
    }
}
