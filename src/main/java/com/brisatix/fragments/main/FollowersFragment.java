/*
 * Shows a list of members tied to one member id, titled as followers, following or subscribers.
 * Data comes through setData and views through the AfterViews init, in either order, and whichever
 * runs second calls fillView. fillView sets the header title, builds the adapter for that member
 * and type, wires up the RecyclerView and schedules the first member fetch.
 */
package com.brisatix.fragments.main;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.FollowersAdapterRecyclerView;
import com.brisatix.base.BaseFragment;
import com.brisatix.widgets.SimpleDividerItemDecoration;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_followers)
public class FollowersFragment extends BaseFragment {

    /**
     * The chosen value sets both the header title string and what the adapter is asked to load.
     */
    public enum FollowType {
        FOLLOWERS, FOLLOWING, SUBSCRIBERS
    }


    @ViewById
    protected RecyclerView followersList;

    @ViewById
    protected ViewGroup followersHeader;

    private FollowersAdapterRecyclerView adapter;
    private FollowType type;
    /**
     * Null means setData has not run yet, and init uses that to decide whether fillView can run.
     */
    private String memberId = null;


    @AfterViews
    protected void init() {
        if (memberId != null)
            fillView();
    }

    /**
     * Requires type and memberId to be set and the views to be injected; a null type would make
     * the switch throw.
     */
    private void fillView() {

        switch (type) {
            case FOLLOWERS:
                ((TextView) followersHeader.findViewById(R.id.title)).setText(R.string.followers_label_lower_case);
                break;
            case FOLLOWING:
                ((TextView) followersHeader.findViewById(R.id.title)).setText(R.string.following_label_lower_case);
                break;
            case SUBSCRIBERS:
                ((TextView) followersHeader.findViewById(R.id.title)).setText(R.string.subscribers_label_lower_case);
                break;
        }
        adapter = new FollowersAdapterRecyclerView(getActivity(), memberId, type);


        followersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        followersList.addItemDecoration(new SimpleDividerItemDecoration(getResources()));
        followersList.setAdapter(adapter);
        // The first fetch is posted to run only after the platform's medium animation duration has
        // passed, not straight away.
        followersList.postDelayed(() -> adapter.fetchMembers(), getResources().getInteger(android.R.integer.config_mediumAnimTime));



    }

    public void setData(String memberIdToGetFollowers, FollowType type) {
        this.type = type;
        this.memberId = memberIdToGetFollowers;
        // A non-null list means the views are already injected, so the view is filled now;
        // otherwise init fills it later.
        if (followersList != null)
            fillView();
    }

    @Override
    public void onFragmentSelected() {

    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).hideWholeViewFragmentRightAnimation();
        return true;
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "followersFragment";
    }
}
