/*
 * Stand-in for Minecraft 1.21.11's ChatScreen (intermediary class_408): the open chat input.
 */
package net.minecraft;

/** The chat input screen. */
public class class_408 extends class_437 {
    public class_408(String initial) {
        super(class_2561.method_43470("Chat"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
    }
}
