/*
 * Backs a list of notifications fetched from the API. The constructor and refreshItems both call
 * fetchItems, which only proceeds if the session allows the action: it tells the listener a
 * refresh started, then posts the request after the platform's medium animation delay. A fresh
 * response is saved to CacheHelper under the "getNotifications" key before it replaces the list.
 * On an unknown network error the cached JSON is parsed and sent through the same success path, so
 * the list shows the last stored data. Each outcome ends with stopRefreshing and
 * notifyDataSetChanged, and getView binds each NotificationObject to a notification widget.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseAdapter;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.NotificationObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.widgets.SingleFeedItemWidget;
import com.brisatix.widgets.SingleNotificationWidget;
import com.brisatix.widgets.SingleNotificationWidget_;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit.RetrofitError;

public class NotificationsAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NotificationObject> items;

    /**
     * The context must be a MainActivity, since fetchItems casts it both to MainActivity and to
     * Activity; the listener is set before fetchItems, which calls startRefreshing on it.
     */
    public NotificationsAdapter(Context context, BaseActivity.adapterListener listener) {
        this.context = context;
        items = new ArrayList<>();
        this.adapterListener = listener;
        fetchItems();
    }

    /**
     * The list is cleared at once, before the delayed request returns; if canPerformAction
     * refuses, nothing is fetched and the list stays empty.
     */
    public void refreshItems() {
        this.items.clear();
        this.fetchItems();
    }

    /**
     * The Handler is created on the thread that builds the adapter, and the delayed request is
     * started from that thread.
     */
    private Handler handler = new Handler();
    private boolean downloading = false;
    private BaseActivity.adapterListener adapterListener;

    private void fetchItems() {
        if(SessionManager.getInstance().canPerformAction((MainActivity)context)) {
            this.downloading = true;
            adapterListener.startRefreshing();
            // Notifying right away redraws the view, including any items just cleared by
            // refreshItems, before the request goes out.
            this.notifyDataSetChanged();
            // Request is delayed by the medium animation time
            handler.postDelayed(() -> BrisatixModel.getInstance().brisatixApi.getNotifications((AbstractCallback) new MyCallback<NotificationObject[]>((Activity) context) {
                @Override
                public void onSuccess(NotificationObject[] notificationObjects, boolean fromCache) {

                    if(!fromCache) {
                        // Only network responses are cached; results replayed from the cache
                        // fallback arrive with fromCache true and are not written again.
                        CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getNotifications", null), new Gson().toJson(notificationObjects));
                    }
                    // Replaces rather than appends, so two overlapping fetches do not list the same
                    // notifications twice.
                    items.clear();
                    items.addAll(Arrays.asList(notificationObjects));
                    downloading = false;
                    adapterListener.stopRefreshing();
                    notifyDataSetChanged();
                }

                @Override
                public void onError(ErrorResponse error) {
                    downloading = false;
                    adapterListener.stopRefreshing();
                    notifyDataSetChanged();
                }

                @Override
                public boolean onUnknownError(RetrofitError error) {
                    // Fall back to the cached response if there is one
                    String cachedResponse = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getNotifications", null));
                    if(cachedResponse != null && !cachedResponse.isEmpty()) {
                        // Replays the cached JSON through onSuccess with fromCache true, which
                        // skips re-saving; the method returns true after this fallback and false
                        // when nothing is cached.
                        onSuccess(new Gson().fromJson(cachedResponse, NotificationObject[].class), true);
                        return true;
                    } else {
                        downloading = false;
                        adapterListener.stopRefreshing();
                        notifyDataSetChanged();
                        return false;
                    }
                }
            }), context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        }
    }

    @Override
    public int getCount() {
        return items.size();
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if(convertView == null || (convertView != null && !(convertView instanceof SingleFeedItemWidget))) {
            convertView = SingleNotificationWidget_.build(context);
        }
        ((SingleNotificationWidget)convertView).setData((NotificationObject) getItem(position));
        // animate is inherited from the base adapter and runs with the row position each time a
        // row is bound.
        animate(context, convertView, position);
        return convertView;
    }
}
