/*
 * Stand-in for Minecraft 1.21.11's MutableComponent (intermediary class_5250): text with a colour
 * and appended siblings.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Text that can be coloured and appended to. */
public final class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    /** RGB colour, or -1 for the default. */
    public int color = -1;

    class_5250(String text) {
        this.text = text;
    }

    /** Sets the colour (RGB). */
    public class_5250 method_54663(int rgb) {
        color = rgb;
        return this;
    }

    /** Appends a sibling. */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
