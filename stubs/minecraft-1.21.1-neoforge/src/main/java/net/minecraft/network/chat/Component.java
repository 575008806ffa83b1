/*
 * Stand-in for Minecraft's Component: a piece of chat or UI text; here always plain text.
 */
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** Plain text, possibly with section-sign formatting codes in it. */
public class Component implements FormattedText {
    private final String text;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) { return new Component(text); }
    public static Component empty() { return new Component(""); }

    @Override
    public String getString() { return text; }

    /** The text in display order, ready for drawing. */
    public FormattedCharSequence getVisualOrderText() { return new FormattedCharSequence(text); }

    @Override
    public String toString() { return text; }
}
