package com.brisatix.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The errors sent with a false status, keyed by the field they belong to (login, password, email,
 * username, general)
 */
public class ErrorResponse {

    /**
     * Never null, in the order the server sent them.
     */
    public Map<String, String> errors;

    public ErrorResponse(Map<String, String> errors) {
        // A missing errors field becomes an empty map, so callers can iterate without a null
        // check.
        this.errors = errors != null ? errors : new LinkedHashMap<String, String>();
    }
}
