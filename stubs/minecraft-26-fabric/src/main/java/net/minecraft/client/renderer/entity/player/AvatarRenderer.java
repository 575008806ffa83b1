/*
 * Stand-in for Minecraft 26.x's AvatarRenderer: extracts a player's frame state (name tag, its
 * anchor above the head, distance to the camera, light) and submits the name tag, facing the
 * camera.
 */
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.phys.Vec3;

/** Renders players. */
public class AvatarRenderer {
    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = mc.gameRenderer.getMainCamera().position();
        // The partialTick argument is ignored, so the distance uses the avatar's current position,
        // not one interpolated between ticks as the game's renderers do.
        Vec3 d = avatar.position().subtract(eye);
        state.distanceToCameraSq = d.dot(d);
        // Name tags show for other players within 64 blocks.
        state.nameTag = avatar != mc.player && state.distanceToCameraSq < 64 * 64
                ? Component.literal(avatar.getScoreboardName()) : null;
        state.nameTagAttachment = new Vec3(0, avatar.getBbHeight() + 0.5, 0);
        state.isDiscrete = avatar.isCrouching();
        state.lightCoords = LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(avatar.position().add(0, 1, 0)));
        state.showExtraEars = false;
    }

    public void submitNameDisplay(AvatarRenderState state, PoseStack pose, SubmitNodeCollector submits, CameraRenderState camera) {
        if (state.nameTag == null || state.nameTagAttachment == null) return;
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        pose.translate(state.nameTagAttachment.x, state.nameTagAttachment.y, state.nameTagAttachment.z);
        pose.mulPose(camera.orientation);
        pose.scale(0.025f, -0.025f, 0.025f);
        submits.submitText(pose, -font.width(state.nameTag.getString()) / 2f, 0, state.nameTag.getVisualOrderText(), false,
                Font.DisplayMode.NORMAL, state.lightCoords, state.isDiscrete ? 0x20FFFFFF : 0xFFFFFFFF, 0x40000000, 0);
        pose.popPose();
    }
}
