/*
 * Shows one podcast in search results with its cover, its title, optional subscriber and episode
 * counts, and a subscribe button. As in the people row, setData and init each call fillView, which
 * runs when the second of them arrives, once the views are bound and podcaster is set. Tapping the
 * row opens podcast details on MainActivity without a header builder. The button sends
 * subscribePodcast or unsubscribePodcast, and on success updates isFollowing, the icon and the
 * podcaster's own followersCount.
 */
package com.brisatix.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EViewGroup(R.layout.widget_single_search_podcaster)
public class SingleSearchPodcasterWidget extends RelativeLayout {
    @ViewById
    protected LinearLayout root;

    @ViewById
    protected ImageView podcasterAvatar;

    @ViewById
    protected TextView title;

    @ViewById
    protected TextView subscribersCounter;

    @ViewById
    protected TextView episodesCounter;

    @ViewById
    protected ImageButton subscribeBtn;

    private MemberObject podcaster;

    private ProfileFragment.PreviousFragment previousFragment;

    public SingleSearchPodcasterWidget(Context context) {
        super(context);
    }

    public SingleSearchPodcasterWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleSearchPodcasterWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);

        // Handles the case where setData ran before the views were bound.
        if (podcaster != null)
            fillView();
    }

    private void fillView() {

        ImageLoader.getInstance().displayImage(podcaster.getAvatar(), podcasterAvatar);
        title.setText(podcaster.title);

        // The counters are shown only when syncWithItunes is non-null; otherwise both are hidden.
        if (podcaster.syncWithItunes != null) {
            subscribersCounter.setVisibility(VISIBLE);
            episodesCounter.setVisibility(VISIBLE);
            subscribersCounter.setText(podcaster.followersCount + "");
            episodesCounter.setText(podcaster.episodesCount + "");
        } else {
            subscribersCounter.setVisibility(GONE);
            episodesCounter.setVisibility(GONE);
        }

        // The icon shows the action a tap will take: unsubscribe when the user is already
        // subscribed.
        if (podcaster.isFollowing)
            subscribeBtn.setImageResource(R.drawable.unsubscribe_icon);
        else subscribeBtn.setImageResource(R.drawable.subscribe_icon);
    }

    public void setData(MemberObject podcaster, ProfileFragment.PreviousFragment previousFragment) {
        this.previousFragment = previousFragment;
        this.podcaster = podcaster;

        // podcasterAvatar is null until the views are bound; in that case init fills the view
        // later.
        if (podcasterAvatar != null)
            fillView();
    }

    @Click
    protected void root() {
        ((MainActivity) getContext()).showPodcastDetails(podcaster, null, previousFragment);
    }

    @Click
    protected void subscribeBtn() {
        // Requires the context to be a MainActivity, and does nothing when canPerformAction
        // returns false.
        if (SessionManager.getInstance().canPerformAction((MainActivity) getContext())) {
            // Stays disabled until one of the three callback paths re-enables it, which blocks
            // duplicate requests.
            subscribeBtn.setEnabled(false);
            ((MainActivity) getContext()).setRefreshFeed(true);

            if (podcaster.isFollowing)
                BrisatixModel.getInstance().brisatixApi.unsubscribePodcast(podcaster.getId(), (AbstractCallback) new MyCallback<Object>((Activity) getContext()) {
                    @Override
                    public void onSuccess(Object o, boolean fromCache) {
                        podcaster.isFollowing = false;
                        subscribeBtn.setImageResource(R.drawable.subscribe_icon);
                        // For example, 120 subscribers become 119. The field always changes, but
                        // the text is refreshed only when the counter is visible.
                        podcaster.followersCount--;

                        if (podcaster.syncWithItunes != null)
                            subscribersCounter.setText(podcaster.followersCount + "");

                        subscribeBtn.setEnabled(true);
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        // Failure leaves isFollowing, the icon and the count unchanged.
                        subscribeBtn.setEnabled(true);
                    }

                    @Override
                    public boolean onUnknownError(RetrofitError error) {
                        subscribeBtn.setEnabled(true);
                        return false;
                    }
                });
            else BrisatixModel.getInstance().brisatixApi.subscribePodcast(podcaster.getId(), (AbstractCallback) new MyCallback<Object>((Activity) getContext()) {
                @Override
                public void onSuccess(Object o, boolean fromCache) {
                    podcaster.isFollowing = true;
                    subscribeBtn.setImageResource(R.drawable.unsubscribe_icon);
                    // For example, 119 subscribers become 120, and the same visibility rule
                    // decides whether the counter text is refreshed.
                    podcaster.followersCount++;

                    if (podcaster.syncWithItunes != null)
                        subscribersCounter.setText(podcaster.followersCount + "");

                    subscribeBtn.setEnabled(true);
                }

                @Override
                public void onError(ErrorResponse error) {
                    subscribeBtn.setEnabled(true);
                }

                @Override
                public boolean onUnknownError(RetrofitError error) {
                    subscribeBtn.setEnabled(true);
                    return false;
                }
            });
        }
    }
}
