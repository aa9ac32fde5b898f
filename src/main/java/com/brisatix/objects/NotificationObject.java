/*
 * Gson mapping of one notification: type, content, episode, author, relative and absolute time and
 * a displayed flag; JSON "_id" fills id, other keys match field names.
 */
package com.brisatix.objects;

import com.google.gson.annotations.SerializedName;

public class NotificationObject {

    public String type;

    @SerializedName("_id")
    public String id;

    public String content;

    public String episode;

    @SerializedName("time_ago")
    public String timeAgo;

    public boolean displayed;

    public MemberObject author;

    public String date;

}
