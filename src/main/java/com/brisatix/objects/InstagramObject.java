/*
 * Pairs an access token with an id; the no-argument constructor leaves both null.
 */
package com.brisatix.objects;

public class InstagramObject {

    public String accessToken;
    public String id;

    public InstagramObject() {

    }

    public InstagramObject(String accessToken, String id) {
        this.accessToken = accessToken;
        this.id = id;
    }

}
