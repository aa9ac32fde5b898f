/*
 * Backs a list that shows one of three result sets, chosen by the current mode: people search
 * results, podcaster search results or top charts. setMode and search decide whether a network
 * request is needed. The fetch methods clear the matching list, start the refresh indicator
 * through the adapter listener, and on a reply fill that list and refresh the rows. getCount,
 * getItem and getView all read the list that belongs to the current mode, so the mode and the
 * three lists must stay in step. Top charts are requested as soon as the adapter is built.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseAdapter;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.PopularObject;
import com.brisatix.widgets.ObservableListView;
import com.brisatix.widgets.SingleSearchPeopleWidget;
import com.brisatix.widgets.SingleSearchPeopleWidget_;
import com.brisatix.widgets.SingleSearchPodcasterWidget;
import com.brisatix.widgets.SingleSearchPodcasterWidget_;
import com.brisatix.widgets.SingleTopChartItemWidget;
import com.brisatix.widgets.SingleTopChartItemWidget_;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit.RetrofitError;

public class SearchAdapter extends BaseAdapter {

    /**
     * Cast to Activity for every request callback, so it must be an Activity.
     */
    private Context context;
    /**
     * Receives the start and stop refresh calls around each request; the constructor already uses
     * it, so it must be set when the adapter is built.
     */
    private BaseActivity.adapterListener adapterListener;

    public enum SearchMode {
        SEARCH_PEOPLE,
        SEARCH_PODCASTERS,
        TOP_CHARTS,
        CATEGORIES
    }

    /**
     * Starts on top charts, matching the request the constructor starts.
     */
    private SearchMode mode = SearchMode.TOP_CHARTS;

    private ArrayList<MemberObject> topCharts;
    private ArrayList<MemberObject> members;
    private ArrayList<MemberObject> podcasters;

    private BaseActivity.BaseCallbacks baseCallbacks;
    private ObservableListView.TouchableListViewListener touchListener;

    /**
     * Shared by all three fetches rather than kept per list: a request sets it true and its reply
     * sets it false, while a search reply for an outdated query returns early and leaves it
     * untouched.
     */
    private boolean downloading = false;
    /**
     * "-1" marks that no people search has run yet, or that the latest one failed, so the next real
     * query never equals it and is always fetched.
     */
    private String latestPplQuery = "-1";
    /**
     * Same "-1" rule as latestPplQuery, for the podcasters search.
     */
    private String latestPodcastersQuery = "-1";

    /**
     * The adapter listener and all three lists are assigned before fetchTopCharts runs, since that
     * call uses the listener and clears topCharts at once.
     */
    public SearchAdapter(Context context, BaseActivity.BaseCallbacks baseCallbacks, ObservableListView.TouchableListViewListener touchListener, BaseActivity.adapterListener adapterListener) {
        this.context = context;
        this.members = new ArrayList<>();
        this.podcasters = new ArrayList<>();
        this.adapterListener = adapterListener;
        this.topCharts = new ArrayList<>();

        fetchTopCharts();
    }

    /**
     * Records the query first so replies can be matched against it, and empties the people list so
     * old rows disappear while the request runs.
     */
    private void fetchMembers(String query) {
        latestPplQuery = query;
        members.clear();
            if (query.isEmpty()) {
            downloading = false;
            adapterListener.stopRefreshing();
            notifyDataSetChanged();
        } else {
            downloading = true;
            adapterListener.startRefreshing();
            notifyDataSetChanged();
            // Each callback captures its own query; comparing it with latestPplQuery tells whether
            // the reply still belongs to the newest search.
            BrisatixModel.getInstance().brisatixApi.searchMembers(query, (AbstractCallback) new MyCallback<MemberObject[]>((Activity) context) {
                @Override
                public void onSuccess(MemberObject[] members, boolean fromCache) {
                    // A reply to an older query is dropped, so a slow one cannot replace the
                    // results of the latest query, whose own reply is still to come.
                    if (!query.equals(latestPplQuery))
                        return;
                    SearchAdapter.this.members.clear();
                    downloading = false;
                    adapterListener.stopRefreshing();
                    resetAnimation();
                    SearchAdapter.this.members.addAll(Arrays.asList(members));
                    notifyDataSetChanged();
                }

                @Override
                public void onError(ErrorResponse error) {
                    // Only a failure of the newest query resets the marker to "-1", so search with
                    // the same text is no longer treated as a repeat and fetches again; a failure
                    // of an older query leaves the newer marker alone.
                    if (query.equals(latestPplQuery)) latestPplQuery = "-1";
                    downloading = false;
                    adapterListener.stopRefreshing();
                    notifyDataSetChanged();

                }

                @Override
                public boolean onUnknownError(RetrofitError error) {
                    if (query.equals(latestPplQuery)) latestPplQuery = "-1";
                    downloading = false;
                    adapterListener.stopRefreshing();
                    notifyDataSetChanged();
                    return false;
                }
            });
        }
    }

    /**
     * Same flow as fetchMembers, for the podcasters list.
     */
    private void fetchPodcasters(String query) {
        latestPodcastersQuery = query;
        podcasters.clear();
        if (query.isEmpty()) {
            downloading = false;
            adapterListener.stopRefreshing();
            notifyDataSetChanged();
        } else {
            downloading = true;
            adapterListener.startRefreshing();
            notifyDataSetChanged();
            // The error handlers below stop the indicator without a further notifyDataSetChanged;
            // the cleared list was already shown by the notify just above.
            BrisatixModel.getInstance().brisatixApi.searchPodcasts(query, (AbstractCallback) new MyCallback<MemberObject[]>((Activity) context) {
                @Override
                public void onSuccess(MemberObject[] foundPodcasters, boolean fromCache) {
                    if (!query.equals(latestPodcastersQuery))
                        return;
                    downloading = false;
                    adapterListener.stopRefreshing();
                    podcasters.clear();
                    podcasters.addAll(Arrays.asList(foundPodcasters));
                    resetAnimation();
                    notifyDataSetChanged();
                }

                @Override
                public void onError(ErrorResponse error) {
                    if (query.equals(latestPodcastersQuery)) latestPodcastersQuery = "-1";
                    downloading = false;
                    adapterListener.stopRefreshing();
                }

                @Override
                public boolean onUnknownError(RetrofitError error) {
                    if (query.equals(latestPodcastersQuery)) latestPodcastersQuery = "-1";
                    downloading = false;
                    adapterListener.stopRefreshing();
                    return false;
                }
            });
        }
    }

    /**
     * Top charts have no query to match, so every reply is accepted; the list is cleared before
     * the request and the reply is appended to it.
     */
    private void fetchTopCharts() {
        downloading = true;
        adapterListener.startRefreshing();
        topCharts.clear();
        notifyDataSetChanged();
        BrisatixModel.getInstance().brisatixApi.getPopular((AbstractCallback) new MyCallback<PopularObject>((Activity) context) {
            @Override
            public void onSuccess(PopularObject popular, boolean fromCache) {
                downloading = false;
                adapterListener.stopRefreshing();
                topCharts.addAll(popular.topCharts);
                resetAnimation();
                notifyDataSetChanged();
            }

            @Override
            public void onError(ErrorResponse error) {
                downloading = false;
                adapterListener.stopRefreshing();
            }
            @Override
            public boolean onUnknownError(RetrofitError error) {
                downloading = false;
                adapterListener.stopRefreshing();
                return false;
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int size = 0;
        // CATEGORIES has no backing list and always counts as empty, so the list shows no rows in
        // that mode.
        switch (mode) {
            case SEARCH_PODCASTERS:
                size = podcasters.size();
                break;
            case SEARCH_PEOPLE:
                size = members.size();
                break;
            case TOP_CHARTS:
                size = topCharts.size();
                break;
            case CATEGORIES:
                break;
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        Object object = null;
        // Indexes the list of the current mode, so positions must come from getCount in that same
        // mode; CATEGORIES gives null.
        switch (mode) {
            case SEARCH_PODCASTERS:
                object = podcasters.get(position);
                break;
            case SEARCH_PEOPLE:
                object = members.get(position);
                break;
            case TOP_CHARTS:
                object = topCharts.get(position);
                break;
            case CATEGORIES:
                break;
        }
        return object;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each mode has its own row widget; a recycled view is reused only when it is already that
        // widget, because after a mode change the list can hand back a row built for another mode.
        // Every row, new or reused, is then passed to animate.
        switch (mode) {
            case SEARCH_PODCASTERS:
                if (convertView != null && convertView instanceof SingleSearchPodcasterWidget) {
                    ((SingleSearchPodcasterWidget) convertView).setData(podcasters.get(position), ProfileFragment.PreviousFragment.SEARCH_FRAGMENT);
                } else {
                    convertView = SingleSearchPodcasterWidget_.build(context);
                    ((SingleSearchPodcasterWidget) convertView).setData(podcasters.get(position), ProfileFragment.PreviousFragment.SEARCH_FRAGMENT);
                }
                break;
            case SEARCH_PEOPLE:
                if (convertView != null && convertView instanceof SingleSearchPeopleWidget) {
                    ((SingleSearchPeopleWidget) convertView).setData(members.get(position), ProfileFragment.PreviousFragment.SEARCH_FRAGMENT);
                } else {
                    convertView = SingleSearchPeopleWidget_.build(context);
                    ((SingleSearchPeopleWidget) convertView).setData(members.get(position), ProfileFragment.PreviousFragment.SEARCH_FRAGMENT);
                }
                break;
            case TOP_CHARTS:
                // Top chart rows also receive their position in the list, unlike the search rows.
                if (convertView != null && convertView instanceof SingleTopChartItemWidget) {
                    ((SingleTopChartItemWidget) convertView).setData(topCharts.get(position), position);
                } else {
                    convertView = SingleTopChartItemWidget_.build(context);
                    ((SingleTopChartItemWidget) convertView).setData(topCharts.get(position), position);
                }
                break;
            case CATEGORIES:
                break;
        }
        animate(context, convertView, position);
        return convertView;
    }

    //== Util Methods ===================================================================================================

    public void setMode(SearchMode mode, String text, boolean performForce) {
        // The mode is switched before search runs, since search picks what to fetch from the
        // current mode; the notify afterwards makes the rows switch lists even when no request
        // starts.
        if (this.mode != mode) {
            this.mode = mode;
        }
        search(text, performForce);
        notifyDataSetChanged();
    }

    public SearchMode getMode() {
        return mode;
    }

    /**
     * Text shorter than 3 characters starts no request in any mode and only stops the indicator.
     * Example in SEARCH_PEOPLE with latestPplQuery "abc": search("abc", false) does nothing,
     * search("abc", true) fetches again, and after a failed "abc" request the marker is "-1", so
     * search("abc", false) fetches too.
     */
    public void search(String text, boolean performForce) {
        if (text.length() >= 3) {
            switch (mode) {
                case SEARCH_PODCASTERS:
                    if (!latestPodcastersQuery.equals(text) || performForce) {
                        fetchPodcasters(text);
                    }
                    break;
                case SEARCH_PEOPLE:
                    if (!latestPplQuery.equals(text) || performForce) {
                        fetchMembers(text);
                    }
                    break;
                case TOP_CHARTS:
                    // Top charts are requested again only while the list is empty, such as after a
                    // failed first request, and only when the text has at least 3 characters.
                    if (topCharts.size() == 0) {
                        fetchTopCharts();
                    }
                    else {
                        adapterListener.stopRefreshing();
                    }
                    break;
                case CATEGORIES:
                    break;
            }
        }
        else {
            if (adapterListener != null) {
                adapterListener.stopRefreshing();
            }
        }
    }


}
