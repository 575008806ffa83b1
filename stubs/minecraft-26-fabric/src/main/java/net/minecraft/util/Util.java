/*
 * Stand-in for Minecraft 26.x's Util: the platform helper that opens links in the user's browser
 * or app. There is no desktop here, so it logs the link it was given.
 */
package net.minecraft.util;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Miscellaneous game helpers. */
public final class Util {
    private static final Logger LOG = LoggerFactory.getLogger("minecraft");
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** The operating system. */
    public static final class OS {
        public void openUri(URI uri) {
            LOG.info("Opening link {}", uri);
        }
    }
}
