/*
 * Stand-in for Minecraft 1.21.11's User (intermediary class_320): the signed-in account; here an
 * offline account.
 */
package net.minecraft;

import java.util.UUID;

/** The player's account. */
public final class class_320 {
    private final String name;
    private final UUID id;
    private final String accessToken;

    public class_320(String name, UUID id, String accessToken) {
        this.name = name;
        this.id = id;
        this.accessToken = accessToken;
    }

    public String method_1676() {
        return name;
    }

    public UUID method_44717() {
        return id;
    }

    public String method_1674() {
        return accessToken;
    }
}
