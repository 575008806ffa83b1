/*
 * Stand-in for Minecraft 1.21.11's AvatarRenderer (intermediary class_1007), reduced to the name
 * tag: extraction fills the render state from a player, and submission draws the name above it.
 */
package net.minecraft;

/** Renders players: here only their name tags. */
public class class_1007 {
    /** Fills the state from the player for this frame. */
    public void method_62604(class_11890 avatar, class_10055 state, float partialTick) {
        class_310 mc = class_310.method_1551();
        class_243 eye = mc.field_1773.method_19418().method_71156();
        state.field_53337 = avatar.method_5767() ? null : class_2561.method_43470(avatar.name);
        state.field_53338 = new class_243(0, avatar.method_17682(), 0);
        double dx = avatar.x - eye.field_1352, dy = avatar.y - eye.field_1351, dz = avatar.z - eye.field_1350;
        state.field_53332 = dx * dx + dy * dy + dz * dz;
        state.field_61820 = mc.field_1687 == null ? 0xF000F0
                : class_761.method_23794(mc.field_1687, class_2338.method_49638(new class_243(avatar.x, avatar.y, avatar.z)));
    }

    /** Submits the name tag above the player. */
    public void method_4213(class_10055 state, class_4587 pose, class_11659 out, class_12075 camera) {
        if (state.field_53337 == null || state.field_53338 == null) return;
        class_243 att = state.field_53338;
        class_327 font = class_310.method_1551().field_1772;
        String name = state.field_53337.getString();
        pose.method_22903();
        pose.method_22904(att.field_1352, att.field_1351 + 0.5, att.field_1350);
        pose.method_22907(camera.field_63081);
        pose.method_22905(0.025F, -0.025F, 0.025F);
        out.method_73478(pose, -font.method_1727(name) / 2.0F, 0, state.field_53337.method_30937(), false,
                class_327.class_6415.field_33993, state.field_61820, state.field_53334 ? 0x20FFFFFF : 0xFFFFFFFF, 0x40000000, 0);
        pose.method_22909();
    }
}
