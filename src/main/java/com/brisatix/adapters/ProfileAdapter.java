/*
 * Backs a member's profile list, which has four modes: the member's own episodes (YAPPS), all
 * podcast episodes, downloaded ones and unplayed ones. onAdapterTypeChange records the mode and
 * dispatches to one fetch method. The YAPPS and all-podcast modes post a delayed network request
 * whose callback fills items, reports up to ten episodes to detailsListener and clears
 * downloading. The downloaded and unplayed modes only filter allItems, which only the
 * podcast-details callback fills. The shared flags downloading and shouldRefresh decide whether a
 * fetch runs, and setMember resets them when the member changes.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.brisatix.R;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseAdapter;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.respons.PodcastDetailsResponse;
import com.brisatix.objects.EmptyVIewListItem;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.ListItem;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.widgets.EmptyViewWidget;
import com.brisatix.widgets.EmptyViewWidget_;
import com.brisatix.widgets.LoaderWidget;
import com.brisatix.widgets.LoaderWidget_;
import com.brisatix.widgets.ObservableListView;
import com.brisatix.widgets.SingleFeedItemWidget;
import com.brisatix.widgets.SingleFeedItemWidget_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Content for Profile
 */
public class ProfileAdapter extends BaseAdapter implements BaseActivity.OnProfileAdapterTypeChanged {
    private Context context;
    private BaseActivity.BaseCallbacks baseCallbacks;
    private ObservableListView.TouchableListViewListener touchListener;
    private MemberObject memberObject;
    private ArrayList<ListItem> items;
    private LoaderWidget loaderWidget;
    private BaseActivity.MemberDetailsListener detailsListener;
    private BaseActivity.adapterListener adapterListener;
    /**
     * True from the moment a request is posted until its callback finishes; while true, getCount
     * adds one loader row and onAdapterTypeChange dispatches nothing.
     */
    private boolean downloading = false;
    private BaseActivity.ProfileAdapterType currentType = BaseActivity.ProfileAdapterType.YAPPS;
    /**
     * fetchYapps and fetchPodcasts request only while this is true; the constructor, a change of
     * type and setMember set it, and a successful callback clears it.
     */
    private boolean shouldRefresh = false;
    /**
     * Posts the delayed API calls; it is bound to the looper of the thread that builds the
     * adapter.
     */
    private Handler handler=new Handler();

    /**
     * Podcast episodes gathered by getPodcastDetailsCallback; setMember is the only place that
     * clears it, and the downloaded and unplayed filters read it.
     */
    private ArrayList<FeedObject> allItems=new ArrayList<>();//temp cache


    /**
     * @param member                MemberObject of a clicked member
     * @param detailsListener       Listener for MemberDetails
     * @param adapterListener       Listener for noResults
     */
    public ProfileAdapter(Context context, BaseActivity.BaseCallbacks baseCallbacks, ObservableListView.TouchableListViewListener touchListener, MemberObject member, BaseActivity.MemberDetailsListener detailsListener, BaseActivity.adapterListener adapterListener) {
        this.memberObject = member;
        this.context = context;

        this.baseCallbacks = baseCallbacks;
        this.touchListener = touchListener;
        this.detailsListener = detailsListener;
        this.adapterListener = adapterListener;
        items = new ArrayList<>();
        // Starts true so the first onAdapterTypeChange call really fetches.
        shouldRefresh = true;

    }

    /**
     * Fetch all YAPPS for specific user
     */
    private void fetchYapps() {
        // Skips the request when one is pending or the data is already current, so repeated type
        // switches don't stack requests.
        if (downloading || !shouldRefresh) return;
        // Clearing and notifying first removes the previous rows before the response arrives.
        items.clear();
        notifyDataSetChanged();
        // A blocked viewer gets an empty list with downloading still false, so no loader row
        // appears.
        if (memberObject.blockedMe) //do not fetch episodes if i am blocked
            return;
        // Set before posting, so calls made during the delay are ignored and the loader row shows
        // at once.
        downloading = true;
        // The request waits one system medium animation duration (config_mediumAnimTime) before it
        // is sent.
        handler.postDelayed(() -> {
        BrisatixModel.getInstance().brisatixApi.getMemberEpisodes(memberObject.getId(), (AbstractCallback) getMemberEpisodesCallback());
        },context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    /**
     * Info if there is some content downloading
     *
     * @return True = downloading / False = not downloading
     */
    public boolean isDownloading() {
        return downloading;
    }

    @Override
    public void stopDownloading() {
        // Also drops the cached loader widget, so getView builds a new one on the next download.
        downloading = false;
        this.items.clear();
        this.loaderWidget=null;
        notifyDataSetChanged();
    }

    /**
     * Fetch all PODCASTS for specific user
     */
    private void fetchPodcasts() {
        // Refreshes only when idle and marked stale; otherwise re-reports the current list to
        // detailsListener.
        if (!downloading && shouldRefresh) {
            items.clear();
            // Episodes fetched earlier are reused without a request, and only a still-empty cache
            // triggers a network call.
            if (allItems!=null && allItems.size()!=0) {
                items.addAll(allItems);
                if (adapterListener != null) adapterListener.hideEmptyView();
            } else {
                downloading=true;
                handler.postDelayed(() -> {
                BrisatixModel.getInstance().brisatixApi.getPodcastDetails(memberObject.getId(), (AbstractCallback) getPodcastDetailsCallback());
                },context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
            }
            // Runs in both branches: it shows the reused rows, or the loader row that downloading
            // now adds.
            notifyDataSetChanged();
        } else if (items.size() > 0) {
            // get 10 most recent episodes
            List<FeedObject> lastTenEpisodes = new ArrayList<>();
            // Takes FeedObjects among the first ten rows only; with an EmptyVIewListItem at index
            // 0 and 12 rows, nine episodes are sent. The true flag marks a re-report, unlike the
            // callbacks' false.
            for (int i = 0; i < items.size() && i < 10; i++) {
                if (items.get(i) instanceof FeedObject) {
                    lastTenEpisodes.add((FeedObject) items.get(i));
                }
            }
            detailsListener.onDetailsFetched(memberObject, lastTenEpisodes, true);
        }
    }

    /**
     * Show only DOWNLOADED entries for specific user
     */
    private void fetchDownloaded() {ArrayList<FeedObject> downloadedItems = new ArrayList<>();
        for (FeedObject f : allItems) {
            // An episode counts as downloaded only when its file, looked up by episode id and
            // author id, is in STATE_READY.
            if (FileDownloaderHelper.getInstance().getFile(f.getId(), f.getUser().getId()).state == FileDownloaderHelper.FileState.STATE_READY) {
                downloadedItems.add(f);
            }
        }
        items.clear();
        if (downloadedItems.size() == 0) {
            // With no match, a single placeholder row holds the subtitle string followed by the
            // member's name, and the external empty view is shown.
            items.add(new EmptyVIewListItem(null, context.getString(R.string.podcast_empty_download_subtitle) + " " + memberObject.getName()));
            if (adapterListener != null) adapterListener.showEmptyView();
        } else {
            items.addAll(downloadedItems);
            if (adapterListener != null) adapterListener.hideEmptyView();
        }
        notifyDataSetChanged();
    }

    /**
     * Show only UNPLAYED entries for specific user
     */
    private void fetchUnplayed() {ArrayList<FeedObject> unplayedItems = new ArrayList<>();
        for (FeedObject f : allItems) {
            // Filters the same allItems cache by played state, so it shows nothing useful until
            // the all-podcasts mode has loaded.
            if (!f.isPlayed()) {
                unplayedItems.add(f);
            }
        }
        items.clear();
        if (unplayedItems.size() == 0) {
            // Unlike the downloaded case, the member's name comes before the subtitle string here.
            items.add(new EmptyVIewListItem(null, memberObject.getName() + " " + context.getString(R.string.podcast_empty_subtitle)));
            if (adapterListener != null) adapterListener.showEmptyView();
        } else {
            items.addAll(unplayedItems);
            if (adapterListener != null) adapterListener.hideEmptyView();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row is counted while downloading; with 5 items that gives 6, and position 5
        // becomes the loader.
        return items.size() + (downloading ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When idle, rows that are not episodes go here; only EmptyVIewListItem is bound, and any
        // other type returns convertView as passed.
        if (!downloading &&(!(items.get(position) instanceof FeedObject))) {
            if (items.get(position) instanceof EmptyVIewListItem) {
                // Recycled views of another widget class are replaced, because the list mixes
                // empty, episode and loader widgets.
                if (convertView == null || (convertView != null && !(convertView instanceof EmptyViewWidget)))
                    convertView = EmptyViewWidget_.build(context);
                ((EmptyViewWidget) convertView).setData((EmptyVIewListItem) items.get(position));
            }
        } else {

            if (convertView == null || (convertView != null && !(convertView instanceof SingleFeedItemWidget)))
                convertView = SingleFeedItemWidget_.build(context);
            // The slot just past the items is the loader; the loader widget is kept in a field and
            // reused for every download.
            if (position == items.size() && downloading) {
                //Add loader if we are downloading new items
                if (loaderWidget == null)
                    loaderWidget = LoaderWidget_.build(context);
                convertView = loaderWidget;
            } else
                ((SingleFeedItemWidget) convertView).setData((FeedObject) items.get(position), baseCallbacks, touchListener);
            // Runs for both episode rows and the loader row.
            animate(context, convertView, position);
        }

        return convertView;
    }

    @Override
    public void onAdapterTypeChange(BaseActivity.ProfileAdapterType type) {
        onAdapterTypeChange(type, null);
    }

    /**
     * A null shouldRefresh keeps the current flag. A type different from currentType forces a
     * refresh even when false is passed, so a switch from YAPPS to PODCAST_ALL with false still
     * fetches.
     */
    public void onAdapterTypeChange(BaseActivity.ProfileAdapterType type, Boolean shouldRefresh) {
        if (shouldRefresh != null)
            this.shouldRefresh = shouldRefresh;
        if(currentType != type)
            this.shouldRefresh=true;
        currentType = type;
        // The type is stored even while downloading, but no fetch starts then.
        if(!downloading)
            switch (currentType) {
                case YAPPS:
                    fetchYapps();
                    break;
                case PODCAST_ALL:
                    fetchPodcasts();
                    break;
                case PODCAST_DOWNLOADED:
                    fetchDownloaded();
                    break;
                case PODCAST_UNPLAYED:
                    fetchUnplayed();
                    break;
            }
    }

    /**
     * Callback for podcast details
     */
    private MyCallback<PodcastDetailsResponse> getPodcastDetailsCallback() {
        // The cast requires that the constructor's Context is an Activity.
        return new MyCallback<PodcastDetailsResponse>((Activity) context) {
            @Override
            public void onSuccess(PodcastDetailsResponse podcastDetailsResponse, boolean fromCache) {
                // Drops a response for a podcast other than the current member, for example after
                // setMember switched members while the request was pending.
                if (memberObject.getId().equals(podcastDetailsResponse.podcast.getId())) {
                    // Only live responses are saved, under the key built from "getPodcastDetails"
                    // and podcast_id, which onUnknownError reads back.
                    if (!fromCache) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("podcast_id", memberObject.getId());
                        CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getPodcastDetails", params), new Gson().toJson(podcastDetailsResponse));
                    }

                    if (detailsListener != null) {
                        // The count uses the full array, but at most ten episodes are reported: 3
                        // episodes give subList(0, 3), and 25 give subList(0, 10).
                        podcastDetailsResponse.podcast.episodesCount = podcastDetailsResponse.episodes.length;
                        List<FeedObject> episodes = Arrays.asList(podcastDetailsResponse.episodes);
                        int limit = 10;
                        detailsListener.onDetailsFetched(podcastDetailsResponse.podcast, episodes.subList(0, episodes.size() < limit ? episodes.size() : limit), false);
                    }
                    shouldRefresh = false;

                    // Every episode is linked back to the podcast object from this response.
                    for (FeedObject e : podcastDetailsResponse.episodes) {
                        e.podcast = podcastDetailsResponse.podcast;
                    }
                    // From here memberObject is the podcast returned by the server, so the
                    // placeholder uses that object's name.
                    memberObject = podcastDetailsResponse.podcast;

                    items.addAll(Arrays.asList(podcastDetailsResponse.episodes));

                    // Appended without clearing, so allItems holds every podcast response received
                    // since the last setMember.
                    allItems.addAll(Arrays.asList(podcastDetailsResponse.episodes));

                    downloading = false;
                    // An empty response becomes a single placeholder row.
                    if (items.size() == 0) {
                        items.add(new EmptyVIewListItem(null, memberObject.getName() + " " + context.getString(R.string.podcast_empty_subtitle)));
                        if (adapterListener != null) adapterListener.showEmptyView();
                    } else if (items.size() > 0 && adapterListener != null) adapterListener.hideEmptyView();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onError(ErrorResponse error) {
                // Clearing the flag removes the loader row; rows already in items stay.
                downloading = false;
                notifyDataSetChanged();
            }

            // Falls back to the cached response stored by onSuccess and replays it with fromCache
            // true, so it is not saved again. It returns true whether or not a cache was found.
            @Override
            public boolean onUnknownError(RetrofitError error) {
                HashMap<String, String> params = new HashMap<>();
                params.put("podcast_id", memberObject.getId());
                String cachedResponseJson = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getPodcastDetails", params));
                if (cachedResponseJson != null && !cachedResponseJson.isEmpty()) {
                    onSuccess(new Gson().fromJson(cachedResponseJson, PodcastDetailsResponse.class), true);
                } else {
                    downloading = false;
                    notifyDataSetChanged();

                }
                return true;

            }

        };
    }

    /**
     * Callback for YAPPS (from member screen -> profile)
     */
    private MyCallback<PodcastDetailsResponse> getMemberEpisodesCallback() {
        return new MyCallback<PodcastDetailsResponse>((Activity) context) {
            @Override
            public void onSuccess(PodcastDetailsResponse response, boolean fromCache) {
                // ignore responses that belong to a different member
                if (response.episodes.length > 0 && !memberObject.getId().equals(response.episodes[0].getUser().getId())){
                    return;

                }
                // Cached under the "getMemberEpisodes" key with memberID, the same key
                // onUnknownError reads.
                if (!fromCache) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("memberID", memberObject.getId());
                    CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getMemberEpisodes", params), new Gson().toJson(response));
                }


                // fetchYapps cleared items before the request, so items now holds only this
                // response's episodes.
                items.addAll(Arrays.asList(response.episodes));
                if (detailsListener != null) {
                    // The member is taken from the first episode whenever one came back.
                    if(response.episodes.length > 0)
                    memberObject = response.episodes[0].getUser();

                    // These fields are written to whichever member object is current, including
                    // the unchanged one when no episode came back.
                    memberObject.episodesCount = response.episodes.length;
                    memberObject.settings = SessionManager.getInstance().getSettings();
                    memberObject.blockedByMe = response.blockedByMe;

                    // get 10 most recent episodes
                    List<FeedObject> lastTenEpisodes = new ArrayList<>();
                    // Up to the first ten rows are sent as the most recent episodes, flagged false
                    // as a fresh fetch.
                    for (int i = 0; i < items.size() && i < 10; i++) {
                        if (items.get(i) instanceof FeedObject) {
                            lastTenEpisodes.add((FeedObject) items.get(i));
                        }
                    }

                    detailsListener.onDetailsFetched(memberObject, lastTenEpisodes, false);
                }
                // Both flags are cleared after the listener call, so the next type change with the
                // same member won't fetch again.
                shouldRefresh = false;
                downloading = false;
                // With no episodes, the placeholder row goes in and the external empty view is
                // shown.
                if (items.size() == 0) {
                    items.add(new EmptyVIewListItem(null, memberObject.getName() + " " + context.getString(R.string.podcast_empty_subtitle)));
                    if (adapterListener != null) adapterListener.showEmptyView();
                } else if (items.size() > 0 && adapterListener != null) adapterListener.hideEmptyView();
                notifyDataSetChanged();

            }

            @Override
            public void onError(ErrorResponse error) {
                downloading = false;
                notifyDataSetChanged();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                HashMap<String, String> params = new HashMap<>();
                params.put("memberID", memberObject.getId());

                // Returns true only when a cached response was found and replayed without an
                // exception; no cache or a failed parse gives false.
                boolean handled=false;
                String cachedResponseJson = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getMemberEpisodes", params));
                if (cachedResponseJson != null && !cachedResponseJson.isEmpty()) {
                        handled=false;
                        try {
                    onSuccess(new Gson().fromJson(cachedResponseJson, PodcastDetailsResponse.class), true);
                        handled =true;

                        } catch (Exception e){
                            // unreadable cache: report as not handled
                        }

                } else {
                    // With no cache, the loader row is removed and items stay as they were.
                    downloading = false;
                    notifyDataSetChanged();
                }
                return handled;
            }

        };
    }

    /**
     * Resets only on a forced refresh, a first member or a different member. Clearing downloading
     * lets the next fetch start even if the previous member's request is still pending, and the id
     * checks in the callbacks drop that stale response. The visible items are replaced only by the
     * next fetch.
     */
    public void setMember(MemberObject member, boolean forceRefresh) {
        if (forceRefresh || memberObject == null || !memberObject.equals(member)) {
            shouldRefresh = true;
            downloading = false;
            allItems.clear();
            memberObject = member;
        }

    }
}
