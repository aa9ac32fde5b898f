package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.base.BaseActivity;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.LikesHelper;
import com.brisatix.utilities.helpers.TextHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Episode row of the feed, profile and uploads/downloads lists: author, title, optional image,
 * publish time, duration, likes and comments, and the download state. Taps go to the callbacks
 * the list hands in: the row opens the episode, the author its profile, and the buttons the
 * comments and sharing. While attached it listens for likes of its episode made elsewhere.
 */
@EViewGroup(R.layout.widget_single_feed_item)
public class SingleFeedItemWidget extends RelativeLayout implements LikesHelper.LikesCallbacks {
    @ViewById
    protected LinearLayout root;

    @ViewById
    protected ImageView avatar;

    @ViewById
    protected TextView author;

    @ViewById
    protected TextView title;

    @ViewById
    protected ImageView image;

    @ViewById
    protected TextView publishTime;

    @ViewById
    protected TextView duration;

    @ViewById
    protected ImageView likeIcon;

    @ViewById
    protected TextView likesCounter;

    @ViewById
    protected ImageButton commentsBtn;

    @ViewById
    protected TextView commentsCounter;

    @ViewById
    protected ImageButton shareBtn;

    @ViewById
    protected SingleItemDownloadWidget downloadState;

    private FeedObject feed;
    private BaseActivity.BaseCallbacks callbacks;

    public SingleFeedItemWidget(Context context) {
        super(context);
    }

    public SingleFeedItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleFeedItemWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Views are bound only here, and setData may come before or after this, so both sides check
     * before filling.
     */
    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);

        // Built in code without params, a RecyclerView would give the row wrap_content width.
        if (getLayoutParams() == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // setData ran before the views were bound, so the row is filled now.
        if (feed != null)
            fillView();
    }

    /**
     * Rows are recycled, so every view is set again for the new episode. The touch listener
     * belongs to the swipeable rows' contract; this row does not swipe, so it is not used and may
     * be null.
     */
    public void setData(FeedObject feed, BaseActivity.BaseCallbacks callbacks, ObservableListView.TouchableListViewListener touchListener) {
        // Leaves the previous episode's listeners before switching, or a recycled row would keep
        // taking that episode's like changes.
        listenForLikes(false);
        this.feed = feed;
        this.callbacks = callbacks;
        // Listens only while attached; otherwise onAttachedToWindow adds the listener later.
        listenForLikes(isAttachedToWindow());

        // title is null until the views are bound; init fills the row then.
        if (title != null)
            fillView();
    }

    private void fillView() {
        author.setText(feed.getAuthor());
        title.setText(TextHelper.getSmiledText(getContext(), feed.getTitle()));
        // Played episodes are greyed out.
        title.setTextColor(getResources().getColor(feed.isPlayed() ? R.color.gray_text_color : R.color.black_text_color));
        publishTime.setText(feed.getPublishTime());

        // With no duration, or a null parse result, the text is left empty.
        Integer seconds = feed.getDuration() != null ? Utilities.getDurationFromString(feed.getDuration()) : null;
        duration.setText(seconds != null ? Utilities.formatAudioDuration(seconds) : "");

        likeIcon.setImageResource(feed.isLoved() ? R.drawable.icon_loved : R.drawable.icon_love);
        likesCounter.setText(TextHelper.intToStrWithComas(feed.getLikesCount()));
        commentsCounter.setText(TextHelper.intToStrWithComas(feed.getCommentsCount()));

        // The avatar has a fixed size in the layout, so it is known before layout.
        String avatarUrl = feed.getAvatarImageUrl();
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            // A load still running for the recycled view is cancelled so it cannot replace the
            // default avatar.
            ImageLoader.getInstance().cancelDisplayTask(avatar);
            avatar.setImageResource(R.drawable.default_avatar);
        } else {
            // The same size goes to the rounding options and the listener.
            int size = avatar.getLayoutParams().width;
            ImageLoader.getInstance().displayImage(avatarUrl, avatar,
                    Utilities.getRoundedImageOptions(getContext(), size),
                    Utilities.getSimpleImageListener(getContext(), size));
        }

        if (feed.withImage()) {
            image.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(feed.getYappImage(), image);
        } else {
            // A load still running for the previous episode must not land in the hidden view.
            ImageLoader.getInstance().cancelDisplayTask(image);
            image.setImageDrawable(null);
            image.setVisibility(GONE);
        }

        // The download widget needs the owner's id; the owner's own episodes can be deleted.
        MemberObject owner = feed.getUser();
        // Without an owner id the download state is hidden, since the widget cannot be given
        // ownership.
        if (owner != null && owner.getId() != null) {
            downloadState.setVisibility(VISIBLE);
            downloadState.setData(feed, isMine(owner));
        } else {
            downloadState.setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        listenForLikes(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listenForLikes(false);
    }

    /** Removing first keeps the row in the episode's listeners once. */
    private void listenForLikes(boolean listen) {
        // Before the first setData there is no episode to listen for.
        if (feed == null)
            return;
        LikesHelper.getInstance().removeListener(this, feed.getId());
        if (listen)
            LikesHelper.getInstance().addListener(feed.getId(), this);
    }

    @Override
    public void onLikesChanged(int likes, String episodeId, boolean isLiked) {
        // Writes the change into the episode object as well as into the views.
        feed.lovedCount = likes;
        feed.isHearted = isLiked;
        likeIcon.setImageResource(isLiked ? R.drawable.icon_loved : R.drawable.icon_love);
        likesCounter.setText(TextHelper.intToStrWithComas(likes));
    }

    private boolean isMine(MemberObject member) {
        MemberObject me = SessionManager.getInstance().getMember();
        // With no session nothing counts as mine. member.getId() must be non-null; both callers
        // check it first.
        return me != null && member.getId().equals(me.getId());
    }

    @Click
    protected void root() {
        // Taps assume setData has already handed in the callbacks.
        callbacks.showYappDetails(feed, null);
    }

    @Click
    protected void avatar() {
        showProfile();
    }

    @Click
    protected void author() {
        showProfile();
    }

    /**
     * Opens the owner's profile: a podcast's page, the user's own profile or another member's.
     */
    private void showProfile() {
        MemberObject owner = feed.getUser();
        if (owner == null)
            return;

        ProfileFragment.ProfileType type;
        // A non-zero kind goes to the podcast page even when the owner is the signed-in member.
        if (owner.kind != 0) {
            type = ProfileFragment.ProfileType.PODCAST_PROFILE;
        } else if (owner.getId() != null && isMine(owner)) {
            type = ProfileFragment.ProfileType.MY_PROFILE;
        } else {
            type = ProfileFragment.ProfileType.OTHER_PROFILE;
        }
        callbacks.showProfile(owner, type, ProfileFragment.PreviousFragment.FEED_FRAGMENT, true, true, feed);
    }

    @Click
    protected void commentsBtn() {
        callbacks.showComments(feed);
    }

    @Click
    protected void shareBtn() {
        callbacks.share(feed, 0);
    }

    @Click
    protected void downloadState() {
        // A tap on the download widget is passed to its icon handler.
        downloadState.onIconClick();
    }
}
