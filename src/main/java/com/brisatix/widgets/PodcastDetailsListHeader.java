/*
 * Header view above a podcast's episode list. It shows the avatar, title, description and episode
 * and subscriber counts, toggles the user's subscription, and reports which episode filter radio
 * is checked. setData stores the podcast, the filter callback and the recent episodes, and fills
 * the views only if they are already bound; otherwise init, which runs after binding, fills them.
 * The subscribe button sends a request and, on success, updates the held podcast object and its
 * counter locally. The settings and subscribers buttons hand the podcast to the hosting
 * MainActivity, which the header needs as its context.
 */
package com.brisatix.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.fragments.main.FollowersFragment;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EViewGroup(R.layout.widget_podcast_details_list_header)
public class PodcastDetailsListHeader extends LinearLayout {
    /**
     * Podcast shown, null until setData passes a non-cached one; the settings, subscribers and
     * subscribe handlers each check it first.
     */
    private MemberObject podcaster;
    @ViewById
    protected ImageView podcastAvatar;
    @ViewById
    protected TextView podcastName;
    @ViewById
    protected TextView podcastDescription;
    @ViewById
    protected TextView podcastCounter;
    @ViewById
    protected Button settings;
    @ViewById
    protected Button subscribeBtn;
    @ViewById
    protected TextView subscribersCounter;
    @ViewById
    protected LinearLayout subscribersBtn;
    @ViewById
    protected RadioButton unplayedBtn;
    @ViewById
    protected RadioButton downloadedBtn;
    @ViewById
    protected RadioButton allBtn;
    @ViewById
    protected RadioGroup podcastFilter;
    /**
     * Receives filter changes and is told to stop downloading before settings opens; only setData
     * sets it.
     */
    private BaseActivity.OnProfileAdapterTypeChanged adapterTypeCallback;
    /**
     * Only stored here so it can be forwarded to the settings screen.
     */
    private List<FeedObject> latestTenEpisodes;
    /**
     * Turns true at the first subscribe or unsubscribe tap that passes the session check, whether
     * or not the request later succeeds; nothing here resets it.
     */
    public boolean anyChanges = false;

    public PodcastDetailsListHeader(Context context) {
        super(context);
    }

    public PodcastDetailsListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PodcastDetailsListHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs once the views are bound and fills them only if setData already stored a podcast, which
     * covers data that arrives before the layout.
     */
    @AfterViews
    protected void init(){
        Utilities.overrideFonts(getContext(), this);
        if(this.podcaster != null)
            fillView();
    }

    private void fillView(){
        // Checking allBtn resets the filter to all episodes; if that changes its state,
        // onCheckedChanged fires and the callback gets PODCAST_ALL. Counts are turned into strings
        // with + "" so setText does not treat the int as a resource id.
        allBtn.setChecked(true);
        // A null or empty avatar URL skips loading and leaves whatever image the view already has.
        if (podcaster.getAvatar() != null && !podcaster.getAvatar().isEmpty())
            ImageLoader.getInstance().displayImage(podcaster.getAvatar(), podcastAvatar);
        podcastName.setText(podcaster.title);
        subscribersCounter.setText(podcaster.followersCount + "");
        podcastCounter.setText(podcaster.episodesCount + "");
        podcastDescription.setText(podcaster.description);
        if (podcaster.isFollowing)
            subscribeBtn.setText(R.string.unsubscribe_label);
        else
            subscribeBtn.setText(R.string.subscribe_label);
    }

    /**
     * With fromCache true, only the episode count is copied onto the podcast already held, and its
     * other fields keep their values; otherwise the whole object is replaced.
     */
    public void setData(MemberObject podcaster, BaseActivity.OnProfileAdapterTypeChanged adapterTypeCallback, List<FeedObject> latestTenEpisodes, boolean fromCache) {
        this.adapterTypeCallback = adapterTypeCallback;
        this.latestTenEpisodes = latestTenEpisodes;
        if (fromCache)
            this.podcaster.episodesCount = podcaster.episodesCount;
        else
            this.podcaster = podcaster;

        // podcastAvatar is null until the views are bound; in that case init fills the views
        // later.
        if (podcastAvatar != null)
            fillView();
    }

    @Click
    protected void settings(){
        if (podcaster != null) {
            // Downloads are stopped before leaving for the settings screen, which receives the
            // podcast as a PODCAST_PROFILE together with the stored recent episodes.
            if (adapterTypeCallback != null)
                adapterTypeCallback.stopDownloading();
            ((MainActivity) getContext()).showSettingsProfileFragment(podcaster, ProfileFragment.ProfileType.PODCAST_PROFILE, latestTenEpisodes);

        }
    }

    @Click
    protected void subscribersBtn(){
        // With zero subscribers there is no list to open, so the tap does nothing.
        if (podcaster != null && podcaster.followersCount > 0)
            ((MainActivity) getContext()).showFollowersFragment(podcaster.getId(), FollowersFragment.FollowType.SUBSCRIBERS);
    }

    @Click
    protected void subscribeBtn(){
        // Nothing happens unless the session allows the action and a podcast is set; the host is
        // told to refresh its feed before the outcome is known.
        if (SessionManager.getInstance().canPerformAction(((MainActivity)getContext())) && podcaster != null) {
            anyChanges = true;
            ((MainActivity) getContext()).setRefreshFeed(true);
            // The button stays disabled until one of the three callback methods answers, so
            // repeated taps cannot start a second request meanwhile.
            subscribeBtn.setEnabled(false);
            // isFollowing picks the request; the label and the flag flip only after the server
            // accepts it.
            if (podcaster.isFollowing) {
                BrisatixModel.getInstance().brisatixApi.unsubscribePodcast(podcaster.getId(), (AbstractCallback) new MyCallback<Object>((Activity) getContext()) {
                    public void onSuccess(Object object, boolean fromCache) {
                        subscribeBtn.setText(R.string.subscribe_label);
                        podcaster.isFollowing = false;
                        // The counter is adjusted locally rather than fetched again: 5 subscribers
                        // become 4 here.
                        podcaster.followersCount--;
                        subscribersCounter.setText(podcaster.followersCount + "");
                        subscribeBtn.setEnabled(true);
                    }
                    // On a reported error the label, flag and count stay as they were, and only
                    // the button is re-enabled.
                    public void onError(ErrorResponse errorResponse) {
                        subscribeBtn.setEnabled(true);
                    }
                    public boolean onUnknownError(RetrofitError retrofitError) {
                        subscribeBtn.setEnabled(true);
                        return false;
                    }
                });
            }else {
                BrisatixModel.getInstance().brisatixApi.subscribePodcast(podcaster.getId(), (AbstractCallback) new MyCallback<Object>((Activity) getContext()) {
                    public void onSuccess(Object object, boolean fromCache) {
                        subscribeBtn.setText(R.string.unsubscribe_label);
                        podcaster.isFollowing = true;
                        // Example: 4 subscribers become 5 after a successful subscribe.
                        podcaster.followersCount++;
                        subscribersCounter.setText(podcaster.followersCount + "");
                        subscribeBtn.setEnabled(true);
                    }

                    public void onError(ErrorResponse errorResponse) {
                        subscribeBtn.setEnabled(true);
                    }
                    public boolean onUnknownError(RetrofitError retrofitError){
                        subscribeBtn.setEnabled(true);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Only the newly checked button acts, because unchecking the previous button in the group also
     * fires with isChecked false; each button maps to one adapter type for the callback.
     */
    @CheckedChange({R.id.unplayedBtn, R.id.downloadedBtn, R.id.allBtn})
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switch (buttonView.getId()){
                case R.id.allBtn:
                    adapterTypeCallback.onAdapterTypeChange(BaseActivity.ProfileAdapterType.PODCAST_ALL);
                    break;
                case R.id.downloadedBtn:
                    adapterTypeCallback.onAdapterTypeChange(BaseActivity.ProfileAdapterType.PODCAST_DOWNLOADED);
                    break;
                case R.id.unplayedBtn:
                    adapterTypeCallback.onAdapterTypeChange(BaseActivity.ProfileAdapterType.PODCAST_UNPLAYED);
                    break;
            }
        }
    }

    /**
     * hideTabs sets GONE, which removes the filter row from the layout entirely; this brings it
     * back.
     */
    public void showTabs(){
        podcastFilter.setVisibility(View.VISIBLE);
    }

    public void hideTabs(){
        podcastFilter.setVisibility(View.GONE);
    }
}
