/*
 * Gson-mapped user or podcast profile that serves as a list item, as the owner of posts and
 * comments, and inside sessions. Several private fields are read only through accessors that
 * choose between alternatives: getAvatar prefers img_url over avatar_url, getName prefers artist
 * over username, and equals and hashCode key on _id alone.
 */
package com.brisatix.objects;

import com.google.gson.annotations.SerializedName;

public class MemberObject implements ListItem {

    public boolean selected = false;

    /**
     * Zero for a plain user; FeedObject treats any non-zero value as a podcast.
     */
    public int kind = 0;

    private String _id;

    private String artist;
    public String login;

    @SerializedName("followers_count")
    public int followersCount;

    @SerializedName("following_count")
    public int followingCount;

    @SerializedName("episodes_count")
    public int episodesCount;

    public String name;

    @SerializedName("is_following")
    public boolean isFollowing;

    @SerializedName("avatar_url")
    private String avatar;

    @SerializedName("img_url")
    private String image;

    @SerializedName("unread")
    public int notificationCounter;

    public String title;
    public String description;

    @SerializedName("about_me")
    public String aboutMe = "";

    public String email;
    public String password;
    public String status;

    @SerializedName("itunes_id")
    public String itunesId;

    public boolean blockedByMe;

    @SerializedName("blocked_me")
    public boolean blockedMe;

    public boolean anonymous = false;

    public int downloadedNotListenedEpisodes = 0;
    public int downloadedEpisodes = 0;

    @SerializedName("sync_with_itunes")
    public String syncWithItunes;

    @SerializedName("notifications_enabled")
    public boolean notificationsEnabled;

    public SettingsObject settings;

    private String username;

    public MemberObject() {

    }

    /**
     * Builds a minimal member from a mention: only id and username are set, so getName returns the
     * username and getAvatar returns null.
     */
    public MemberObject(MentionObject mention) {
        setId(mention.id);
        username = mention.username;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    /**
     * Matches by id alone; a member without an id equals only itself. hashCode follows the same
     * id, so hash collections treat equal members as the same.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MemberObject && this.getId() != null) {
            return this.getId().equals(((MemberObject) obj).getId());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : super.hashCode();
    }

    /**
     * img_url wins over avatar_url; the result is null only when both are absent.
     */
    public String getAvatar() {
        return image != null ? image : avatar;
    }

    /**
     * artist wins over username; with neither set it returns null, which toString passes on
     * unchanged.
     */
    public String getName() {
        return artist != null ? artist : username;
    }

    public String toString() {
        return getName();
    }
}
