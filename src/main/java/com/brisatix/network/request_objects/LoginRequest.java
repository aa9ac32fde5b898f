package com.brisatix.network.request_objects;

/**
 * Serialized as the request body of login.
 */
public class LoginRequest {

    /**
     * The field names become the JSON keys, so renaming them changes the request.
     */
    public String login;
    public String password;

    public LoginRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
