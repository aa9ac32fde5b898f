/*
 * Header bar button showing an icon, an optional counter badge and a selection indicator, with
 * Checkable implemented through the selector view's visibility. Once the views are bound, a caller
 * picks one role: setup for a plain icon, setupProfile for the logged-in member's round avatar
 * with a red notifications badge, or setupUploadDownloads for a green badge driven by the file
 * downloader's counter. Each of these reads icon or counter directly, so calling them before the
 * views are bound throws a NullPointerException.
 */
package com.brisatix.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brisatix.R;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FileDownloaderHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_single_top_header_button)
public class SingleTopHeaderButtonWidget extends RelativeLayout implements Checkable {
    @ViewById
    protected ImageView icon;

    @ViewById
    protected RelativeLayout root;

    @ViewById
    protected TextView counter;

    @ViewById
    protected View selector;

    private boolean isChecked = false;

    public SingleTopHeaderButtonWidget(Context context) {
        super(context);
    }

    public SingleTopHeaderButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleTopHeaderButtonWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setup(int resource) {
        icon.setImageResource(resource);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
    }

    public void setupProfile(MemberObject loggedInMember) {
        // Posted so the icon has been measured and its width is known
        post(() -> {
            ImageLoader.getInstance().displayImage(
                    loggedInMember.getAvatar(),
                    icon,
                    Utilities.getRoundedImageOptions(getContext(), icon.getWidth()),
                    Utilities.getSimpleImageListener(getContext(), icon.getWidth()));
        });
        // Set immediately, while the avatar image itself is loaded later by the posted task.
        icon.setBackgroundResource(R.drawable.avatar_container_circle_small);
        setNotificationsNumber(loggedInMember.notificationCounter);
    }

    public void setNotificationsNumber(int number) {
        // Zero or a negative number hides the badge with GONE, so it takes no layout space. A
        // count of 3 shows "3" on the red background.
        if (number > 0) {
            counter.setVisibility(VISIBLE);
            counter.setBackgroundResource(R.drawable.red_rounded_bg);
            counter.setText("" + number);
        } else {
            counter.setVisibility(GONE);
        }
    }

    public void setupUploadDownloads(MemberObject loggedInMember) {
        // The listener is installed on the shared FileDownloaderHelper instance, so the badge
        // updates each time that helper reports a new count, not just once.
        FileDownloaderHelper.getInstance().setCounterListener(new FileDownloaderHelper.UploadDownloadsCounterListener() {
            @Override
            public void onUploadsAndDownloadsCounterChanged(int number) {
                ((Activity) getContext()).runOnUiThread(() -> {
                    if (number > 0) {
                        counter.setVisibility(VISIBLE);
                        counter.setBackgroundResource(R.drawable.green_rounded_bg);
                        counter.setText("" + number);
                    } else {
                        // Unlike the notifications badge, a zero count leaves this badge
                        // INVISIBLE, so it keeps its space in the layout.
                        counter.setVisibility(INVISIBLE);
                    }
                });
            }
        });
    }

    public void setChecked(boolean checked) {
        // The stored flag is what isChecked() reports, and the selector is only shown or hidden to
        // match it.
        isChecked = checked;
        if (checked) {
            selector.setVisibility(VISIBLE);
        } else {
            selector.setVisibility(INVISIBLE);
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void toggle() {

    }
}
