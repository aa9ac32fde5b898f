/*
 * Shows a feed item's title and description and offers report, follow or subscribe, and download
 * actions for it. setData and init may run in either order: whichever finds both the feed and the
 * bound views calls fillView, which sets the texts and then onChangeState for the buttons. Server
 * requests go through BrisatixModel's API with MyCallback instances built from getContext() cast
 * to MainActivity, so the widget must live inside a MainActivity. The subscribe handler and its
 * error callbacks each end with onChangeState, so the button label always follows the user's
 * current follow flag.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.utilities.helpers.TextHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EViewGroup(R.layout.widget_episode_info)
public class EpisodeInfoWidget extends RelativeLayout {

    /**
     * Null until setData; fillView, onChangeState and every click handler read it.
     */
    private FeedObject feed = null;

    @ViewById
    protected TextView yappTitle;

    @ViewById
    protected TextView description;

    @ViewById
    protected Button reportBtn;

    @ViewById
    protected Button subscribeBtn;

    @ViewById
    protected Button downloadBtn;

    public EpisodeInfoWidget(Context context) {
        super(context);
    }

    public EpisodeInfoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeInfoWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
        // Lets a long description scroll inside its own TextView.
        description.setMovementMethod(new ScrollingMovementMethod());
        if(feed!=null) {
            fillView();
        }
    }

    public void setData(FeedObject feed) {
        this.feed = feed;
        // A null feed is ignored; before binding yappTitle is null and init fills the view
        // instead.
        if(yappTitle!=null && this.feed!=null) {
            fillView();
        }
    }

    private void fillView() {
        yappTitle.setText(TextHelper.getSmiledText(getContext(), feed.getTitle()));
        description.setText(TextHelper.getSmiledText(getContext(), feed.getDescription()));
        // With the size known, it is appended to the label; e.g. getFileSize() of 12 gives the
        // label followed by " (12MB)".
        if(feed.sizeFetched) {
            downloadBtn.setText(getResources().getString(R.string.download_label)+" ("+feed.getFileSize()+"MB)");
        }
        else {
            downloadBtn.setText(getResources().getString(R.string.download_label));
        }
        onChangeState();
    }

    private void onChangeState() {
        // The signed-in member cannot follow their own item, so the button is hidden; otherwise
        // the label names the action a tap would take, e.g. a podcast already followed shows the
        // unsubscribe label.
        if(feed.getUser().getId().equals(SessionManager.getInstance().getMember().getId())) {
            subscribeBtn.setVisibility(View.GONE);
        }
        else {
            subscribeBtn.setVisibility(View.VISIBLE);
            if(feed.getUser().isFollowing) {
                subscribeBtn.setText(feed.isPodcast()?R.string.unsubscribe_label:R.string.unfollow_button_text);
            }
            else {
                subscribeBtn.setText(feed.isPodcast()?R.string.subscribe_label:R.string.follow_button_text);
            }
        }
        // The download button is hidden while the file is ready or downloading, and shown in any
        // other state.
        if(FileDownloaderHelper.getInstance().getStateOfFile(feed.getUser().getId(), feed.getId())==FileDownloaderHelper.FileState.STATE_READY
                || FileDownloaderHelper.getInstance().getStateOfFile(feed.getUser().getId(), feed.getId())==FileDownloaderHelper.FileState.STATE_DOWNLOADING) {
            downloadBtn.setVisibility(View.GONE);
        }
        else {
            downloadBtn.setVisibility(View.VISIBLE);
        }
    }

    @Click
    protected void reportBtn() {
        // Success and unknown errors alike show the same toast and hide the report button.
        BrisatixModel.getInstance().brisatixApi.reportYapp(feed._id, (AbstractCallback) new MyCallback<Object>((MainActivity)getContext()) {
            @Override
            public void onSuccess(Object o, boolean fromCache) {
                Toast toast = Toast.makeText(getContext(), (feed.isPodcast()?"Episode ":"Yapp ")+getResources().getString(R.string.report_text), Toast.LENGTH_LONG);
                toast.show();
                reportBtn.setVisibility(View.GONE);
            }

            @Override
            public boolean onUnknownError(RetrofitError retrofitError) {
                Toast toast = Toast.makeText(getContext(), (feed.isPodcast()?"Episode ":"Yapp ")+getResources().getString(R.string.report_text), Toast.LENGTH_LONG);
                toast.show();
                reportBtn.setVisibility(View.GONE);
                return true;
            }
        });
    }

    /**
     * The follow flag flips right away, before the server answers; a failed request flips it
     * back.
     */
    @Click
    protected void subscribeBtn() {
        if(feed.isPodcast()) {
            if(feed.getUser().isFollowing) {
                // Each branch sends the request for the opposite of the current state, then sets
                // the flag to match; e.g. isFollowing false on a member sends followMember and
                // sets it true.
                BrisatixModel.getInstance().brisatixApi.unsubscribePodcast(feed.getUser().getId(), getSubscribeCallback());
                feed.getUser().isFollowing = false;
            }
            else {
                BrisatixModel.getInstance().brisatixApi.subscribePodcast(feed.getUser().getId(), getSubscribeCallback());
                feed.getUser().isFollowing = true;
            }
        }
        else {
            if(feed.getUser().isFollowing) {
                BrisatixModel.getInstance().brisatixApi.unfollowMember(feed.getUser().getId(), getSubscribeCallback());
                feed.getUser().isFollowing = false;
            }
            else {
                BrisatixModel.getInstance().brisatixApi.followMember(feed.getUser().getId(), getSubscribeCallback());
                feed.getUser().isFollowing = true;
            }
        }
        // Refreshes the label from the new flag without waiting for the server.
        onChangeState();
    }

    @Click
    protected void downloadBtn() {
        FileDownloaderHelper.getInstance().startDownloading((MainActivity)getContext(), feed, null);
        // Hidden at once instead of waiting for onChangeState to see the downloading state.
        downloadBtn.setVisibility(View.GONE);
    }

    private AbstractCallback getSubscribeCallback() {
        return new MyCallback<Object>((MainActivity)getContext()) {
            @Override
            public void onSuccess(Object o, boolean fromCache) {

            }

            @Override
            public boolean onUnknownError(RetrofitError retrofitError) {
                // Inverts the current flag rather than setting a fixed value, undoing the change
                // subscribeBtn made; e.g. a failed follow turns true back to false before the
                // label is refreshed.
                feed.getUser().isFollowing = !feed.getUser().isFollowing;
                onChangeState();
                return false;
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                // Error responses from the server undo the change the same way.
                feed.getUser().isFollowing = !feed.getUser().isFollowing;
                onChangeState();
            }
        };
    }
}
