/*
 * Stand-in for authlib's GameProfile: a player's account id and name.
 */
package com.mojang.authlib;

import java.util.UUID;

/** A player account: id and name. */
public record GameProfile(UUID id, String name) {
}
