package com.brisatix.objects;

/**
 * A member named with @username in a comment
 */
public class MentionObject {

    public String id;
    public String username;

    /**
     * Gives an empty mention; id and username stay null until set.
     */
    public MentionObject() {

    }

    public MentionObject(String id, String username) {
        this.id = id;
        this.username = username;
    }
}
