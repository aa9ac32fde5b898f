/*
 * Gson-mapped feed entry that is either a user post or a podcast episode, answering the
 * AbstractFeedObject accessors by falling back across its own fields, the user member and the
 * podcast member. isPodcast decides which member and image the avatar and image getters use. getId
 * substitutes a SHA1 of the audio URL when the payload has no id, and played state is looked up
 * outside the object by that id.
 */
package com.brisatix.objects;

import com.google.gson.annotations.SerializedName;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.PlayedEpisodesHelper;

import java.text.ParseException;
import java.util.Date;

public class FeedObject extends AbstractFeedObject {

    /**
     * Boxed so a missing kind stays null and isPodcast falls back to a member's kind; any non-zero
     * value means podcast.
     */
    public Integer kind;

    public String _id;
    public String title;
    public String description;

    @SerializedName("share_link")
    public String shareUrl;

    public MemberObject user; //used to get info about yapp's owner

    @SerializedName("likes_number")
    public int lovedCount;

    @SerializedName("comments_number")
    public int commentsCounter;

    public MemberObject podcast; //used to get info about podcast's owner

    public String duration;
    @SerializedName("published_at")
    public String publishedAt;

    @SerializedName("is_hearted")
    public boolean isHearted;

    @SerializedName("audio_url")
    public String mp3Url;

    public String author;

    @SerializedName("photo_url")
    public String image;

    @SerializedName("file_size")
    public Float fileSize;

    @SerializedName("size_fetched")
    public boolean sizeFetched;

    public String formattedDate = null;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * For a podcast: the podcast owner's avatar, else the entry's own photo, else ""; otherwise
     * the user's avatar or "". A chosen member with neither image URL still yields null.
     */
    @Override
    public String getAvatarImageUrl() {
        if (isPodcast()) {
            return podcast != null ? podcast.getAvatar() : image == null ? "" : image;
        } else {
            return user != null ? user.getAvatar() : "";
        }
    }

    @Override
    public int getLikesCount() {
        return lovedCount;
    }

    @Override
    public int getCommentsCount() {
        return commentsCounter;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * Looks up getId in the PlayedEpisodesHelper singleton, so an entry without _id is tracked
     * under the hash of its audio URL.
     */
    public boolean isPlayed() {
        return PlayedEpisodesHelper.getInstance().isPlayed(getId());
    }

    /**
     * Precedence is the entry's own kind, then the podcast owner's kind, then the user's kind;
     * with none present it is not a podcast. Example: kind null and podcast.kind 1 gives true even
     * when user.kind is 0.
     */
    @Override
    public boolean isPodcast() {
        if (kind != null) {
            return kind != 0;
        } else if (podcast != null) {
            return podcast.kind != 0;
        } else {
            return user != null && user.kind != 0;
        }
    }

    @Override
    public String getId() {
        // Entries without _id get an id computed by Utilities.SHA1 from mp3Url, so two such
        // entries with the same audio URL share an id.
        return _id == null ? Utilities.SHA1(mp3Url) : _id;
    }

    @Override
    public String getAudioFileUrl() {
        return mp3Url;
    }

    /**
     * An empty author string counts as missing and falls through to the user's name, then the
     * podcast owner's name, then "".
     */
    @Override
    public String getAuthor() {
        if (author != null && !author.isEmpty()) {
            return author;
        } else if (user != null) {
            return user.getName();
        } else if (podcast != null) {
            return podcast.getName();
        } else {
            return "";
        }
    }

    @Override
    public Float getFileSize() {
        return fileSize;
    }

    /**
     * Prefers the post owner; a podcast entry without a user returns the podcast member, which may
     * be null too.
     */
    @Override
    public MemberObject getUser() {
        return user != null ? user : podcast;
    }

    @Override
    public String getYappImage() {
        // jeżeli to jest podcast i podcast zawiera info to zwracam podcast.avatar
        if(isPodcast() && podcast != null){
            return podcast.getAvatar();
        }
        // Reached for posts, or podcasts lacking podcast info: the entry's own non-empty photo,
        // and only then the avatar from getAvatarImageUrl.
        if(image != null && !image.isEmpty()) {
            return image;
        }
        return getAvatarImageUrl();
    }

    /**
     * True exactly when getYappImage would return the entry's own photo rather than a podcast
     * avatar or the getAvatarImageUrl fallback.
     */
    @Override
    public boolean withImage() {
        return (!isPodcast() || podcast == null) && image != null && !image.isEmpty();
    }

    @Override
    public String getPublishTime() {
        // The formatted date is cached on first success; a missing date or a parse failure returns
        // "" and is retried on the next call.
        if (formattedDate == null) {
            Date date = null;
            try {
                if (publishedAt != null)
                    date = Utilities.sdf.parse(publishedAt);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date == null) {
                return "";
            }

            // Once set, later calls return this string without reparsing, so a later change to
            // publishedAt is not reflected.
            formattedDate = Utilities.dateFormatToShow.format(date);
        }

        return formattedDate;
    }

    @Override
    public boolean isLoved() {
        return isHearted;
    }
}
