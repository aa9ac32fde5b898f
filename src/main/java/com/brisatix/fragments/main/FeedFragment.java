/*
 * Shows the member's feed in a recycler view backed by FeedAdapterRecyclerView. The adapter pages,
 * refreshes and reports an empty feed to emptyFeedListener, and it calls startRefreshing and
 * stopRefreshing to drive the swipe indicator. Navigation actions from the items are forwarded to
 * baseCallbacks. The fragment registers with FileDownloaderHelper to refresh when an upload
 * finishes and unregisters in onDestroy. setEmptyFeedCallback must be called before init creates
 * the adapter, because the adapter takes the listener when it is built.
 */
package com.brisatix.fragments.main;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.FeedAdapterRecyclerView;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.widgets.ObservableListView;
import com.brisatix.widgets.ObservableRecyclerView;
import com.brisatix.widgets.SimpleDividerItemDecoration;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * Fragment holding {@link FeedAdapterRecyclerView}
 */
@EFragment(R.layout.fragment_feed)
public class FeedFragment extends BaseFragment implements BaseActivity.BaseCallbacks, ObservableListView.TouchableListViewListener, FileDownloaderHelper.FinishUploadListener, BaseActivity.adapterListener {

    @ViewById
    protected ObservableRecyclerView feedListView;
    @ViewById
    protected SwipeRefreshLayout swipeRefreshLayout;

    private BaseActivity.BaseCallbacks baseCallbacks;
    private BaseActivity.OnEmptyFeedListener emptyFeedListener;
    private FeedAdapterRecyclerView adapter;

    /**
     * Position of the last fully visible item, or RecyclerView.NO_POSITION (-1) when none is fully
     * visible.
     */
    private int lastItemVisible;

    @AfterViews
    protected void init() {
        feedListView.setObservableListViewListeners((MainActivity) getActivity());
        FileDownloaderHelper.getInstance().setFinishUploadListener(this);

        feedListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastItemVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                // load the next page when close to the end of the list
                if (lastItemVisible + 3 >= adapter.getItemCount() && !adapter.isFetching()) {
                    adapter.fetchItems();
                }
            }
        });

        // The adapter outlives view recreation, so feed items and emptyFeedListener are kept; the
        // listener is captured only on first creation.
        if (adapter == null)
            adapter = new FeedAdapterRecyclerView(getActivity(), this, this, emptyFeedListener, this);

        feedListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        feedListView.addItemDecoration(new SimpleDividerItemDecoration(getResources()));
        feedListView.setAdapter(adapter);

        // A pull-to-refresh reloads from the start; the adapter ends the spinner through
        // stopRefreshing.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            adapter.refreshItems();
        });
    }

    public void setBaseCallbacks(BaseActivity.BaseCallbacks baseCallbacks) {
        this.baseCallbacks = baseCallbacks;
    }

    @Override
    public void showYappDetails(FeedObject yappObject, Integer timestamp) {
        // Actions are dropped when no callbacks have been set.
        if (baseCallbacks != null)
            baseCallbacks.showYappDetails(yappObject, timestamp);
    }

    @Override
    public void showProfile(MemberObject memberObject, ProfileFragment.ProfileType type, ProfileFragment.PreviousFragment previousFragment, boolean showNewProfile, boolean hideWholeView, FeedObject feedObject) {
        if (baseCallbacks != null)
            baseCallbacks.showProfile(memberObject, type, previousFragment, showNewProfile, hideWholeView, feedObject);
    }

    @Override
    public void showComments(FeedObject episode) {
        // Unlike the other forwarders, this one requires baseCallbacks to be set.
        baseCallbacks.showComments(episode);
    }

    @Override
    public void onFragmentSelected() {
        // The refresh waits one medium animation time so it runs after the fragment-switch
        // animation.
        feedListView.postDelayed(() -> {
            adapter.refreshItems();
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onTouchHandled(boolean isHandled) {
        feedListView.setTouchHandled(isHandled);
    }

    public void setEmptyFeedCallback(BaseActivity.OnEmptyFeedListener emptyFeedListener) {
        this.emptyFeedListener = emptyFeedListener;
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return true;
    }

    @Override
    public void share(FeedObject feedObject, int startTimestamp) {
        if (baseCallbacks != null)
            baseCallbacks.share(feedObject, startTimestamp);
    }

    @Override
    public String getFragmentTag() {
        return "feedFragment";
    }

    @Override
    public void onUploadFinished() {
        // Reloads the feed so the finished upload appears.
        adapter.refreshItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters so the shared helper does not call back into a destroyed fragment.
        FileDownloaderHelper.getInstance().removeFinishUploadListener(this);
    }

    /**
     * Nothing to do, because the container swaps in FeedEmptyFragment through onFeedFetched
     * instead.
     */
    @Override
    public void showEmptyView() {
    }

    @Override
    public void hideEmptyView() {
    }

    @Override
    public void startRefreshing() {
        // Called by the adapter to show the swipe indicator while it loads.
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

}
