/*
 * Lists the subscribers, followers or followed members of one member in a ListView, loaded by a
 * single API call chosen by the FollowType. The callback from getCallback saves each fresh result
 * to CacheHelper, keyed by the call name and member_id, and appends the members to the list. When
 * an unknown error occurs, the cached FOLLOWERS or FOLLOWING result is read back and passed
 * through the same onSuccess path. While downloading, getCount adds one row, and getView fills it
 * with a shared loader widget.
 */
package com.brisatix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.brisatix.base.BaseAdapter;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import retrofit.RetrofitError;

public class FollowersAdapter extends BaseAdapter {

    private ArrayList<MemberObject> members = new ArrayList<MemberObject>();
    private boolean downloading = false;
    private LoaderWidget loaderWidget;
    private Context context;
    /**
     * Selects both the API call in fetchMembers and the cache key in the callback.
     */
    private FollowersFragment.FollowType type;
    private String memberId;

    public FollowersAdapter(Context context, String memberId, FollowersFragment.FollowType type) {
        this.type = type;
        this.context = context;
        this.memberId = memberId;
        loaderWidget = LoaderWidget_.build(context);
    }

    /**
     * The downloading flag is set only inside the matched case, so the loader row appears only
     * when a request is actually sent.
     */
    public void fetchMembers() {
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

    /**
     * A new callback is built for each request, but all of them write to this adapter's members
     * and downloading fields.
     */
    public AbstractCallback getCallback() {
        return new MyCallback<MemberObject[]>((Activity) context) {
            @Override
            public void onSuccess(MemberObject[] memberObjects, boolean fromCache) {
                // Results replayed from the cache arrive with fromCache true and are not saved
                // again.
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
                // Members are appended, so each call to fetchMembers adds to the list already
                // shown.
                members.addAll(Arrays.asList(memberObjects));
                downloading = false;
                notifyDataSetChanged();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                downloading = false;
                notifyDataSetChanged();
            }

            @Override
            public boolean onUnknownError(RetrofitError error) {
                boolean handled = false;
                String response = null;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("member_id", memberId);
                // Only FOLLOWERS and FOLLOWING look up the cache; for SUBSCRIBERS, response stays
                // null and the else branch just removes the loader row.
                switch (type) {
                    case FOLLOWERS:
                        response = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getFollowers", params));
                        break;
                    case FOLLOWING:
                        response = CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getFollowing", params));
                        break;
                }
                if (response != null && !response.isEmpty()) {
                    // Returning true after the replay tells the caller that the error was handled.
                    onSuccess((new Gson()).fromJson(response, MemberObject[].class), true);
                    handled = true;
                } else {
                    downloading = false;
                    notifyDataSetChanged();
                }
                return handled;
            }
        };

    }

    @Override
    public int getCount() {
        // For example, 5 members while downloading gives 6 rows, the last one being the loader.
        return members.size() + (downloading ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled loader view cannot be bound as a person, so it is replaced by a new people
        // widget.
        if (convertView == null || (convertView != null && convertView instanceof LoaderWidget))
            convertView = SingleSearchPeopleWidget_.build(context);
        // The last row while downloading returns the single shared loaderWidget instead of the
        // member view prepared above.
        if (position == members.size() && downloading)
            convertView = loaderWidget;
        else
            ((SingleSearchPeopleWidget) convertView).setData(members.get(position), ProfileFragment.PreviousFragment.PROFILE_FRAGMENT);
        animate(context, convertView, position);
        return convertView;
    }
}
