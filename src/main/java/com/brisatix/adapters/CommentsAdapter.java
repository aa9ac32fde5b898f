/*
 * Lists comments for one feed entry fetched from the API, with a loader row added while a fetch
 * runs. setEpisode clears the list, stores the feed and starts fetchItems. fetchItems waits the
 * platform's medium animation time, then requests comments. Fresh network results are cached under
 * a key built from the episode id, and an unknown error falls back to that cache. The downloading
 * flag is shared by getCount and getView to add and draw the loader row. onFetchComplete is called
 * once comments, or an empty list on an uncached failure, are in place.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseAdapter;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.CommentObject;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.widgets.LoaderWidget;
import com.brisatix.widgets.LoaderWidget_;
import com.brisatix.widgets.ObservableListView;
import com.brisatix.widgets.SingleCommentWidget;
import com.brisatix.widgets.SingleCommentWidget_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit.RetrofitError;

public class CommentsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CommentObject> items;
    private BaseActivity.adapterListener adapterListener;
    private ObservableListView.TouchableListViewListener listViewListener;
    private FeedObject feed;
    private BaseActivity.onFetchComplete onFetchComplete;
    private Handler handler = new Handler();

    /**
     * While true, getCount reports one extra row, which getView draws with loaderWidget at index
     * items.size().
     */
    private boolean downloading = false;
    private LoaderWidget loaderWidget;

    public CommentsAdapter(Context context, BaseActivity.onFetchComplete onFetchComplete, BaseActivity.adapterListener adapterListener, ObservableListView.TouchableListViewListener listViewListener) {
        this.context = context;
        items = new ArrayList<>();
        this.adapterListener = adapterListener;
        // One loader view is built up front and reused for the extra row.
        loaderWidget = LoaderWidget_.build(context);
        this.onFetchComplete = onFetchComplete;
        this.listViewListener = listViewListener;
    }

    /**
     * feed must be non-null, because the delayed request reads its id.
     */
    public void setEpisode(FeedObject feed) {
        items.clear();
        notifyDataSetChanged();
        this.feed = feed;
        fetchItems();
    }

    private void fetchItems() {
        items.clear();
        downloading = true;
        notifyDataSetChanged();
        // The request is delayed by config_mediumAnimTime milliseconds. The context must be an
        // Activity, since it is cast for MyCallback.
        handler.postDelayed(() -> {
            BrisatixModel.getInstance().brisatixApi.getComments(feed.getId(), (AbstractCallback) new MyCallback<CommentObject[]>((Activity) context) {
                @Override
                public void onSuccess(CommentObject[] result, boolean fromCache) {
                    downloading = false;
                    // Only network results are cached. A cached response replayed from
                    // onUnknownError arrives with fromCache true and is not saved again.
                    if (!fromCache) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("episodeId", feed.getId());
                        // The cache key is the request name "getComments" plus the episode id, the
                        // same key onUnknownError reads back.
                        CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getComments", params), new Gson().toJson(result));
                    }
                    items.clear();
                    items.addAll(Arrays.asList(result));
                    onFetchComplete.onFetchComplete();
                    notifyDataSetChanged();
                }

                @Override
                public void onError(ErrorResponse error) {
                    downloading = false;
                    notifyDataSetChanged();
                }

                @Override
                public boolean onUnknownError(RetrofitError error) {
                    downloading = false;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("episodeId", feed.getId());
                    String cachedResponse = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getComments", params));
                    // A stored response is replayed through onSuccess as cached and true is
                    // returned. Without one, the list is emptied, completion is still reported and
                    // false is returned.
                    if (cachedResponse != null && !cachedResponse.isEmpty()) {
                        onSuccess(new Gson().fromJson(cachedResponse, CommentObject[].class), true);
                        return true;
                    } else {
                        items.clear();
                        onFetchComplete.onFetchComplete();
                        notifyDataSetChanged();
                    }
                    return false;
                }
            });
        }, context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Appends locally without a server call. A fetch still running will clear and replace the list
     * when it succeeds.
     */
    public void addComment(CommentObject comment) {
        items.add(comment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // For example, 3 comments while downloading gives a count of 4, and position 3 is the
        // loader row.
        return items.size() + (downloading ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Valid only for positions below items.size(). The loader row index has no item.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (position == items.size() && downloading)
            convertView = loaderWidget;
        else {
            // A recycled view may be the loader widget, so a new comment widget is built unless
            // the recycled view already is one.
            if (!(convertView instanceof SingleCommentWidget))
                convertView = SingleCommentWidget_.build(context);
            ((SingleCommentWidget) convertView).setData(items.get(position), feed, adapterListener, listViewListener);
        }
        animate(context, convertView, position);
        return convertView;
    }
}
