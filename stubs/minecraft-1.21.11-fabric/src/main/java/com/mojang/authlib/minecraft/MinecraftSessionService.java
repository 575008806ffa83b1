/*
 * Stand-in for authlib's MinecraftSessionService: the sign-in service a client asks to join a
 * server session before a server (or the friends relay) may check it.
 */
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.UUID;

/** The session service the client joins server sessions through. */
public interface MinecraftSessionService {
    /** Records that this account joins the server with the given id; throws when refused. */
    void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException;
}
