/*
 * Shows the subscribers, followers or followed members of one member in a RecyclerView, choosing a
 * people or podcaster widget for each row from the member's kind. fetchMembers picks the API call
 * for the FollowType and passes in a callback that saves fresh results to CacheHelper under the
 * call name and member_id, then appends them to members. When an unknown error occurs, the cached
 * FOLLOWERS or FOLLOWING result is replayed through onSuccess. Unlike the ListView adapter, it has
 * no loader row: the item count is just the number of members.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.brisatix.fragments.main.FollowersFragment;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.widgets.LoaderWidget;
import com.brisatix.widgets.LoaderWidget_;
import com.brisatix.widgets.SingleSearchPeopleWidget;
import com.brisatix.widgets.SingleSearchPeopleWidget_;
import com.brisatix.widgets.SingleSearchPodcasterWidget;
import com.brisatix.widgets.SingleSearchPodcasterWidget_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit.RetrofitError;

public class FollowersAdapterRecyclerView extends RecyclerView.Adapter<FollowersAdapterRecyclerView.Holder> {

    /**
     * Only the field for the widget passed to the constructor is set, so binding must use the
     * field that matches the view type.
     */
    public class Holder extends RecyclerView.ViewHolder {

        public SingleSearchPodcasterWidget searchPodcasterWidget;
        public SingleSearchPeopleWidget searchPeopleWidget;

        public Holder(SingleSearchPodcasterWidget searchPodcasterWidget) {
            super(searchPodcasterWidget);
            this.searchPodcasterWidget = searchPodcasterWidget;
        }

        public Holder(SingleSearchPeopleWidget searchPeopleWidget) {
            super(searchPeopleWidget);
            this.searchPeopleWidget = searchPeopleWidget;
        }
    }

    private ArrayList<MemberObject> members = new ArrayList<MemberObject>();
    /**
     * Set while a request is in flight and cleared by every callback path, but it is not read by
     * the counting or view-type methods.
     */
    private boolean downloading = false;
    private LoaderWidget loaderWidget;
    private Context context;
    private FollowersFragment.FollowType type;
    private String memberId;

    public FollowersAdapterRecyclerView(Context context, String memberId, FollowersFragment.FollowType type) {
        this.type = type;
        this.context = context;
        this.memberId = memberId;
        loaderWidget = LoaderWidget_.build(context);
    }

    public void fetchMembers() {
        // A type not handled by any case sends no request.
        switch (type) {
            case SUBSCRIBERS:
                downloading = true;
                BrisatixModel.getInstance().brisatixApi.getSubscribers(memberId, getCallback());
                break;
            case FOLLOWERS:
                downloading = true;
                BrisatixModel.getInstance().brisatixApi.getFollowers(memberId, getCallback());
                break;
            case FOLLOWING:
                downloading = true;
                BrisatixModel.getInstance().brisatixApi.getFollowing(memberId, getCallback());
                break;
        }
    }

    public AbstractCallback getCallback() {
        return new MyCallback<MemberObject[]>((Activity) context) {
            @Override
            public void onSuccess(MemberObject[] memberObjects, boolean fromCache) {
                // Only network results are written to the cache; replayed ones arrive with
                // fromCache true.
                if (!fromCache) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("member_id", memberId);
                    switch (type) {
                        case SUBSCRIBERS:
                            CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getSubscribers", params), (new Gson()).toJson(memberObjects));
                            break;
                        case FOLLOWERS:
                            CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getFollowers", params), (new Gson()).toJson(memberObjects));
                            break;
                        case FOLLOWING:
                            CacheHelper.getInstance().saveResponse(CacheHelper.mockupRequest("getFollowing", params), (new Gson()).toJson(memberObjects));
                            break;
                    }
                }
                // Members are appended, so repeated fetches add to the existing list.
                members.addAll(Arrays.asList(memberObjects));
                downloading = false;
                notifyDataSetChanged();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                // Only the flag is cleared here; the list and the display stay as they were.
                downloading = false;
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                boolean handled = false;
                String response = null;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("member_id", memberId);
                // Only FOLLOWERS and FOLLOWING read from the cache; for other types, response
                // stays null and only the flag is reset.
                switch (type) {
                    case FOLLOWERS:
                        response = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getFollowers", params));
                        break;
                    case FOLLOWING:
                        response = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getFollowing", params));
                        break;
                }
                if (response != null && !response.isEmpty()) {
                    // The replay reuses onSuccess, which adds the cached members and notifies the
                    // adapter.
                    onSuccess((new Gson()).fromJson(response, MemberObject[].class), true);
                    handled = true;
                } else
                    downloading = false;
                return handled;
            }
        };

    }

    @Override
    public int getItemViewType(int position) {
        // The member's kind is used directly as the view type: 0 is people and 1 is podcaster, and
        // any other value makes onCreateViewHolder throw.
        return members.get(position).kind;
    }

    @Override
    public FollowersAdapterRecyclerView.Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Holder holder;
        switch (viewType) {
            // people
            case 0:
                holder = new Holder(SingleSearchPeopleWidget_.build(context));
                break;
            // podcaster
            case 1:
                holder = new Holder(SingleSearchPodcasterWidget_.build(context));
                break;
            default:
                throw new IllegalArgumentException("wrong type");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        switch (getItemViewType(position)) {
            // people
            case 0:
                // PROFILE_FRAGMENT is passed as the previous fragment to both widgets, as in the
                // ListView adapter.
                holder.searchPeopleWidget.setData(members.get(position), ProfileFragment.PreviousFragment.PROFILE_FRAGMENT);
                break;
            // podcaster
            case 1:
                holder.searchPodcasterWidget.setData(members.get(position), ProfileFragment.PreviousFragment.PROFILE_FRAGMENT);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // No extra loader row is counted, so only member rows are shown while a request is
        // running.
        return members.size();
    }
}
