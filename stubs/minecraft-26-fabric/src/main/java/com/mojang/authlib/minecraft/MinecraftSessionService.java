/*
 * Stand-in for authlib's Minecraft session service. Sign-in is not rebuilt here: joining a server
 * session is refused the way it is when the sign-in service cannot be reached.
 */
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.exceptions.AuthenticationUnavailableException;

import java.util.UUID;

/** The account service a client joins a server's session through. */
public class MinecraftSessionService {
    /** Always refuses: there is no sign-in service to reach. */
    public void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException {
        throw new AuthenticationUnavailableException("Cannot contact authentication server");
    }
}
