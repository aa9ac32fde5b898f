/*
 * JSON body for posting a text comment: the comment text plus the members mentioned in it.
 */
package com.brisatix.network.request_objects;

import com.brisatix.objects.MentionObject;

import java.util.List;

public class TextCommentRequest {


    public String content;
    public List<MentionObject> mentions;

    public TextCommentRequest() {

    }

    public TextCommentRequest(String text, List<MentionObject> mentionObjects) {
        this.content = text;
        this.mentions = mentionObjects;
    }
}
