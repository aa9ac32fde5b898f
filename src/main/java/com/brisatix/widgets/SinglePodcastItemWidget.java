/*
 * Binds one podcaster to a list row. setData stores the member and the selection callbacks, loads
 * the avatar, and shows or hides the checkbox and the unplayed-episode badge. In checkable mode a
 * row click flips the selection through toggle, which copies the checkbox state into the member's
 * selected flag and reports the id to the callbacks. Otherwise the click opens the podcast details
 * screen on MainActivity. Selection is possible only for members with downloaded episodes, and
 * setChecked, isChecked, toggle and getItemId all read podcaster, so setData must run before any
 * of them.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.fragments.SimpleHeaderFragment;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.AnimationHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Represents a single podcast item in a list, optionally selectable
 */
@EViewGroup(R.layout.widget_single_podcast_item)
public class SinglePodcastItemWidget extends RelativeLayout implements Checkable {
    @ViewById
    protected ImageView podcast;

    @ViewById
    protected TextView unplayedCounter;

    @ViewById
    protected CheckBox checkbox;

    @ViewById
    protected RelativeLayout root;

    /**
     * When true, a row click toggles selection instead of opening details; every setData call
     * overwrites it.
     */
    private boolean checkable = false;

    private MemberObject podcaster;

    private BaseActivity.PodcastsFragmentSelectionCallbacks callbacks;

    public SinglePodcastItemWidget(Context context) {
        super(context);
    }

    public SinglePodcastItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SinglePodcastItemWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
    }

    /**
     * Use this method to set adapter item data
     *
     * @param checkable True in case checkable state should be visible
     * @param member    podcaster to draw
     */
    public void setData(boolean checkable, MemberObject member, BaseActivity.PodcastsFragmentSelectionCallbacks callbacks) {
        this.callbacks = callbacks;
        this.checkable = checkable;
        this.podcaster = member;

        // A null or empty avatar skips loading and clears what the recycled view showed before.
        if (member.getAvatar() != null && !member.getAvatar().isEmpty())
            ImageLoader.getInstance().displayImage(member.getAvatar(), podcast);
        else {
            ImageLoader.getInstance().cancelDisplayTask(podcast);
            podcast.setImageDrawable(null);
        }

        // A member with no downloaded episodes is forced unselected and its checkbox is hidden.
        // For other members, setChecked restores the stored selection and also fires onSelection
        // or onDeselect, so binding a row reports its current state to the callbacks.
        if (checkable) {
            if (podcaster.downloadedEpisodes == 0) {
                podcaster.selected = false;
                setChecked(podcaster.selected);
                checkbox.setVisibility(GONE);
            } else {
                setChecked(podcaster.selected);
                checkbox.setVisibility(VISIBLE);
            }
        } else
            checkbox.setVisibility(GONE);

        // The badge shows the raw count, so 3 unplayed episodes become the text "3"; a count of
        // zero hides the badge.
        if (podcaster.downloadedNotListenedEpisodes == 0)
            unplayedCounter.setVisibility(GONE);
        else {
            unplayedCounter.setVisibility(VISIBLE);
            unplayedCounter.setText(podcaster.downloadedNotListenedEpisodes + "");
        }
    }

    public void onRemoveItem(Animation.AnimationListener listener) {
        AnimationHelper.scaleDownAnimation(this, listener);
    }

    /**
     * Throws a NullPointerException if setData has not run yet, because podcaster is still null.
     */
    public String getItemId() {
        return podcaster.getId();
    }

    @Click
    protected void root() {
        if (checkable)
            toggle();
        else ((MainActivity) getContext()).showPodcastDetails(podcaster, getPodcasterDetailsHeaderData(), ProfileFragment.PreviousFragment.PODCAST_FRAGMENT);
    }

    private SimpleHeaderFragment.SimpleHeaderBuilder getPodcasterDetailsHeaderData() {
        return new SimpleHeaderFragment.SimpleHeaderBuilder().setTitle(podcaster.title).setAboveTitleText(podcaster.getName()).setBackBtnWithArrow(true);
    }

    /**
     * Only a member with downloaded episodes can be checked. For any other member the checkbox is
     * cleared and selected stays false, and the callbacks are not notified.
     */
    @Override
    public void setChecked(boolean checked) {
        if (podcaster.downloadedEpisodes > 0) {
            checkbox.setChecked(checked);
            podcaster.selected = checkbox.isChecked();

            if (callbacks != null)
                if (checkbox.isChecked())
                    callbacks.onSelection(podcaster.getId());
                else
                    callbacks.onDeselect(podcaster.getId());

        } else {
            checkbox.setChecked(false);
            podcaster.selected = false;
        }
    }

    @Override
    public boolean isChecked() {
        // Reports false for a member without downloads, whatever the checkbox shows.
        return podcaster.downloadedEpisodes > 0 ? checkbox.isChecked() : false;
    }

    /**
     * Follows the same rules as setChecked but flips the current checkbox state. For a member with
     * no downloads the checkbox is left as it is, and only the selected flag is cleared.
     */
    @Override
    public void toggle() {
        if (podcaster.downloadedEpisodes > 0) {
            checkbox.toggle();
            podcaster.selected = checkbox.isChecked();

            if (callbacks != null)
                if (checkbox.isChecked())
                    callbacks.onSelection(podcaster.getId());
                else
                    callbacks.onDeselect(podcaster.getId());

        } else {
            podcaster.selected = false;
        }
    }

    /**
     * Also hides the checkbox, and zeroes the member's unplayed count so that a later setData
     * keeps the badge hidden. The subclass override posts this work to the main thread.
     */
    @UiThread
    public void removeBadge() {
        checkbox.setVisibility(GONE);
        podcaster.downloadedNotListenedEpisodes = 0;
        unplayedCounter.setVisibility(GONE);
    }
}
