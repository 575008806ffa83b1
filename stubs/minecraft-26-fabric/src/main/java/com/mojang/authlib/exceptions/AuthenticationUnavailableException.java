/*
 * Stand-in for authlib's AuthenticationUnavailableException: the sign-in service could not be
 * reached.
 */
package com.mojang.authlib.exceptions;

/** The sign-in service could not be reached. */
public class AuthenticationUnavailableException extends AuthenticationException {
    public AuthenticationUnavailableException(String message) {
        super(message);
    }
}
