/*
 * Shows the user's feed in one list: separators, feed entries and member search results
 * (podcasters or people), with a loader row while downloading. The constructor calls fetchItems at
 * once. fetchItems requests the feed at currentOffset, caches a fresh result and hashes its JSON
 * with MD5. The list is replaced only when the hash differs from lastMd5, so an identical repeat
 * response neither rebuilds the list nor notifies the empty-feed listener. Unknown errors replay
 * the cached feed through the same path. getView picks a row widget by the item's runtime type
 * and, for members, by kind.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brisatix.R;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseAdapter;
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

import retrofit.RetrofitError;

public class FeedAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ListItem> items;
    private BaseActivity.BaseCallbacks baseCallbacks;
    private ObservableListView.TouchableListViewListener touchListener;
    private LoaderWidget loaderWidget;
    private boolean downloading = false;
    private BaseActivity.OnEmptyFeedListener emptyFeedListener;

    private boolean autoFetching = true;
    /**
     * MD5 of the last applied response's JSON. It is null until the first response, so the first
     * result is always applied.
     */
    private String lastMd5 = null;
    /**
     * Passed as the offset to getFeed.
     */
    private int currentOffset = 0;

    Handler handler=new Handler();


    public FeedAdapter(Context context, BaseActivity.BaseCallbacks baseCallbacks, ObservableListView.TouchableListViewListener touchListener, BaseActivity.OnEmptyFeedListener emptyFeedListener) {
        this.emptyFeedListener = emptyFeedListener;
        this.context = context;
        loaderWidget = LoaderWidget_.build(context);
        items = new ArrayList<>();
        this.baseCallbacks = baseCallbacks;
        this.touchListener = touchListener;
        // Fetching starts during construction, so the context must already be an Activity usable
        // by MyCallback.
        fetchItems();
    }

    public void blockAutoFetching(boolean block) {
        autoFetching = !block;
    }

    public void fetchItems() {
        // The loader row is shown only when the list is empty, so refreshing a populated feed
        // keeps the current rows without a loader.
        if (this.items.size() == 0) {
            downloading = true;
            notifyDataSetChanged();
        }
        BrisatixModel.getInstance().brisatixApi.getFeed(currentOffset, (AbstractCallback) new MyCallback<FeedResponse>((Activity) context) {
            @Override
            public void onSuccess(FeedResponse result, boolean fromCache) {
                if (!fromCache)
                    CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getFeed", null), new Gson().toJson(result));
                // Cached replays are hashed too. A replay matching lastMd5 leaves the list and
                // listener untouched.
                String md5 = Utilities.md5(new Gson().toJson(result));
                if (lastMd5 == null || !lastMd5.equals(md5)) {
                    downloading = true;
                    lastMd5 = md5;
                    items.clear();
                    items.addAll(result.getFeed());
                    if (emptyFeedListener != null)
                        emptyFeedListener.onFeedFetched(result);
                }

                // Whether or not the list changed, the loader row is removed and the view
                // refreshed.
                downloading = false;
                notifyDataSetChanged();
            }

            @Override
            public void onError(ErrorResponse error) {
                // On a server error the current items stay as they are.
                downloading = false;
                notifyDataSetChanged();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                String cachedResponse = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getFeed", null));
                // A stored response is replayed as cached through onSuccess and true is returned.
                // Without one, only the loader is cleared and false is returned.
                if (cachedResponse != null && !cachedResponse.isEmpty()) {
                    onSuccess(new Gson().fromJson(cachedResponse, FeedResponse.class), true);
                    return true;
                } else {
                    downloading = false;
                    notifyDataSetChanged();
                }
                return false;
            }
        });
    }

    /**
     * Replaces the list by reference without updating lastMd5. A later fetch overwrites these
     * items only if its hash differs from the last applied response.
     */
    public void setItems(ArrayList<ListItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, an empty list while downloading gives a count of 1, the loader row at
        // position 0.
        return items.size() + (downloading ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Checks run in order: loader row, then separator, feed entry and member. Kind 1 members
        // use the podcaster widget and kind 0 members the people widget.
        if (position == items.size() && downloading) {
            convertView = loaderWidget;
        } else if (items.get(position) instanceof ListSeparator) {
            // Separators are inflated fresh on every call, and their text comes from a string
            // resource id.
            convertView = LayoutInflater.from(context).inflate(R.layout.downloads_separator, null);
            ((TextView) convertView).setText(((ListSeparator) items.get(position)).separatorTextResourceId);
        } else if (items.get(position) instanceof FeedObject) {
            // A recycled view may belong to a different row type, so it is reused only when it is
            // already the matching widget.
            if (convertView == null || !(convertView instanceof SingleFeedItemWidget)) {
                convertView = SingleFeedItemWidget_.build(context);
            }
            ((SingleFeedItemWidget) convertView).setData((FeedObject) items.get(position), baseCallbacks, touchListener);
        } else if (items.get(position) instanceof MemberObject) {
            if (((MemberObject) items.get(position)).kind == 1) {
                if (convertView == null || !(convertView instanceof SingleSearchPodcasterWidget))
                    convertView = SingleSearchPodcasterWidget_.build(context);
                ((SingleSearchPodcasterWidget) convertView).setData((MemberObject) items.get(position), ProfileFragment.PreviousFragment.FEED_FRAGMENT);
            } else if (((MemberObject) items.get(position)).kind == 0) {
                if (convertView == null || !(convertView instanceof SingleSearchPeopleWidget)) {
                    convertView = SingleSearchPeopleWidget_.build(context);
                }
                ((SingleSearchPeopleWidget) convertView).setData((MemberObject) items.get(position), ProfileFragment.PreviousFragment.FEED_FRAGMENT);
            }
        }
        animate(context, convertView, position);
        return convertView;
    }
}
