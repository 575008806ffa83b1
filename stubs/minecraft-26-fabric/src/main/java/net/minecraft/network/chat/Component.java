/*
 * Stand-in for Minecraft 26.x's Component: chat and UI text, built from literal pieces that each
 * may carry a colour.
 */
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** A piece of text with its appended siblings. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** All the text, siblings included, without colours. */
    String getString();

    /** The text as one drawable run. */
    default FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(getString());
    }
}
