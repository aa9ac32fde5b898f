/*
 * Gson mapping of one comment, with text or audio URL, author, mentions and relative time;
 * canDelete allows deletion only when the author's id matches the given member's.
 */
package com.brisatix.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentObject {

    public String _id;

    public String content;

    @SerializedName("audio_url")
    public String audioUrl;

    public MemberObject user;

    public List<MentionObject> mentions;

    public long duration;

    @SerializedName("time_ago")
    public String timeAgo;

    public boolean uploadingComment = false;

    /**
     * Expects user and its id to be non-null; a given member with a null id simply gives false.
     */
    public boolean canDelete(MemberObject member) {
        return user.getId().equals(member.getId());
    }

}
