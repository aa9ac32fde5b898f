/*
 * Subclass of ProfileListHeaderWidget that inflates the widget_profile_header layout into itself,
 * binds the header's child views to the parent's fields, and sends their clicks to the parent's
 * methods of the same name. Each constructor registers the instance with its own
 * OnViewChangedNotifier. The first onFinishInflate inflates the layout and fires that notifier,
 * which calls onViewChanged to look up the views, attach the click listeners and finally call the
 * parent's init. The static build methods construct the view from code and call onFinishInflate
 * themselves, so the instance they return is already inflated and bound.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileListHeaderWidget_
    extends ProfileListHeaderWidget
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice: build calls onFinishInflate itself, and a later call must
     * not add the layout's children a second time or rerun the binding.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Per-instance notifier that holds this view as its listener from init_ until
     * notifyViewChanged fires in onFinishInflate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ProfileListHeaderWidget_(Context context) {
        super(context);
        init_();
    }

    public ProfileListHeaderWidget_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ProfileListHeaderWidget_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * When the view is built from code, no XML inflater calls onFinishInflate, so it is called
     * here to make sure the layout exists and the fields are bound before the instance is
     * returned.
     */
    public static com.brisatix.widgets.ProfileListHeaderWidget build(Context context) {
        ProfileListHeaderWidget_ instance = new ProfileListHeaderWidget_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Attaches the layout's views as children of this widget, so the findViewById lookups
            // in onViewChanged search this widget's own subtree.
            inflate(getContext(), R.layout.widget_profile_header, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent's onFinishInflate runs after binding, so any logic there already sees the
        // bound fields.
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to whichever notifier is currently installed, so this instance's
        // notifier is swapped in only for the registration and the previous one is put back,
        // leaving any other view under construction unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static com.brisatix.widgets.ProfileListHeaderWidget build(Context context, AttributeSet attrs) {
        ProfileListHeaderWidget_ instance = new ProfileListHeaderWidget_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static com.brisatix.widgets.ProfileListHeaderWidget build(Context context, AttributeSet attrs, int defStyle) {
        ProfileListHeaderWidget_ instance = new ProfileListHeaderWidget_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks that id; the listener blocks below skip null
        // views, but the plain fields are simply left null.
        followingBtn = ((LinearLayout) hasViews.findViewById(R.id.followingBtn));
        followersCounter = ((TextView) hasViews.findViewById(R.id.followersCounter));
        followingCounter = ((TextView) hasViews.findViewById(R.id.followingCounter));
        followBtn = ((Button) hasViews.findViewById(R.id.followBtn));
        editProfile = ((Button) hasViews.findViewById(R.id.editProfile));
        followersBtn = ((LinearLayout) hasViews.findViewById(R.id.followersBtn));
        myProfileTypeContainer = ((RelativeLayout) hasViews.findViewById(R.id.myProfileTypeContainer));
        episodesCounter = ((TextView) hasViews.findViewById(R.id.episodesCounter));
        settings = ((Button) hasViews.findViewById(R.id.settings));
        aboutMe = ((TextView) hasViews.findViewById(R.id.aboutMe));
        profileAvatar = ((ImageView) hasViews.findViewById(R.id.profileAvatar));
        // Each listener forwards to the parent method of the same name through the outer instance,
        // so subclasses of the parent can override the click behaviour.
        if (settings!= null) {
            settings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileListHeaderWidget_.this.settings();
                }

            }
            );
        }
        if (followBtn!= null) {
            followBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileListHeaderWidget_.this.followBtn();
                }

            }
            );
        }
        if (followingBtn!= null) {
            followingBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileListHeaderWidget_.this.followingBtn();
                }

            }
            );
        }
        if (followersBtn!= null) {
            followersBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileListHeaderWidget_.this.followersBtn();
                }

            }
            );
        }
        if (editProfile!= null) {
            editProfile.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileListHeaderWidget_.this.editProfile();
                }

            }
            );
        }
        // init runs last, once every field and listener is set, so it can rely on them.
        init();
    }

}
