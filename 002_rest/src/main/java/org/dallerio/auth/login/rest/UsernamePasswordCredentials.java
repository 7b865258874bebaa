package org.dallerio.auth.login.rest;

/**
 * Mutable bean filled from the JSON request body through its setters; a field the request omits
 * stays null.
 */
public class UsernamePasswordCredentials {

    private String username;

    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
