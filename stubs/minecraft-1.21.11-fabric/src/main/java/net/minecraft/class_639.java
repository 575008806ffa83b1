/*
 * Stand-in for Minecraft 1.21.11's ServerAddress (intermediary class_639): host and port parsed
 * from an address as typed, port 25565 when none is given.
 */
package net.minecraft;

/** A server address. */
public final class class_639 {
    private final String host;
    private final int port;

    private class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Parses "host", "host:port" or "[v6]:port"; an unreadable one is server.invalid. */
    public static class_639 method_2950(String address) {
        try {
            String host = address;
            int port = 25565;
            int colon = address.lastIndexOf(':');
            boolean v6 = address.startsWith("[");
            if (colon > 0 && (v6 ? address.lastIndexOf(']') < colon : address.indexOf(':') == colon)) {
                host = address.substring(0, colon);
                port = Integer.parseInt(address.substring(colon + 1));
            }
            if (v6) host = host.substring(1, host.length() - 1);
            if (host.isEmpty() || port < 0 || port > 65535) throw new IllegalArgumentException(address);
            return new class_639(host, port);
        } catch (RuntimeException e) {
            return new class_639("server.invalid", 25565);
        }
    }

    public String method_2952() {
        return host;
    }

    public int method_2954() {
        return port;
    }
}
