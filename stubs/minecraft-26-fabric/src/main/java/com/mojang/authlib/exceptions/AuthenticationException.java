/*
 * Stand-in for authlib's AuthenticationException: a sign-in or session call failed.
 */
package com.mojang.authlib.exceptions;

/** A sign-in or session call failed. */
public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
