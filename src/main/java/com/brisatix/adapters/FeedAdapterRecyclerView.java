/*
 * Shows a paged feed in a RecyclerView, mixing separators, feed items, member results and a
 * trailing loader row, and it starts loading the first page as soon as it is built. fetchItems
 * asks the API for the page at currentOffset, and its callback either replaces or appends to
 * items, then advances the offset by the number of episodes received. Each fresh response is saved
 * to CacheHelper under "getFeed" plus its offset. When the request fails with an unknown error,
 * the saved copy for that offset is replayed through onSuccess. The downloading flag is shared by
 * getItemCount and getItemViewType to add and recognise the extra loader row at the end.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brisatix.R;
import com.brisatix.base.BaseActivity;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.respons.FeedResponse;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.ListItem;
import com.brisatix.objects.ListSeparator;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.widgets.LoaderWidget;
import com.brisatix.widgets.LoaderWidget_;
import com.brisatix.widgets.ObservableListView;
import com.brisatix.widgets.SingleFeedItemWidget;
import com.brisatix.widgets.SingleFeedItemWidget_;
import com.brisatix.widgets.SingleSearchPeopleWidget;
import com.brisatix.widgets.SingleSearchPeopleWidget_;
import com.brisatix.widgets.SingleSearchPodcasterWidget;
import com.brisatix.widgets.SingleSearchPodcasterWidget_;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;

public class FeedAdapterRecyclerView extends RecyclerView.Adapter<FeedAdapterRecyclerView.Holder> {

    /**
     * Each constructor fills only the field for its own widget and leaves the rest null, so
     * onBindViewHolder may only read the field that matches the view type the holder was created
     * for.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public SingleFeedItemWidget feedItemWidget;
        public SingleSearchPodcasterWidget searchPodcasterWidget;
        public SingleSearchPeopleWidget searchPeopleWidget;
        public LoaderWidget loaderWidget;
        public TextView listSeparator;

        public Holder(LoaderWidget loaderWidget) {
            super(loaderWidget);
            this.loaderWidget = loaderWidget;
        }

        public Holder(TextView listSeparator) {
            super(listSeparator);
            this.listSeparator = listSeparator;
        }

        public Holder(SingleFeedItemWidget feedItemWidget) {
            super(feedItemWidget);
            this.feedItemWidget = feedItemWidget;
        }

        public Holder(SingleSearchPodcasterWidget searchPodcasterWidget) {
            super(searchPodcasterWidget);
            this.searchPodcasterWidget = searchPodcasterWidget;
        }

        public Holder(SingleSearchPeopleWidget searchPeopleWidget) {
            super(searchPeopleWidget);
            this.searchPeopleWidget = searchPeopleWidget;
        }
    }

    private ArrayList<ListItem> items;
    /**
     * True while a page request is in flight; while it is true, getItemCount reports one extra
     * position for the loader row.
     */
    private boolean downloading = false;
    private Context context;
    private LoaderWidget loaderWidget;
    private BaseActivity.adapterListener adapterListener;
    private boolean autoFetching = true;
    private BaseActivity.BaseCallbacks baseCallbacks;
    /**
     * Hash of the last first-page response that was applied; a repeated first page whose JSON
     * hashes the same does not rebuild the list.
     */
    private String lastMd5 = null;
    private ObservableListView.TouchableListViewListener touchListener;
    /**
     * Offset of the next page to request; it grows by the episode count of each response and goes
     * back to 0 only in refreshItems.
     */
    private int currentOffset = 0;
    /**
     * Cleared once a response carries an empty episodes list, after which fetchItems does nothing
     * until refreshItems.
     */
    private boolean canFetchMore = true;
    private ArrayList<ListItem> toFollow = null;
    Handler handler = new Handler();
    private BaseActivity.OnEmptyFeedListener emptyFeedListener;

    public FeedAdapterRecyclerView(Context context, BaseActivity.BaseCallbacks baseCallbacks, ObservableListView.TouchableListViewListener touchListener, BaseActivity.OnEmptyFeedListener emptyFeedListener, BaseActivity.adapterListener adapterListener) {
        this.emptyFeedListener = emptyFeedListener;
        this.context = context;
        loaderWidget = LoaderWidget_.build(context);
        items = new ArrayList<ListItem>();
        this.adapterListener = adapterListener;
        this.baseCallbacks = baseCallbacks;
        this.touchListener = touchListener;
        // The first request starts here, so context must be an Activity because the callback casts
        // it.
        fetchItems();
    }

    public void blockAutoFetching(boolean block) {
        // Stores the inverse, so passing true sets autoFetching to false.
        autoFetching = !block;
    }

    /**
     * Resets all paging state, including lastMd5, so the next first page always replaces the list
     * even when its content is unchanged.
     */
    public void refreshItems() {
        items.clear();
        currentOffset = 0;
        lastMd5 = null;
        canFetchMore = true;
        fetchItems();
    }

    public void fetchItems() {
        if (canFetchMore) {
            // The pull-to-refresh indicator is started only for an empty list; later pages rely on
            // the loader row alone.
            if (items.size() == 0)
                adapterListener.startRefreshing();
            downloading = true;
            // Notifying here makes the loader row appear before the response arrives.
            notifyDataSetChanged();
            BrisatixModel.getInstance().brisatixApi
                    .getFeed(currentOffset, (AbstractCallback) new MyCallback<FeedResponse>((Activity) context) {
                        @Override
                        public void onSuccess(FeedResponse feedResponse, boolean fromCache) {
                            // toFollow is filled only from the first successful response and is
                            // kept across later pages and refreshes.
                            if (toFollow == null) {
                                toFollow = new ArrayList<ListItem>();
                                toFollow.addAll(feedResponse.toFollow);
                            }
                            // Replayed cache data comes in with fromCache true and is not written
                            // back.
                            if (!fromCache) {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("offset", "" + currentOffset);
                                CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getFeed", params), (new Gson()).toJson(feedResponse));
                            }
                            // An empty but non-null episodes list marks the end of paging; a null
                            // list leaves canFetchMore set.
                            if (feedResponse.episodes != null && feedResponse.episodes.size() == 0) {
                                canFetchMore = false;
                                adapterListener.stopRefreshing();
                            }
                            // For the first page, the whole response is serialised to JSON and
                            // hashed, and the list is replaced only when that hash differs from
                            // lastMd5, for example when the first load finds lastMd5 null.
                            if (currentOffset == 0) {
                                String md5 = Utilities.md5((new Gson()).toJson(feedResponse));
                                if (lastMd5 == null || !lastMd5.equals(md5)) {
                                    downloading = true;
                                    adapterListener.startRefreshing();
                                    lastMd5 = md5;
                                    items.clear();
                                    items.addAll(feedResponse.getFeed());
                                    if (emptyFeedListener != null) {
                                        emptyFeedListener.onFeedFetched(feedResponse);
                                    }
                                }
                            } else {
                                // Later pages are appended. For example, after a first page of 20
                                // episodes, currentOffset is 20, so the next request asks for
                                // offset 20 and its items follow the existing ones.
                                items.addAll(feedResponse.getFeed());
                            }
                            if (feedResponse.episodes != null) {
                                // The offset counts episodes only, not the separators or members
                                // that getFeed may add to items.
                                currentOffset += feedResponse.episodes.size();
                            }
                            // Cleared on every success path, including the unchanged-first-page
                            // case, so the loader row goes away on this notify.
                            downloading = false;
                            adapterListener.stopRefreshing();
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(ErrorResponse errorResponse) {
                            // A reported error keeps items and the offset as they are, so a later
                            // fetchItems retries the same offset.
                            downloading = false;
                            adapterListener.stopRefreshing();
                            notifyDataSetChanged();
                        }

                        @Override
                        public boolean onUnknownError(RetrofitError error) {
                            boolean handled = false;
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("offset", "" + currentOffset);
                            // The cache key is built the same way as in onSuccess, so this finds
                            // the copy saved for this exact offset.
                            String response = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getFeed", params));
                            if (response != null && !response.isEmpty()) {
                                // Replaying through onSuccess applies the same paging and hashing
                                // logic to cached data; returning true marks the error as handled.
                                onSuccess((new Gson()).fromJson(response, FeedResponse.class), true);
                                handled = true;
                            } else {
                                downloading = false;
                                adapterListener.stopRefreshing();
                                notifyDataSetChanged();
                            }
                            return handled;
                        }
                    });

        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later fetches append into that same
     * list.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Position items.size() exists only while downloading, because of the extra row that
        // getItemCount adds, and it maps to the loader type 0.
        if (position == items.size() && downloading)
            type = 0;
        else if (items.get(position) instanceof ListSeparator)
            type = 1;
        else if (items.get(position) instanceof FeedObject)
            type = 2;
        else if (items.get(position) instanceof MemberObject) {
            // A member whose kind is 1 is shown with the podcaster widget (type 3); any other kind
            // uses the people widget (type 4).
            type = ((MemberObject) items.get(position)).kind == 1 ? 3 : 4;
        } else
            throw new IllegalArgumentException("wrong item type: " + items.get(position));
        return type;
    }

    /**
     * View type numbers 0 to 4 here must stay in step with getItemViewType and with the cases in
     * onBindViewHolder.
     */
    @Override
    public FeedAdapterRecyclerView.Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Holder holder;
        switch (viewType) {
            // loader
            case 0:
                holder = new Holder(LoaderWidget_.build(context));
                break;
            // separator
            case 1:
                holder = new Holder((TextView) LayoutInflater.from(context).inflate(R.layout.downloads_separator, viewGroup, false));
                break;
            // feed item
            case 2:
                holder = new Holder(SingleFeedItemWidget_.build(context));
                break;
            // search result single item podcaster
            case 3:
                holder = new Holder(SingleSearchPodcasterWidget_.build(context));
                break;
            // search result single item people
            case 4:
                holder = new Holder(SingleSearchPeopleWidget_.build(context));
                break;
            default:
                throw new IllegalArgumentException("wrong type");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Type 0, the loader row, has no case because the loader widget needs no data.
        switch (getItemViewType(position)) {
            // separator
            case 1:
                holder.listSeparator.setText(((ListSeparator) items.get(position)).separatorTextResourceId);
                break;
            // feed
            case 2:
                holder.feedItemWidget.setData((FeedObject) items.get(position), baseCallbacks, touchListener);
                break;
            // podcaster
            case 3:
                holder.searchPodcasterWidget.setData((MemberObject) items.get(position), ProfileFragment.PreviousFragment.FEED_FRAGMENT);
                break;
            // people
            case 4:
                holder.searchPeopleWidget.setData((MemberObject) items.get(position), ProfileFragment.PreviousFragment.FEED_FRAGMENT);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // For example, 10 items while downloading gives 11 rows, the last one being the loader.
        return items.size() + (downloading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Stays true from the start of fetchItems until its callback finishes.
     */
    public boolean isFetching() {
        return downloading;
    }
}
