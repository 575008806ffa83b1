/*
 * Tab-list and name-plate badges through the two mixins, called as their injections would be:
 * with friends connected through the relay, players who run the mod get the note mark (and a Jam
 * tag), and their name plate carries a line with what they play, fading out with distance.
 */
package dev.gabe.lyricshud.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.friends.Badges;
import dev.gabe.lyricshud.friends.Friends;
import dev.gabe.lyricshud.friends.Protocol;
import dev.gabe.lyricshud.friends.RelayClient;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_11890;
import net.minecraft.class_12075;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_4587;
import net.minecraft.class_640;
import net.minecraft.class_742;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class BadgesTest {
    /**
     * Name-based UUID built from "OfflinePlayer:Alex"; the friend connected as "Alex" is expected
     * to show up in the snapshot under this same id.
     */
    private static final UUID ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;

    /**
     * Runs the mixin's private injection by reflection, as its injection would: the vanilla name
     * from method_1918 is the callback's starting return value, and the injection may replace it,
     * so the returned string is what the tab list would show.
     */
    private static String tabName(UUID id, String name) throws Exception {
        Method badge = PlayerTabOverlayMixin.class.getDeclaredMethod("lyricshud$badge", class_640.class, CallbackInfoReturnable.class);
        badge.setAccessible(true);
        class_640 info = new class_640(new GameProfile(id, name));
        CallbackInfoReturnable<class_2561> cir = new CallbackInfoReturnable<>("method_1918", true, new class_355().method_1918(info));
        // An empty anonymous subclass gives an instance to invoke the method on.
        badge.invoke(new PlayerTabOverlayMixin() {
        }, info, cir);
        return cir.getReturnValue().getString();
    }

    @Test
    void modUsersAreMarkedInTabListAndOnNamePlates() throws Exception {
        // Set before the Game is built so the relay hello carries a key; the property is not
        // cleared afterwards.
        System.setProperty("lyricshud.devKey", "test-key");
        Game game = new Game(dir, null);
        // Alex shares a playing song and a Jam in the server's room.
        RelayClient friend = Game.friend("Alex", "play.example.org", 25565);
        // The friend must be connected before its state is sent.
        game.until(() -> friend.snapshot().connected());
        friend.send(Protocol.state(new Protocol.Track("Copper Skyline", "Mira Vale", "Signal Fires", 178_000, null), 1000, true,
                "https://open.spotify.com/socialsession/abc", null));
        // Checked before the local game joins any room, so the snapshot cannot know Alex yet.
        assertEquals("Steve", tabName(ALEX, "Steve"), "not connected: names stay plain");
        game.run("join play.example.org:25565");
        // Waits for the Jam flag as well, since Alex's entry can appear before the state message
        // with the social-session link arrives.
        game.until(() -> Friends.get().snapshot().player(ALEX) != null && Friends.get().snapshot().player(ALEX).hasJam());

        // The name passed in is the one displayed, so the badge wraps "Alex" and appends the Jam
        // tag.
        assertEquals("\u266A Alex \u266A Jam", tabName(ALEX, "Alex"));
        // A random id that is not in the room keeps the vanilla name.
        assertEquals("Steve", tabName(UUID.randomUUID(), "Steve"));
        // The local player's own id from the session also gets the mark, but only the leading one.
        UUID me = game.main.mc.method_1548().method_44717();
        assertEquals("\u266A Player", tabName(me, "Player"));

        AvatarRendererMixin plate = new AvatarRendererMixin() {
        };
        // The plate goes through two injections: extract copies data into the render state, submit
        // adds the extra line when the renderer submits.
        Method extract = AvatarRendererMixin.class.getDeclaredMethod("lyricshud$extract", class_11890.class, class_10055.class,
                float.class, CallbackInfo.class);
        Method submit = AvatarRendererMixin.class.getDeclaredMethod("lyricshud$submitTrackLine", class_10055.class,
                class_4587.class, class_11659.class, class_12075.class, CallbackInfo.class);
        extract.setAccessible(true);
        submit.setAccessible(true);
        class_742 alex = new class_742(new GameProfile(ALEX, "Alex"));
        // Alex stands 6.5 blocks along z; the loop's second pass moves him 20 blocks further.
        alex.x = 0.5;
        alex.y = 64;
        alex.z = 6.5;
        class_1007 renderer = new class_1007();
        // alex.z += far is cumulative, so the passes use z 6.5 and then 26.5.
        for (double far : new double[] {0, 20}) {
            alex.z += far;
            // A fresh state, output and camera per pass keep the first pass's submits out of the
            // second pass's list.
            class_10055 state = new class_10055();
            // Vanilla extraction runs first, then the mixin's, matching the order an injection
            // after method_62604 would see.
            renderer.method_62604(alex, state, 1f);
            extract.invoke(plate, alex, state, 1f, new CallbackInfo("method_62604", false));
            class_11659 out = new class_11659();
            class_4587 pose = new class_4587();
            class_12075 camera = new class_12075();
            renderer.method_4213(state, pose, out, camera);
            submit.invoke(plate, state, pose, out, camera, new CallbackInfo("method_4213", false));
            List<String> texts = out.submits.stream().map(class_11659.Submit::text).toList();
            // Near: the plate and the line above it; 26 blocks away the line has faded out.
            assertEquals(far == 0 ? List.of("\u266A Alex", "\u266A Jam \u00B7 Mira Vale \u2013 Copper Skyline") : List.of("\u266A Alex"), texts);
        }
    }

    @Test
    void trackLineSaysOnlyWhatIsThere() {
        // No Jam, no track and nobody listening leaves nothing to show, so the line is null.
        assertNull(Badges.trackLine("Alex", false, null, 0));
        assertEquals("\u266A Alex \u2014 2 listening along", Badges.trackLine("Alex", false, null, 2));
        // With a track, the listener count follows after a middle dot instead of the name.
        assertEquals("\u266A Band \u2013 Song B \u00B7 1 listening along", Badges.trackLine("Alex", false, "Band \u2013 Song B", 1));
    }
}
