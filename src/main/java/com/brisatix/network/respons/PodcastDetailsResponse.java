/*
 * Gson target for a podcast or member page; the two block flags map snake_case keys and stay false
 * when they are absent.
 */
package com.brisatix.network.respons;

import com.google.gson.annotations.SerializedName;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;

public class PodcastDetailsResponse {


    public FeedObject[] episodes;
    public MemberObject podcast;
    public MemberObject user;
    @SerializedName("blocked_by_me")
    public boolean blockedByMe;
    @SerializedName("blocked_me")
    public boolean blockedMe;

}
