/*
 * Stand-in for Minecraft 26.x's MutableComponent: text that siblings and a colour can be added to.
 */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/** A literal piece of text, its colour (0 when unset) and its siblings. */
public final class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private int color;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withColor(int rgb) {
        this.color = rgb;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
