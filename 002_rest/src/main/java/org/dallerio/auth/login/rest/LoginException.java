package org.dallerio.auth.login.rest;

/**
 * Unchecked, so it can be thrown without being declared.
 */
public class LoginException extends RuntimeException {

    public LoginException(String message) {
        super(message);
    }
}
