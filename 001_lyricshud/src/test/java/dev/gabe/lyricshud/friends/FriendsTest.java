/*
 * Friends: the room follows the multiplayer server (one room per server, none in a world of one's
 * own or after leaving), and once the relay has welcomed the player, the tab list and name plates
 * of players in the room carry badges through the two mixins; the editor's Friends page queues a
 * friend's song, shares a Jam and listens along, and "Add my song" queues the song playing. Other
 * players meet the game in the web stand-in's relay, reached with a dev key as the mod allows.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.friends.FriendsSnapshot.Status;
import dev.gabe.lyricshud.mixin.AvatarRendererMixin;
import dev.gabe.lyricshud.mixin.PlayerTabOverlayMixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class FriendsTest {
    private static final UUID ALEX = uuid("Alex");
    private static final UUID BOB = uuid("Bob");

    @Test
    void eachServerHasItsOwnRoom(@TempDir Path dir) {
        try (Game g = start(dir)) {
            RelayClient dana = Game.friend("Dana", "play.example.net", 25565);
            g.run("tick 10");
            assertEquals(Status.OFF, status(), "a world of one's own has no room");
            g.run("join play.example.net:25565");
            g.until(() -> dana.snapshot().player(ALEX) != null);

            g.run("join play.example.net");
            g.run("tick 10");
            assertNotNull(dana.snapshot().player(ALEX), "the same host and port, the default one unwritten, keep the room");
            g.run("join other.example.net:25570");
            g.until(() -> dana.snapshot().player(ALEX) == null && status() == Status.CONNECTED);

            g.run("leave");
            g.until(() -> status() == Status.OFF);
            g.run("join lan.example.net lan");
            g.run("tick 10");
            assertEquals(Status.OFF, status(), "a LAN world has no room");
            g.hud().config.friendsEnabled = false;
            g.run("join third.example.net");
            g.run("tick 10");
            assertEquals(Status.OFF, status(), "friends off: no room");
        }
    }

    @Test
    void playersInTheRoomGetBadgesInTheTabListAndOnNamePlates(@TempDir Path dir) throws Exception {
        try (Game g = start(dir)) {
            // Bob shares a playing song and a Jam in the server's room.
            RelayClient bob = Game.friend("Bob", "play.example.net", 25565);
            g.until(() -> bob.snapshot().connected());
            // The state carries position 1000 ms, playing true and the Jam link. It is sent before
            // the player joins, so the player must receive Bob's state on arriving in the room
            // rather than as a live update.
            bob.send(Protocol.state(new Protocol.Track("Copper Skyline", "Mira Vale", "Signal Fires", 178_000, null), 1000, true,
                    "https://open.spotify.com/socialsession/AbCdEf123456", null));
            g.run("join play.example.net");
            // Both conditions are polled because Bob's presence and his Jam can reach the player's
            // snapshot on different ticks.
            g.until(() -> Friends.get().snapshot().player(BOB) != null && Friends.get().snapshot().player(BOB).hasJam());
            // Someone here shares and the player does not yet: one toast offers it, remembered in the config.
            g.until(() -> !g.mc().gui.toastManager().toasts().isEmpty());
            assertEquals("Lyrics HUD friends", g.mc().gui.toastManager().toasts().getFirst().title().getString());
            assertTrue(g.hud().config.shareToastShown);

            // The mixin class is abstract, so an empty anonymous subclass gives an instance, and
            // call then finds the private handlers on its superclass.
            PlayerTabOverlayMixin tab = new PlayerTabOverlayMixin() {
            };
            // A player in the room gets a note before the name, and a Jam sharer also gets the
            // note and "Jam" after it.
            assertEquals("\u266A Bob \u266A Jam", tabName(g, tab, "Bob", BOB).getString());
            assertEquals("\u266A Alex", tabName(g, tab, "Alex", g.mc().getUser().getProfileId()).getString(), "oneself too");
            // A random id is never in the room, so the vanilla name passes through unchanged.
            assertEquals("Carol", tabName(g, tab, "Carol", UUID.randomUUID()).getString(), "no mod, no badge");

            // Name plate: extraction, then the name tag submit, each followed by its handler.
            AvatarRendererMixin avatar = new AvatarRendererMixin() {
            };
            // The remote player carries BOB's id, which is what lets Badges find his track in the
            // relay snapshot.
            RemotePlayer player = new RemotePlayer(g.mc().level, new GameProfile(BOB, "Bob"));
            player.setPos(0.5, 64, 6.5);
            AvatarRenderer renderer = new AvatarRenderer();
            AvatarRenderState state = new AvatarRenderState();
            renderer.extractRenderState(player, state, 1f);
            // The vanilla extraction runs first and the handler second, in the same order as the
            // handler's TAIL injection, so the handler sees a filled state.
            call(avatar, "lyricshud$extract", player, state, 1f, new CallbackInfo("extractRenderState", false));
            assertEquals("\u266A Bob", state.nameTag.getString());

            Camera camera = g.mc().gameRenderer.getMainCamera();
            SubmitNodeCollector submits = new SubmitNodeCollector(camera.position());
            PoseStack pose = new PoseStack();
            // The pose is moved to Bob's offset from the camera, so both submits are placed
            // relative to the camera.
            var rel = player.position().subtract(camera.position());
            pose.translate(rel.x, rel.y, rel.z);
            CameraRenderState cam = new CameraRenderState();
            cam.orientation.set(camera.rotation());
            renderer.submitNameDisplay(state, pose, submits, cam);
            // The vanilla name submit comes before the handler, so the submit list holds the name
            // at index 0 and the track line at index 1.
            call(avatar, "lyricshud$submitTrackLine", state, pose, submits, cam, new CallbackInfo("submitNameDisplay", false));
            List<SubmitNodeCollector.Submit> s = submits.submits();
            // The track line reads "♪ Jam · artist – title", built from Bob's shared track.
            assertEquals(List.of("\u266A Bob", "\u266A Jam \u00B7 Mira Vale \u2013 Copper Skyline"), s.stream().map(SubmitNodeCollector.Submit::what).toList());
            assertTrue(s.get(1).at().y > s.get(0).at().y, "the track line hangs above the name");

            // The flag is changed on the live config, and the next handler call already returns
            // the plain name without any tick in between.
            g.hud().config.showBadges = false;
            assertEquals("Bob", tabName(g, tab, "Bob", BOB).getString());
        }
    }

    @Test
    void theFriendsPageQueuesSharesAJamAndListensAlong(@TempDir Path dir) throws Exception {
        try (Game g = start(dir)) {
            // Bob shares the song 100 s in; Alex plays it 10 s in.
            RelayClient bob = Game.friend("Bob", "friends.example.net", 25565);
            g.until(() -> bob.snapshot().connected());
            // Bob is 100 s into the song and the player will be 10 s in, so listening along has to
            // seek forward about 90 s.
            bob.send(Protocol.state(new Protocol.Track(Game.SYNCED.title(), Game.SYNCED.artist(), Game.SYNCED.album(),
                    Game.SYNCED.durationMs(), null), 100_000, true, null, null));
            g.play(Game.SYNCED, true, 10_000);
            g.run("join friends.example.net");
            g.until(() -> Friends.get().snapshot().player(BOB) != null);
            g.run("key ;");
            g.run("click Friends");

            g.run("click + Queue");
            // "+ Queue" has to round-trip through the relay, so the test waits until Bob's
            // snapshot shows one entry with the song's title.
            g.until(() -> bob.snapshot().queue().size() == 1);
            assertEquals(Game.SYNCED.title(), bob.snapshot().queue().getFirst().track().title());
            // The Remove button is only drawn once the queued entry has come back to the player's
            // own page.
            g.until(() -> g.labels().contains("Remove"));
            g.run("click Remove");
            g.until(() -> bob.snapshot().queue().isEmpty());

            // "Share my Jam" takes its link from the clipboard, so the clipboard is set first.
            g.run("clipboard https://open.spotify.com/socialsession/AbCdEf123456");
            g.run("click Share my Jam");
            g.until(() -> bob.snapshot().player(ALEX) != null && bob.snapshot().player(ALEX).hasJam());
            // Both sides are compared after JamLink.normalize, so the test passes whatever form of
            // the link the relay carries.
            assertEquals("https://open.spotify.com/socialsession/AbCdEf123456", JamLink.normalize(bob.snapshot().player(ALEX).jam()));

            g.run("click Listen");
            g.until(() -> g.texts().contains("Listening with Bob · In sync"));
            String media = Files.readString(Path.of(System.getenv("LYRICSHUD_MEDIA")));
            // The regex pulls the positionMs value out of the media file. The accepted range of
            // 100 000 to 130 000 allows Bob's start of 100 s plus up to 30 s spent ticking.
            long pos = Long.parseLong(media.replaceAll("(?s).*positionMs=(\\d+).*", "$1"));
            assertTrue(pos > 100_000 && pos < 130_000, "seeked to Bob's position: " + pos);
        }
    }

    @Test
    void addMySongWaitsForTheShareTicksLookupInFlight(@TempDir Path dir) throws Exception {
        try (Game g = start(dir)) {
            RelayClient bob = Game.friend("Bob", "share.example.net", 25565);
            g.until(() -> bob.snapshot().connected());
            // With shareListening on, the share ticks look up the playing song on the relay's
            // worker, and this test needs such a lookup to be in flight.
            g.hud().config.shareListening = true;
            g.run("join share.example.net");
            g.until(() -> Friends.get().snapshot().player(BOB) != null);
            g.run("key ;");
            g.run("click Friends ▸"); // unless the editor reopened on the Friends page
            // The relay's worker is held while the song starts, so the share tick's lookup of it
            // is still in flight when "Add my song" runs.
            Field relay = Friends.class.getDeclaredField("relay");
            relay.setAccessible(true);
            CountDownLatch hold = new CountDownLatch(1);
            ((RelayClient) relay.get(Friends.get())).exec.execute(() -> {
                try { hold.await(); } catch (InterruptedException ignored) {}
            });
            g.play(Game.SYNCED, true, 10_000);
            // The 600 ms sleep gives a share tick time to start its lookup, which then stays stuck
            // behind the held task.
            Thread.sleep(600);
            g.run("click Add my song");
            // The worker is released only after the click, so "Add my song" ran while the lookup
            // was still pending, and Bob must still end up with exactly one queued entry.
            hold.countDown();
            g.until(() -> bob.snapshot().queue().size() == 1);
            assertEquals(Game.SYNCED.title(), bob.snapshot().queue().getFirst().track().title());
        }
    }

    /** The tab list's name for a player, then the handler at its return. */
    private static Component tabName(Game g, PlayerTabOverlayMixin tab, String name, UUID id) throws Exception {
        // The vanilla display name is wrapped in a returnable callback, as a return injection
        // would receive it. The handler may replace it, so the result is read back from cir rather
        // than from the tab list.
        PlayerInfo info = new PlayerInfo(new GameProfile(id, name));
        CallbackInfoReturnable<Component> cir = new CallbackInfoReturnable<>("getNameForDisplay", true,
                g.mc().gui.getTabList().getNameForDisplay(info));
        call(tab, "lyricshud$badge", info, cir);
        return cir.getReturnValue();
    }

    private static void call(Object mixin, String handler, Object... args) throws Exception {
        // Handlers are matched by name only, so the first declared method with that name is taken
        // and argument types must line up with args. setAccessible is needed because the handlers
        // are private.
        Method m = Arrays.stream(mixin.getClass().getSuperclass().getDeclaredMethods())
                .filter(x -> x.getName().equals(handler)).findFirst().orElseThrow();
        m.setAccessible(true);
        m.invoke(mixin, args);
    }

    private static Status status() {
        return Friends.get().snapshot().status();
    }

    private static UUID uuid(String name) {
        // The id is the name-based UUID of "OfflinePlayer:" plus the name. The tests rely on ALEX
        // being the id under which the relay and the friend clients see the game's own player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Game start(Path dir) {
        // The dev key is a JVM-wide system property and is set before Game is built, so it stays
        // set for every later test in the same JVM.
        System.setProperty("lyricshud.devKey", "test");
        return new Game(dir, "--username", "Alex");
    }
}
