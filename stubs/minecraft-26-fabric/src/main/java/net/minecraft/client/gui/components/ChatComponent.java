/*
 * Stand-in for Minecraft 26.x's ChatComponent: the chat history at the bottom left. New messages are
 * kept (newest first, at most 100) and logged; each frame the lines of the last 10 seconds, or all
 * of them while the chat screen is open, are drawn from 40 pixels above the bottom upward.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.ChatVisiblity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The chat history. */
public class ChatComponent {
    private static final Logger LOG = LoggerFactory.getLogger("minecraft");

    private record Message(Component content, long addedNanos) {
    }

    private final Minecraft minecraft;
    private final List<Message> messages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        addMessage(message, null, GuiMessageSource.SYSTEM, GuiMessageTag.system());
    }

    public void addMessage(Component contents, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        LOG.info("[CHAT] {}", contents.getString());
        messages.addFirst(new Message(contents, System.nanoTime()));
        if (messages.size() > 100) messages.removeLast();
    }

    public void clearMessages(boolean clearSentMessages) {
        messages.clear();
    }

    /** Chat width in pixels for the width option (0 to 1). */
    public static int getWidth(double widthOption) {
        return (int) Math.floor(widthOption * 280.0 + 40.0);
    }

    /** Chat height in pixels for a height option (0 to 1). */
    public static int getHeight(double heightOption) {
        return (int) Math.floor(heightOption * 160.0 + 20.0);
    }

    /** Draws the visible lines, newest at the bottom. */
    public void extractRenderState(GuiGraphicsExtractor g, boolean focused) {
        var o = minecraft.options;
        if (o.chatVisibility().get() == ChatVisiblity.HIDDEN) return;
        int width = getWidth(o.chatWidth().get());
        int maxLines = getHeight(focused ? o.chatHeightFocused().get() : o.chatHeightUnfocused().get()) / 9;
        int y = g.guiHeight() - 40;
        int shown = 0;
        long now = System.nanoTime();
        for (Message m : messages) {
            if (!focused && now - m.addedNanos() > 10_000_000_000L) break;
            List<FormattedCharSequence> lines = minecraft.font.split(m.content(), width);
            for (int i = lines.size() - 1; i >= 0 && shown < maxLines; i--, shown++) {
                y -= 9;
                g.fill(0, y, width + 4, y + 9, 0x80000000);
                g.text(minecraft.font, lines.get(i).text(), 4, y + 1, 0xFFFFFFFF, true);
            }
        }
    }
}
