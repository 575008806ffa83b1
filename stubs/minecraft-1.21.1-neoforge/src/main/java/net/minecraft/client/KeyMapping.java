/*
 * Stand-in for Minecraft's KeyMapping: a named, rebindable key that counts its presses.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** A key binding; each press adds a click that consumeClick takes back one at a time. */
public class KeyMapping {
    /** The mapping each key code last went to. */
    private static final Map<Integer, KeyMapping> MAP = new HashMap<>();
    private final String name;
    private final String category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(keyCode);
        if (keyCode != InputConstants.UNKNOWN.getValue()) MAP.put(keyCode, this);
    }

    /** A press of the key, counted by the mapping bound to it. */
    public static void click(InputConstants.Key key) {
        KeyMapping m = MAP.get(key.getValue());
        if (m != null) m.clickCount++;
    }

    /** Takes one pending press, if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Rebinds the mapping, as the controls screen does. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
        if (key.getValue() != InputConstants.UNKNOWN.getValue()) MAP.put(key.getValue(), this);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }

    /** The bound key as shown to the player, e.g. ";". */
    public Component getTranslatedKeyMessage() { return Component.literal(key.getDisplayName()); }
}
