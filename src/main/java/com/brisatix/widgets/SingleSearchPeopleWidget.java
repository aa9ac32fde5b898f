/*
 * Shows one member in search results with an avatar, a handle, a full name and a follow button,
 * and changes following through the network API. setData and init can arrive in either order:
 * fillView runs from setData once avatar is bound, or from init once a member is set, so it runs
 * when the second of the two arrives. Tapping the row opens the member's profile through the
 * activity. Tapping the button sends followMember or unfollowMember, and on success flips
 * isFollowing, swaps the icon and adjusts the signed-in member's following count in
 * SessionManager. The button stays disabled while a request is pending and is re-enabled on
 * success and on both error paths.
 */
package com.brisatix.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FollowingHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EViewGroup(R.layout.widget_single_search_people)
public class SingleSearchPeopleWidget extends LinearLayout {
    @ViewById
    protected TextView username;

    @ViewById
    protected TextView fullName;

    @ViewById
    protected ImageView avatar;

    @ViewById
    protected ImageButton followBtn;

    @ViewById
    protected LinearLayout mainContainer;

    private MemberObject member;

    private ProfileFragment.PreviousFragment previousFragment;

    public SingleSearchPeopleWidget(Context context) {
        super(context);
    }

    public SingleSearchPeopleWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleSearchPeopleWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);

        // Handles the case where setData ran before the views were bound.
        if (member != null) {
            fillView();
        }
    }

    private void fillView() {

        // The avatar loads with the rounded image options and the listener from Utilities, and
        // both are given the view's current width.
        ImageLoader.getInstance().displayImage(member.getAvatar(), avatar, Utilities.getRoundedImageOptions(getContext(), avatar.getWidth()),
                Utilities.getSimpleImageListener(getContext(), avatar.getWidth()));

        username.setText("@" + member.getName());
        fullName.setText(member.name);

        // A member never sees a follow button on their own row. INVISIBLE keeps the button's
        // space, so the row layout does not shift.
        if (member.getId().equals(SessionManager.getInstance().getMember().getId())) {
            followBtn.setVisibility(INVISIBLE);
        } else {
            followBtn.setVisibility(VISIBLE);

            // The icon shows the action a tap will take, which is unfollow when the member is
            // already followed.
            if (member.isFollowing)
                followBtn.setImageResource(R.drawable.icon_unfollow_member);
            else followBtn.setImageResource(R.drawable.icon_follow_member);
        }
    }

    public void setData(MemberObject member, ProfileFragment.PreviousFragment previousFragment) {
        this.previousFragment = previousFragment;
        this.member = member;

        // avatar is null until the views are bound; in that case init calls fillView later.
        if (avatar != null)
            fillView();
    }

    @Click
    protected void mainContainer() {
        if (member != null && getContext() instanceof MainActivity) {
            ProfileFragment.ProfileType profileType;
            // The own-profile check comes first. After it, kind 1 maps to PODCAST_PROFILE and
            // every other kind maps to OTHER_PROFILE.
            if (SessionManager.getInstance().getMember().getId().equals(member.getId()))
                profileType = ProfileFragment.ProfileType.MY_PROFILE;
            else if (member.kind == 1)
                profileType = ProfileFragment.ProfileType.PODCAST_PROFILE;
            else profileType = ProfileFragment.ProfileType.OTHER_PROFILE;

            ((BaseActivity.BaseCallbacks) getContext()).showProfile(member, profileType, previousFragment, true, true, null);
        }
    }

    @Click
    protected void followBtn() {
        // Nothing happens when canPerformAction returns false. The casts require the context to be
        // a MainActivity.
        if (SessionManager.getInstance().canPerformAction((MainActivity) getContext())) {
            // Disabling the button stops repeated taps from sending a second request before the
            // first one answers.
            followBtn.setEnabled(false);
            ((MainActivity) getContext()).setRefreshFeed(true);

            // The cached isFollowing decides which request is sent, so the two branches mirror
            // each other.
            if (member.isFollowing)
                BrisatixModel.getInstance().brisatixApi.unfollowMember(member.getId(), (AbstractCallback) new MyCallback<Object>((Activity) getContext()) {
                    @Override
                    public void onSuccess(Object o, boolean fromCache) {
                        member.isFollowing = false;
                        followBtn.setImageResource(R.drawable.icon_follow_member);

                        // Changes the signed-in member's followingCount, not the viewed member's,
                        // and saves it back to the session.
                        MemberObject me = SessionManager.getInstance().getMember();
                        me.followingCount--;
                        SessionManager.getInstance().setMember(me);

                        followBtn.setEnabled(true);
                        FollowingHelper.getInstance().notifyFollowingCountChanged();
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        // The failure paths only re-enable the button, so isFollowing, the icon
                        // and the session count stay as they were.
                        followBtn.setEnabled(true);
                    }

                    @Override
                    public boolean onUnknownError(RetrofitError error) {
                        followBtn.setEnabled(true);
                        return false;
                    }
                });
            else BrisatixModel.getInstance().brisatixApi.followMember(member.getId(), (AbstractCallback) new MyCallback<Object>((Activity) getContext()) {
                @Override
                public void onSuccess(Object o, boolean fromCache) {
                    member.isFollowing = true;
                    followBtn.setImageResource(R.drawable.icon_unfollow_member);

                    // The same session update as in the unfollow branch, in the other direction:
                    // for example, a followingCount of 10 becomes 11.
                    MemberObject me = SessionManager.getInstance().getMember();
                    me.followingCount++;
                    SessionManager.getInstance().setMember(me);

                    followBtn.setEnabled(true);
                    FollowingHelper.getInstance().notifyFollowingCountChanged();
                }

                @Override
                public void onError(ErrorResponse error) {
                    followBtn.setEnabled(true);
                }

                @Override
                public boolean onUnknownError(RetrofitError error) {
                    followBtn.setEnabled(true);
                    return false;
                }
            });
        }
    }
}
