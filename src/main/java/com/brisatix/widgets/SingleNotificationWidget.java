/*
 * Renders one notification row (the author's rounded avatar, name, message text and relative time)
 * and opens the author's profile when the row is tapped. setData stores the notification and fills
 * the views. The click handler reads that stored object, so setData must run before any tap.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.objects.NotificationObject;
import com.brisatix.utilities.Utilities;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_single_notification)
public class SingleNotificationWidget extends LinearLayout {

    @ViewById
    protected TextView time;
    @ViewById
    protected TextView username;
    @ViewById
    protected TextView title;
    @ViewById
    protected ImageView avatar;
    @ViewById
    protected LinearLayout root;

    private NotificationObject notificationObject;

    /**
     * Applies the app's font override to the whole row once the views are bound.
     */
    @AfterViews
    protected void init(){
        Utilities.overrideFonts(getContext(), this);
    }

    /**
     * Opens the stored author's profile as OTHER_PROFILE and fails unless setData has stored a
     * notification.
     */
    @Click
    protected void root(){
        ((MainActivity) getContext()).showProfile(notificationObject.author, ProfileFragment.ProfileType.OTHER_PROFILE, ProfileFragment.PreviousFragment.PROFILE_FRAGMENT, true, true, null);
    }

    public SingleNotificationWidget(Context context) {
        super(context);
    }

    public SingleNotificationWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleNotificationWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(NotificationObject notificationObject) {

        this.notificationObject = notificationObject;

        // Uses the avatar's current width for the rounded-image options and listener; before
        // layout that width is 0.
        ImageLoader.getInstance().displayImage(notificationObject.author.getAvatar(), avatar, Utilities.getRoundedImageOptions(getContext(), avatar.getWidth()), Utilities.getSimpleImageListener(getContext(), avatar.getWidth()));

        title.setText(notificationObject.content);
        username.setText(notificationObject.author.getName() + " ");

        time.setText(notificationObject.timeAgo);
    }
}
