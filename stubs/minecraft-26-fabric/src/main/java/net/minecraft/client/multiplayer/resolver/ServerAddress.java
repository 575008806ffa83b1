/*
 * Stand-in for Minecraft 26.x's ServerAddress: a server address split into host and port, the port
 * 25565 when not given, IPv6 hosts in brackets.
 */
package net.minecraft.client.multiplayer.resolver;

/** Host and port of a server. */
public final class ServerAddress {
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", 25565);

    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String address) {
        if (address == null) return INVALID;
        String a = address.strip();
        String host = a;
        String port = null;
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            if (close < 0) return INVALID;
            host = a.substring(1, close);
            if (close + 1 < a.length()) {
                if (a.charAt(close + 1) != ':') return INVALID;
                port = a.substring(close + 2);
            }
        } else if (a.indexOf(':') >= 0) {
            if (a.indexOf(':') != a.lastIndexOf(':')) return INVALID;
            host = a.substring(0, a.indexOf(':'));
            port = a.substring(a.indexOf(':') + 1);
        }
        if (host.isEmpty()) return INVALID;
        try {
            // An empty port, as in "host:", gives INVALID here, and so does port 0; Guava's
            // HostAndPort, which the game's parser is built on, reads "host:" as having no port
            // and so falls back to 25565, and it accepts port 0.
            int p = port == null ? 25565 : Integer.parseInt(port);
            return p < 1 || p > 65535 ? INVALID : new ServerAddress(host, p);
        } catch (NumberFormatException e) {
            return INVALID;
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
