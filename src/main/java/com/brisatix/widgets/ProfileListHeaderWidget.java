/*
 * Header above a member's profile list. It shows the avatar, the about text and the follower,
 * following and episode counts, and lets the user follow or unfollow another member. setData
 * merges the episode count and fills the views, then shows the follow button for another member or
 * the edit button for one's own profile. For the signed-in member's own profile the header
 * registers with FollowingHelper; onFollowingCountChanged then redraws the following counter from
 * the held member. The registration is dropped when the header leaves the window. Follow requests
 * update the held member and its counter locally once the server accepts them.
 */
package com.brisatix.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.fragments.main.FollowersFragment;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FollowingHelper;
import com.brisatix.utilities.helpers.TextHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

/**
 * As with the podcast header, the views are bound only in the generated subclass, and the button
 * handlers cast the context to MainActivity.
 */
@EViewGroup(R.layout.widget_profile_header)
public class ProfileListHeaderWidget extends LinearLayout implements FollowingHelper.FollowingCallback {
    @ViewById
    protected ImageView profileAvatar;
    @ViewById
    protected TextView followersCounter;
    @ViewById
    protected TextView followingCounter;
    @ViewById
    protected TextView episodesCounter;
    @ViewById
    protected RelativeLayout myProfileTypeContainer;
    @ViewById
    protected Button settings;
    @ViewById
    protected Button editProfile;
    @ViewById
    protected Button followBtn;
    @ViewById
    protected TextView aboutMe;
    @ViewById
    protected LinearLayout followingBtn;
    @ViewById
    protected LinearLayout followersBtn;
    /**
     * Chosen by setData and passed on to the settings screen.
     */
    private ProfileFragment.ProfileType type = null;
    /**
     * Member shown, set through setData; the count handlers and redraws read its fields directly.
     */
    private MemberObject member;
    /**
     * Turns true at the first follow or unfollow tap that passes the session check, whatever the
     * request's outcome.
     */
    public boolean anyChanges = false;

    public ProfileListHeaderWidget(Context context) {
        super(context);
    }

    public ProfileListHeaderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileListHeaderWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only fonts are applied here; the views are filled when setData arrives.
     */
    @AfterViews
    protected void init(){
        Utilities.overrideFonts(getContext(), this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Back on screen, the own profile's header takes the updates again and shows the count
        // changed meanwhile.
        if (member != null && member.getId().equals(SessionManager.getInstance().getMember().getId())) {
            FollowingHelper.getInstance().addListener(this);
            onFollowingCountChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Off screen, the shared helper lets go of this header, so it does not keep the activity.
        FollowingHelper.getInstance().removeListener(this);
    }

    @Click
    protected void followersBtn(){
        // Zero followers means no list opens; followingBtn applies the same rule to the following
        // count.
        if (member.followersCount > 0)
            ((MainActivity) getContext()).showFollowersFragment(member.getId(), FollowersFragment.FollowType.FOLLOWERS);
    }

    @Click
    protected void followingBtn(){
        if (member.followingCount > 0)
            ((MainActivity) getContext()).showFollowersFragment(member.getId(), FollowersFragment.FollowType.FOLLOWING);
    }

    /**
     * Stores the member before the null check, so a null argument clears the held member and
     * leaves the views as they were.
     */
    private void fillView(MemberObject member){
        this.member = member;
        if(member != null){
            // The rounded options and the listener are sized from profileAvatar's current width,
            // which is 0 if the view has not been laid out yet.
            if(member.getAvatar() != null && !member.getAvatar().isEmpty())
                ImageLoader.getInstance().displayImage(member.getAvatar(), profileAvatar,
                        Utilities.getRoundedImageOptions(getContext(), profileAvatar.getWidth()),
                        Utilities.getSimpleImageListener(getContext(), profileAvatar.getWidth()));
            // Null or empty about text shows a placeholder string; otherwise the text goes through
            // TextHelper.getSmiledText.
            if (member.aboutMe != null && !member.aboutMe.isEmpty())
                aboutMe.setText(TextHelper.getSmiledText(getContext(), member.aboutMe));
            else
                aboutMe.setText(R.string.about_me_empty_text);

            followersCounter.setText(member.followersCount + "");
            followingCounter.setText(member.followingCount + "");
            episodesCounter.setText(member.episodesCount + "");
            // Registering here covers a header that is already attached when data arrives, since
            // onAttachedToWindow registers only when a member is already set.
            if (this.member.getId().equals(SessionManager.getInstance().getMember().getId()))
                FollowingHelper.getInstance().addListener(this);
        }
    }

    @Click
    protected void followBtn(){
        // Only a session allowed to act can toggle; the host feed is marked for refresh and the
        // button stays disabled until the request answers.
        if (SessionManager.getInstance().canPerformAction(((MainActivity)getContext()))) {
            anyChanges = true;
            ((MainActivity) getContext()).setRefreshFeed(true);
            followBtn.setEnabled(false);
            // isFollowing selects the request; for example, 10 followers drop to 9 after a
            // successful unfollow.
            if (member.isFollowing) {
                BrisatixModel.getInstance().brisatixApi.unfollowMember(member.getId(), (AbstractCallback) new MyCallback<Object>((Activity) getContext()) {
                    public void onSuccess(Object object, boolean fromCache) {
                        followBtn.setText(R.string.follow_button_text);
                        member.isFollowing = false;
                        member.followersCount --;
                        followersCounter.setText(member.followersCount + "");
                        followBtn.setEnabled(true);
                    }
                    // Errors leave the label, flag and count unchanged and only re-enable the
                    // button.
                    public void onError(ErrorResponse errorResponse) {
                        followBtn.setEnabled(true);
                    }
                    public boolean onUnknownError(RetrofitError retrofitError){
                        followBtn.setEnabled(true);
                        return false;
                    }
                });
            }else {
                BrisatixModel.getInstance().brisatixApi.followMember(member.getId(), (AbstractCallback) new MyCallback<Object>((Activity) getContext()) {
                    public void onSuccess(Object object, boolean fromCache) {
                        followBtn.setText(R.string.unfollow_button_text);
                        member.isFollowing = true;
                        // A successful follow adds one, so 9 becomes 10, and the label switches to
                        // unfollow.
                        member.followersCount++;
                        followersCounter.setText(member.followersCount + "");
                        followBtn.setEnabled(true);
                    }

                    public void onError(ErrorResponse errorResponse) {
                        followBtn.setEnabled(true);
                    }
                    public boolean onUnknownError(RetrofitError retrofitError){
                        followBtn.setEnabled(true);
                        return false;
                    }
                });
            }
        }
    }

    public void setData(ProfileFragment.ProfileType profileType, MemberObject member, boolean fromCache){
        // A new member with an episode count of 0 takes the held member's nonzero count: held 12
        // and new 0 gives 12, while held 12 and new 7 keeps 7.
        if (this.member != null) {
            if (member.episodesCount == 0 && this.member.episodesCount != 0)
                member.episodesCount = this.member.episodesCount;
        }
        this.member = member;
        fillView(member);
        this.type = profileType;
        // Only MY_PROFILE and OTHER_PROFILE change which button shows; any other type leaves both
        // as they were.
        switch (type){
            case MY_PROFILE:
                setupMyProfile();
                break;
            case OTHER_PROFILE:
                setupOtherProfile();
                break;
        }
    }

    private void setupMyProfile(){
        followBtn.setVisibility(View.GONE);
        editProfile.setVisibility(View.VISIBLE);
    }

    private void setupOtherProfile(){
        followBtn.setVisibility(View.VISIBLE);
        editProfile.setVisibility(View.GONE);
        // The label follows the member's current follow state.
        if(member.isFollowing)
            followBtn.setText(R.string.unfollow_button_text);
        else
            followBtn.setText(R.string.follow_button_text);
    }

    @Click
    protected void editProfile(){
        ((MainActivity)getContext()).showEditProfileFragment();
    }

    /**
     * Passes null where the podcast header passes its recent episodes.
     */
    @Click
    protected void settings(){
        ((MainActivity)getContext()).showSettingsProfileFragment(member, type, null);
    }

    @Override
    public void onFollowingCountChanged() {
        // Rereads the held member's followingCount, so the counter shows whatever value that
        // object now holds; headers showing other members ignore the call.
        if (member != null && member.getId().equals(SessionManager.getInstance().getMember().getId()))
            followingCounter.setText(member.followingCount+"");
    }
}
