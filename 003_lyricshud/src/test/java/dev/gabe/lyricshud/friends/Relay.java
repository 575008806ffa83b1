/*
 * Test helper: a friends relay on a loopback port, speaking the relay side of Protocol. It
 * challenges each connection, answers hello with a welcome listing the given players, and records
 * what happened as lines ("open <path>", "hello <json>", "close").
 */
package dev.gabe.lyricshud.friends;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class Relay extends WebSocketServer {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final String playersJson;

    /** playersJson: the "players" array of the welcome. */
    public Relay(String playersJson) throws Exception {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.playersJson = playersJson;
        setReuseAddr(true);
        start();
        for (int i = 0; i < 100 && getPort() == 0; i++) Thread.sleep(20);
        System.setProperty("lyricshud.relay", "ws://127.0.0.1:" + getPort());
    }

    /** The next event starting with prefix within ms, skipping others; null when none came. */
    String next(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.startsWith(prefix)) return e;
        }
        return null;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        events.add("open " + handshake.getResourceDescriptor());
        conn.send("{\"type\":\"challenge\",\"serverId\":\"relay-test\"}");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        if (!message.contains("\"hello\"")) return;
        events.add("hello " + message);
        UUID you = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        conn.send("{\"type\":\"welcome\",\"you\":{\"uuid\":\"" + you + "\",\"name\":\"Player\"},\"players\":"
                + playersJson + ",\"queue\":[]}");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        events.add("close");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
