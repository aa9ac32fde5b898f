/*
 * Hosts FeedFragment and FeedEmptyFragment as children in R.id.feedContainer and shows exactly one
 * of them by attaching it and detaching the other. It acts as FeedFragment's BaseCallbacks and
 * passes each navigation action on to the callbacks given through setCallbacks. It is also
 * FeedFragment's empty-feed listener: onFeedFetched switches to the empty view when a fetch
 * returns no episodes and back to the feed otherwise. emptyFragmentShowing records which child is
 * attached.
 */
package com.brisatix.fragments.main;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.network.respons.FeedResponse;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

/**
 * Fragment responsible for switching between the Feed fragment and the empty Feed fragment
 */

@EFragment(R.layout.fragment_feed_container)
public class FeedContainerFragment extends BaseFragment implements BaseActivity.BaseCallbacks, BaseActivity.OnEmptyFeedListener {

    private FeedFragment feedFragment;
    private FeedEmptyFragment feedEmptyFragment;
    /**
     * True while FeedEmptyFragment is attached; onFeedFetched uses it to decide whether a
     * non-empty result needs to switch back.
     */
    private boolean emptyFragmentShowing = false;

    /**
     * Must be set through setCallbacks before any action is forwarded, since the forwarding
     * methods do not check for null.
     */
    private BaseActivity.BaseCallbacks baseCallbacks;

    @AfterViews
    protected void init() {
        showFeed();
    }

    private void showFeed() {
        // The feed child is created and added only once; later calls reuse it.
        if (feedFragment == null) {
            feedFragment = FeedFragment_.builder().build();
            getChildFragmentManager().beginTransaction().add(R.id.feedContainer, feedFragment, "feedFragment").commit();
        }

        // Set again on every call, so the feed always reports to this container.
        feedFragment.setBaseCallbacks(this);
        feedFragment.setEmptyFeedCallback(this);

        // When an empty fragment exists, it is detached in the same transaction, and the commit
        // tolerates lost state.
        if (feedEmptyFragment != null)
            getChildFragmentManager().beginTransaction().attach(feedFragment).detach(feedEmptyFragment).commitAllowingStateLoss();
        else
            getChildFragmentManager().beginTransaction().attach(feedFragment).commit();
    }

    public void setCallbacks(BaseActivity.BaseCallbacks baseCallbacks) {
        this.baseCallbacks = baseCallbacks;
    }

    @Override
    public void showYappDetails(FeedObject yappObject, Integer timestamp) {
        baseCallbacks.showYappDetails(yappObject, timestamp);
    }

    @Override
    public void showProfile(MemberObject memberObject, ProfileFragment.ProfileType type, ProfileFragment.PreviousFragment previousFragment, boolean showNewProfile, boolean hideWholeView, FeedObject feedObject) {
        baseCallbacks.showProfile(memberObject, type, previousFragment, showNewProfile, hideWholeView, feedObject);
    }

    @Override
    public void showComments(FeedObject episode) {
        baseCallbacks.showComments(episode);
    }

    @Override
    public void share(FeedObject feedObject, int startTimestamp) {
        baseCallbacks.share(feedObject, startTimestamp);
    }

    @Override
    public void onFragmentSelected() {
        // Refreshes only when MainActivity has flagged that the feed needs it, then clears the
        // flag so the next selection does not refresh again.
        if (((MainActivity) getActivity()).isShouldRefreshFeed()) {
            emptyFragmentShowing = false;
            showFeed();

            feedFragment.onFragmentSelected();

            ((MainActivity) getActivity()).setRefreshFeed(false);
        }
    }

    public void showEmptyFeedFragment(FeedResponse feedResponse) {
        if (feedEmptyFragment == null) {
            // Created once and added with tag "feedEmptyFragment"; later calls only attach it
            // again.
            feedEmptyFragment = FeedEmptyFragment_.builder().build();
            getChildFragmentManager().beginTransaction().add(R.id.feedContainer, feedEmptyFragment, "feedEmptyFragment").commitAllowingStateLoss();
        }

        emptyFragmentShowing = true;
        // Swaps in the empty fragment by detaching the feed child, which therefore must already
        // exist.
        getChildFragmentManager().beginTransaction().attach(feedEmptyFragment).detach(feedFragment).commitAllowingStateLoss();

        // If the empty fragment's views are not built yet, it keeps the data and fills itself when
        // they are.
        feedEmptyFragment.setData(feedResponse.popular);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onFeedFetched(FeedResponse feedResponse) {
        // No episodes shows the empty view. Episodes while the empty view is shown brings the feed
        // back. Episodes while the feed is shown change nothing.
        if (feedResponse.episodes.size() == 0) {
            showEmptyFeedFragment(feedResponse);
        } else if (emptyFragmentShowing) {
            showFeed();
        }
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "feedContainerFragment";
    }

    public void refreshFeed(){
        // Assumes showFeed has already created feedFragment.
        feedFragment.onFragmentSelected();
    }
}
