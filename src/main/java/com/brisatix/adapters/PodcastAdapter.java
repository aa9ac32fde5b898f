/*
 * Fills a grid with the user's subscribed podcasts, plus podcasts no longer followed that still
 * have downloaded files. Each podcast gets counts of ready episodes and of ready but unplayed
 * episodes, taken from FileDownloaderHelper and PlayedEpisodesHelper. fetchItems runs at
 * construction and on every setEditMode call, and the shared callback rebuilds items, caches fresh
 * responses under "getSubscribedPodcasts" and falls back to that cache on unknown network errors.
 * Selection lives in each item's selected flag: selectAll sets it everywhere, and
 * deleteSelectedItems deletes files for selected podcasts, using the grid's visible children to
 * animate removals.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.google.gson.Gson;
import com.brisatix.base.BaseActivity;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FileObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.utilities.helpers.PlayedEpisodesHelper;
import com.brisatix.widgets.SinglePodcastItemWidget;
import com.brisatix.widgets.SinglePodcastItemWidget_;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class PodcastAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MemberObject> items;
    /**
     * Passed to every widget on bind, so rows render in edit mode only after the next redraw.
     */
    private boolean editMode = false;
    /**
     * deleteSelectedItems matches this grid's visible children against items by id; setEditMode
     * replaces it.
     */
    private GridView parent;
    private BaseActivity.PodcastsFragmentSelectionCallbacks callbacks;
    private BaseActivity.adapterListener adapterListener;

    public PodcastAdapter(Context context, GridView parent, BaseActivity.PodcastsFragmentSelectionCallbacks callbacks, BaseActivity.adapterListener adapterListener) {
        this.adapterListener = adapterListener;
        this.context = context;
        this.callbacks = callbacks;
        this.parent = parent;
        items = new ArrayList<>();
        fetchItems();
    }

    /**
     * Nothing is cleared here; items are replaced only when the callback succeeds, so a failed
     * request with no cache leaves the current list as it was.
     */
    public void fetchItems() {
        BrisatixModel.getInstance().brisatixApi.getSubscribedPodcasts((AbstractCallback) getPodcastsCallback());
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
        // Recycled views are cast straight to SinglePodcastItemWidget, the only row type this
        // adapter builds.
        if(convertView == null) {
            convertView = SinglePodcastItemWidget_.build(context);
        }
        ((SinglePodcastItemWidget)convertView).setData(editMode, items.get(position), callbacks);
        return convertView;
    }

    /**
     * Only the selected flags change; the redraw lets each widget show its new selection.
     */
    public void selectAll() {
       for(MemberObject object : items) {
           object.selected = true;
       }
        this.notifyDataSetChanged();
    }

    /**
     * Returns a new list, so deleteSelectedItems can remove from items while iterating over it;
     * the local name hides the field.
     */
    private ArrayList<MemberObject> getSelectedIds() {
        ArrayList<MemberObject> items = new ArrayList<>();
        for(MemberObject object : this.items) {
            if(object.selected) {
                items.add(object);
            }
        }
        return items;
    }

    /**
     * Deletes the files of all selected podcasts. Unfollowed ones with a visible grid child are
     * removed after their removal animation ends, those with no visible child at once; followed
     * ones stay and just lose the unplayed badge.
     */
    public void deleteSelectedItems() {
        for(final MemberObject podcastToDelete : getSelectedIds()) {
            // Podcasts without a visible widget are handled directly, with no animation
            boolean shouldBeRemovedFromArray = true;
            // Only children currently laid out in the grid are scanned, and each is cast to
            // SinglePodcastItemWidget, so every child must be one.
            for(int i = 0; i < parent.getChildCount(); i++) {
                if(podcastToDelete.getId().equals(((SinglePodcastItemWidget)parent.getChildAt(i)).getItemId())) {
                    // A matching visible child takes over the handling, so the block after this
                    // loop skips this podcast.
                    shouldBeRemovedFromArray = false;
                    FileDownloaderHelper.getInstance().deleteFiles(podcastToDelete.getId());
                    if(!podcastToDelete.isFollowing) {
                        ((SinglePodcastItemWidget) parent.getChildAt(i)).onRemoveItem(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // This removal runs when the animation ends, after the loop's own
                                // notifyDataSetChanged, so the row stays in the adapter until
                                // then.
                                items.remove(podcastToDelete);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    } else {
                        ((SinglePodcastItemWidget)parent.getChildAt(i)).removeBadge();
                        // Zeroing the counter keeps the item's data in step with the badge just
                        // removed.
                        podcastToDelete.downloadedNotListenedEpisodes = 0;
                    }
                }
            }
            // For example, with three selected podcasts of which only the first is visible, the
            // other two reach this block and, if unfollowed, leave items at once with no
            // animation.
            if(shouldBeRemovedFromArray) {
                FileDownloaderHelper.getInstance().deleteFiles(podcastToDelete.getId());
                if(!podcastToDelete.isFollowing) {
                    items.remove(podcastToDelete);
                } else {
                    podcastToDelete.downloadedNotListenedEpisodes = 0;
                }
            }
        }
        // One redraw covers all immediate removals and counter resets; each animated removal
        // triggers its own redraw later.
        this.notifyDataSetChanged();
    }

    /**
     * Refetches on every toggle, so the counts and the list of unfollowed podcasts are rebuilt
     * from the helpers' current state.
     */
    public void setEditMode(boolean editMode, GridView parent) {
        this.editMode = editMode;
        this.parent = parent;
        fetchItems();
    }

    private MyCallback<MemberObject[]> getPodcastsCallback() {
        return new MyCallback<MemberObject[]>((Activity) context) {
            @Override
            public void onSuccess(MemberObject[] podcasts, boolean fromCache) {
                if(!fromCache) {
                    CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getSubscribedPodcasts", null), new Gson().toJson(podcasts));
                }

                // The field is cleared first; the local list below hides it and is added to it in
                // one addAll at the end.
                items.clear();


                ArrayList<MemberObject> items = new ArrayList<>();
                // Ids of the returned podcasts are collected so the helper can leave them out of
                // the unfollowed list.
                List<String> followedMembers = new ArrayList<>();
                for(MemberObject object : podcasts) {
                    items.add(object);
                    followedMembers.add(object.getId());
                }
                // Also show podcasts that are no longer followed but still have downloaded files
                items.addAll(FileDownloaderHelper.getInstance().getNotFollowedPodcasts(followedMembers));
                // For example, a podcast whose files are READY, READY and one in another state,
                // with one ready episode played, ends with downloadedEpisodes 2 and
                // downloadedNotListenedEpisodes 1.
                for (MemberObject item : items) {
                    List<FileObject> files = FileDownloaderHelper.getInstance().getFilesOfMember(item.getId());
                    // A podcast with no known files gets null here and its counts are left as they
                    // are.
                    if(files != null) {
                        for (FileObject f : files) {
                            if(f.state == FileDownloaderHelper.FileState.STATE_READY) {
                                item.downloadedEpisodes++;
                            }
                            if(!PlayedEpisodesHelper.getInstance().isPlayed(f.feedObject.getId()) && f.state == FileDownloaderHelper.FileState.STATE_READY) {
                                item.downloadedNotListenedEpisodes++;
                            }
                        }
                    }
                }

                PodcastAdapter.this.items.addAll(items);

                // Emptiness is judged after unfollowed podcasts are added, so leftover downloads
                // alone keep the empty view hidden.
                if(PodcastAdapter.this.items.size() > 0) {
                    adapterListener.hideEmptyView();
                } else {
                    adapterListener.showEmptyView();
                }

                notifyDataSetChanged();
            }

            @Override
            public void onError(ErrorResponse error) {

            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                // Fall back to the cached response if there is one
                boolean success;
                // Uses the same key that onSuccess writes to, so the last network response is the
                // one replayed.
                String cachedResponse = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getSubscribedPodcasts", null));
                if(cachedResponse != null && !cachedResponse.isEmpty()) {
                    // fromCache true keeps onSuccess from saving the cached data again; with
                    // nothing cached the method returns false and the list is left unchanged.
                    onSuccess(new Gson().fromJson(cachedResponse, MemberObject[].class), true);
                    success = true;
                } else {
                    success = false;
                }
                return success;
            }
        };
    }
}
