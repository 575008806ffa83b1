/*
 * Starts one web stand-in for the whole test JVM on 127.0.0.2, with its files in target/test-web,
 * where the surefire argLine points the hosts file and the trust store.
 */
package dev.gabe.lyricshud.web;

import java.nio.file.Path;

/** The test JVM's web stand-in. */
final class TestWeb {
    static final String BIND = "127.0.0.2";
    private static Relay relay;

    private TestWeb() {}

    /** Starts it on first use; later calls get the same one. */
    static synchronized Relay get() throws Exception {
        if (relay == null) relay = WebStandIn.start(Catalogue.load(Path.of("data")), BIND, 443, 0, Path.of("target", "test-web"));
        return relay;
    }
}
