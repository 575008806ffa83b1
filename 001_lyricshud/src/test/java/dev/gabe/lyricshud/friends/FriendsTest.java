/*
 * Friends: the room follows the multiplayer server (one room per server, none in a world of one's
 * own or after leaving), and once the relay has welcomed the player, the tab list and name plates
 * of players in the room carry badges through the two mixins. A small relay on loopback stands in
 * for the real one, reached in dev mode as the mod allows.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.mixin.AvatarRendererMixin;
import dev.gabe.lyricshud.mixin.PlayerTabOverlayMixin;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class FriendsTest {
    private static final UUID BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
    private Relay relay;

    @AfterEach
    void stopRelay() throws InterruptedException {
        relay.stop(1000);
    }

    @Test
    void eachServerHasItsOwnRoom(@TempDir Path dir) throws Exception {
        try (Game g = start(dir, "[]")) {
            g.run("tick 10");
            assertTrue(relay.rooms.isEmpty(), "a world of one's own has no room");
            g.run("join play.example.net:25565");
            waitFor(g, () -> Friends.get().snapshot().connected());
            assertEquals(List.of("/v1/room/" + RoomKey.of("play.example.net", 25565)), relay.rooms);

            g.run("join PLAY.Example.net");
            g.run("tick 10");
            assertEquals(1, relay.rooms.size(), "the same server by another spelling keeps the room");
            g.run("join other.example.net:25570");
            waitFor(g, () -> relay.rooms.size() == 2 && Friends.get().snapshot().connected());
            assertEquals("/v1/room/" + RoomKey.of("other.example.net", 25570), relay.rooms.get(1));

            g.run("leave");
            waitFor(g, () -> Friends.get().snapshot().status() == FriendsSnapshot.Status.OFF);
            g.run("join lan.example.net lan");
            g.run("tick 10");
            assertEquals(2, relay.rooms.size(), "a LAN world has no room");
            g.hud().config.friendsEnabled = false;
            g.run("join third.example.net");
            g.run("tick 10");
            assertEquals(2, relay.rooms.size(), "friends off: no room");
        }
    }

    @Test
    void playersInTheRoomGetBadgesInTheTabListAndOnNamePlates(@TempDir Path dir) throws Exception {
        String bob = "[{\"uuid\":\"" + BOB + "\",\"name\":\"Bob\",\"playing\":true,\"positionMs\":1000,"
                + "\"track\":{\"title\":\"Title\",\"artist\":\"Artist\",\"durationMs\":200000},"
                + "\"jam\":\"https://open.spotify.com/socialsession/AbCdEf123456\"}]";
        try (Game g = start(dir, bob)) {
            g.run("join play.example.net");
            waitFor(g, () -> Friends.get().snapshot().connected());
            g.run("tick");
            // Someone here shares and the player does not yet: one toast offers it, remembered in the config.
            assertEquals("Lyrics HUD friends", g.mc().gui.toastManager().toasts().getFirst().title().getString());
            assertTrue(g.hud().config.shareToastShown);

            PlayerTabOverlayMixin tab = new PlayerTabOverlayMixin() {
            };
            assertEquals("\u266A Bob \u266A Jam", tabName(g, tab, "Bob", BOB).getString());
            assertEquals("\u266A Alex", tabName(g, tab, "Alex", g.mc().getUser().getProfileId()).getString(), "oneself too");
            assertEquals("Carol", tabName(g, tab, "Carol", UUID.randomUUID()).getString(), "no mod, no badge");

            // Name plate: extraction, then the name tag submit, each followed by its handler.
            AvatarRendererMixin avatar = new AvatarRendererMixin() {
            };
            RemotePlayer player = new RemotePlayer(g.mc().level, new GameProfile(BOB, "Bob"));
            player.setPos(0.5, 64, 6.5);
            AvatarRenderer renderer = new AvatarRenderer();
            AvatarRenderState state = new AvatarRenderState();
            renderer.extractRenderState(player, state, 1f);
            call(avatar, "lyricshud$extract", player, state, 1f, new CallbackInfo("extractRenderState", false));
            assertEquals("\u266A Bob", state.nameTag.getString());

            Camera camera = g.mc().gameRenderer.getMainCamera();
            SubmitNodeCollector submits = new SubmitNodeCollector(camera.position());
            PoseStack pose = new PoseStack();
            var rel = player.position().subtract(camera.position());
            pose.translate(rel.x, rel.y, rel.z);
            CameraRenderState cam = new CameraRenderState();
            cam.orientation.set(camera.rotation());
            renderer.submitNameDisplay(state, pose, submits, cam);
            call(avatar, "lyricshud$submitTrackLine", state, pose, submits, cam, new CallbackInfo("submitNameDisplay", false));
            List<SubmitNodeCollector.Submit> s = submits.submits();
            assertEquals(List.of("\u266A Bob", "\u266A Jam \u00B7 Artist \u2013 Title"), s.stream().map(SubmitNodeCollector.Submit::what).toList());
            assertTrue(s.get(1).at().y > s.get(0).at().y, "the track line hangs above the name");

            g.hud().config.showBadges = false;
            assertEquals("Bob", tabName(g, tab, "Bob", BOB).getString());
        }
    }

    /** The tab list's name for a player, then the handler at its return. */
    private static Component tabName(Game g, PlayerTabOverlayMixin tab, String name, UUID id) throws Exception {
        PlayerInfo info = new PlayerInfo(new GameProfile(id, name));
        CallbackInfoReturnable<Component> cir = new CallbackInfoReturnable<>("getNameForDisplay", true,
                g.mc().gui.getTabList().getNameForDisplay(info));
        call(tab, "lyricshud$badge", info, cir);
        return cir.getReturnValue();
    }

    private static void call(Object mixin, String handler, Object... args) throws Exception {
        Method m = Arrays.stream(mixin.getClass().getSuperclass().getDeclaredMethods())
                .filter(x -> x.getName().equals(handler)).findFirst().orElseThrow();
        m.setAccessible(true);
        m.invoke(mixin, args);
    }

    private Game start(Path dir, String players) throws InterruptedException {
        relay = new Relay(players);
        relay.start();
        relay.started.await();
        System.setProperty("lyricshud.relay", "ws://127.0.0.1:" + relay.getPort());
        System.setProperty("lyricshud.devKey", "test");
        return new Game(dir, "--username", "Alex");
    }

    private static void waitFor(Game g, BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) g.run("tick");
        assertTrue(done.getAsBoolean(), "gave up waiting: " + Friends.get().snapshot().statusLine(System.currentTimeMillis()));
    }

    /** A relay that challenges, then welcomes whoever says hello into a room with {@code players}. */
    private static final class Relay extends WebSocketServer {
        final List<String> rooms = new CopyOnWriteArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);
        private final String players;

        Relay(String players) {
            super(new InetSocketAddress("127.0.0.1", 0));
            this.players = players;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            rooms.add(handshake.getResourceDescriptor());
            conn.send("{\"type\":\"challenge\",\"serverId\":\"x\"}");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            var hello = JsonParser.parseString(message).getAsJsonObject();
            if (!hello.get("type").getAsString().equals("hello")) return;
            String name = hello.get("name").getAsString();
            UUID you = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            conn.send("{\"type\":\"welcome\",\"you\":{\"uuid\":\"" + you + "\",\"name\":\"" + name + "\"},\"players\":"
                    + players + ",\"queue\":[]}");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
