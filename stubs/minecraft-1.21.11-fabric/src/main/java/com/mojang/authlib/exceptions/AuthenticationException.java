/*
 * Stand-in for authlib's AuthenticationException: a sign-in request was refused.
 */
package com.mojang.authlib.exceptions;

/** The session service refused a request. */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
