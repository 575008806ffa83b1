/*
 * Stand-in for authlib's GameProfile: a player's account id and name.
 */
package com.mojang.authlib;

import java.util.UUID;

/** An account: its UUID and its name. */
public record GameProfile(UUID id, String name) {
}
