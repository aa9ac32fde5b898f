/*
 * Declares the accessors that list and player code read from a feed entry, whether a podcast
 * episode or a user post. It is Serializable, and as a ListItem it can share one list with other
 * item types.
 */
package com.brisatix.objects;

import java.io.Serializable;

/**
 * Helpful abstracted yapp/podcast object
 *
 */
public abstract class AbstractFeedObject implements Serializable, ListItem {
    public abstract String getTitle();
    public abstract String getDescription();
    public abstract String getAvatarImageUrl();
    public abstract int getLikesCount();
    public abstract int getCommentsCount();
    public abstract boolean isPlayed();
    public abstract String getDuration();
    public abstract boolean isPodcast();
    public abstract String getId();
    public abstract String getAudioFileUrl();
    public abstract String getAuthor();
    /**
     * Boxed, so an implementation can return null when no size is known.
     */
    public abstract Float getFileSize();
    public abstract MemberObject getUser();
    public abstract String getYappImage();
    public abstract String getPublishTime();
    public abstract boolean isLoved();
    public abstract boolean withImage();
}
