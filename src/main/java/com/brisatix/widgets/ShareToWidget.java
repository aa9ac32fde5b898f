/*
 * A share panel for one feed item. setData stores the item and a playback position. The backward
 * and forward buttons move that position between 0 and the item's duration by the member's skip
 * settings, and the add and cancel buttons switch whether the position is attached to shares. The
 * email, Facebook and Twitter actions each build the item's shareUrl and, when the timestamp-added
 * container is visible, append "?timestamp=" and the current position. The visibility of
 * timestampAddedContainer is therefore the state that decides whether shared links carry a
 * timestamp.
 */
package com.brisatix.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.brisatix.R;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_share_to)
public class ShareToWidget extends LinearLayout {

    @ViewById
    protected RelativeLayout emailShare;

    @ViewById
    protected RelativeLayout facebookShare;

    @ViewById
    protected RelativeLayout twitterShare;

    @ViewById
    protected TextView totalShareTime;

    @ViewById
    protected TextView timestamp;

    @ViewById
    protected LinearLayout addTimestampContainer;

    @ViewById
    protected LinearLayout timestampAddedContainer;

    @ViewById
    protected Button cancelBtn;

    @ViewById
    protected Button addBtn;

    @ViewById
    protected TwitterLoginButton twitter_login_button;

    @ViewById
    protected PlayerForwardBackwardWidget bacwardBtn;

    @ViewById
    protected PlayerForwardBackwardWidget forwardBtn;

    /**
     * Created on the first Facebook tap and reused after that; the context must be an Activity.
     */
    private ShareDialog shareDialog = null;

    private FeedObject feedObject = null;
    private int currentTimestamp;
    /**
     * Upper bound for forwardBtn, parsed from the item's duration string in setData.
     */
    private int duration;
    private String episodeId;

    public ShareToWidget(Context context) {
        super(context);
    }

    public ShareToWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareToWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
    }

    public void setData(int currentTimestamp, FeedObject feedObject) {
        this.feedObject = feedObject;
        this.currentTimestamp = currentTimestamp;
        try {
            // Any exception here, such as from a non-numeric string like "12:30", leaves duration
            // at 1, so forwardBtn then caps the position at 1.
            this.duration = Integer.parseInt(feedObject.getDuration());
        } catch (Exception e) {
            this.duration = 1;
        }
        this.episodeId = feedObject.getId();

        // The views are null until the layout is bound, so the label is filled here only if they
        // already exist.
        if (totalShareTime != null) {
            fillView();
        }
    }

    private void fillView() {
        totalShareTime.setText(Utilities.formatAudioDuration(currentTimestamp));
    }

    @Click
    protected void addBtn() {
        // Showing the added container is what makes the share actions append the timestamp; the
        // label shows the position at the moment it is added.
        addTimestampContainer.setVisibility(INVISIBLE);
        timestampAddedContainer.setVisibility(VISIBLE);
        timestamp.setText(Utilities.formatAudioDuration(currentTimestamp));
    }

    @Click
    protected void cancelBtn() {
        // Hiding the added container drops the timestamp from any later share.
        addTimestampContainer.setVisibility(VISIBLE);
        timestampAddedContainer.setVisibility(INVISIBLE);
    }

    @Click
    protected void emailShare() {
        // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps. The body is the
        // share link, for example shareUrl followed by "?timestamp=90" when a position of 90 was
        // added.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check this out!");
        emailIntent.putExtra(Intent.EXTRA_TEXT, feedObject.shareUrl + (timestampAddedContainer.getVisibility() == VISIBLE ? "?timestamp=" + currentTimestamp : ""));
        getContext().startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    @Click
    protected void facebookShare() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog((Activity) getContext());
        }

        // If the dialog cannot show link content, the tap does nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(feedObject.getTitle())
                    .setContentDescription(feedObject.getDescription())
                    .setContentUrl(Uri.parse(feedObject.shareUrl + (timestampAddedContainer.getVisibility() == VISIBLE ? "?timestamp=" + currentTimestamp : "")))
                    .setImageUrl(Uri.parse(feedObject.getYappImage()))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    @Click
    protected void twitterShare() {
        // The tweet text is the title, a space, and the link with the same optional timestamp
        // suffix; the item's image is attached by URI.
        TweetComposer.Builder builder = new TweetComposer.Builder(getContext())
                .text(feedObject.getTitle() + " " + feedObject.shareUrl + (timestampAddedContainer.getVisibility() == VISIBLE ? "?timestamp=" + currentTimestamp : ""))
                .image(Uri.parse(feedObject.getYappImage()));
        builder.show();
    }

    @Click
    protected void bacwardBtn() {
        // Clamps at zero: a position of 10 with a skip of 15 becomes 0 rather than -5. Otherwise
        // the skip is subtracted.
        if (currentTimestamp - SessionManager.getInstance().getMember().settings.skipBackwardCount < 0) {
            currentTimestamp = 0;
        } else {
            currentTimestamp -= SessionManager.getInstance().getMember().settings.skipBackwardCount;
        }

        totalShareTime.setText(Utilities.formatAudioDuration(currentTimestamp));
    }

    @Click
    protected void forwardBtn() {
        // Clamps at the duration: with a duration of 100, a position of 90 and a skip of 30, the
        // result is 100, not 120.
        if (currentTimestamp + SessionManager.getInstance().getMember().settings.skipForwardCount > duration) {
            currentTimestamp = duration;
        } else {
            currentTimestamp += SessionManager.getInstance().getMember().settings.skipForwardCount;
        }

        totalShareTime.setText(Utilities.formatAudioDuration(currentTimestamp));
    }
}
