/*
 * Stand-in for authlib's YggdrasilMinecraftSessionService. Sign-in is not rebuilt here, and the
 * real session server is out of reach, so every join is refused the way an unreachable service
 * refuses it.
 */
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.exceptions.AuthenticationUnavailableException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.util.UUID;

/** The session service of an offline client: the sign-in server cannot be reached. */
public final class YggdrasilMinecraftSessionService implements MinecraftSessionService {
    @Override
    public void joinServer(UUID profileId, String authenticationToken, String serverId)
            throws AuthenticationUnavailableException {
        throw new AuthenticationUnavailableException("Cannot contact authentication server");
    }
}
