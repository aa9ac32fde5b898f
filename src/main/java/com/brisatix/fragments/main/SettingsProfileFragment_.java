/*
 * Subclass that connects SettingsProfileFragment to its layout. In onCreate it registers itself
 * with its own change notifier. In onCreateView it inflates fragment_settings_profile if the
 * parent returns no view. In onViewCreated the notifier calls onViewChanged, which finds every
 * view field by id, attaches click listeners that call the matching handler methods, and finally
 * calls init. findViewById searches only the current content view, so lookups return null before
 * onCreateView and after onDestroyView. FragmentBuilder_ creates instances and passes them an
 * arguments bundle.
 */
package com.brisatix.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisatix.R;
import com.brisatix.widgets.SimpleCounterWidget;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsProfileFragment_
    extends SettingsProfileFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView, used by findViewById; cleared in onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Puts this instance's notifier in place only while init_ runs, so the registration goes to
     * it. The previous notifier is restored afterward, leaving other registrations unaffected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null when no content view exists, so onViewChanged sees null fields instead of
     * throwing.
     */
    @Override
    public View findViewById(int id) {
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    /**
     * Inflation is a fallback for when the parent creates no view; attachToRoot is false because
     * the fragment manager adds the returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings_profile, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Fires onViewChanged after the view exists, which is why the fields and listeners are set up
     * here and not in onCreate.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SettingsProfileFragment_ .FragmentBuilder_ builder() {
        return new SettingsProfileFragment_ .FragmentBuilder_();
    }

    /**
     * A missing id leaves its field null, and listeners are attached only to views that were
     * found. init runs last, so it sees every field and listener already in place.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        forwardCounter = ((SimpleCounterWidget) hasViews.findViewById(R.id.forwardCounter));
        podcasterSettingsContainer = ((LinearLayout) hasViews.findViewById(R.id.podcasterSettingsContainer));
        logoutBtn = ((Button) hasViews.findViewById(R.id.logoutBtn));
        reportUserBtn = ((Button) hasViews.findViewById(R.id.reportUserBtn));
        downloadOverWifiOnlySettings = ((RelativeLayout) hasViews.findViewById(R.id.downloadOverWifiOnlySettings));
        startFromTV = ((TextView) hasViews.findViewById(R.id.startFromTV));
        startsFrom = ((RelativeLayout) hasViews.findViewById(R.id.startsFrom));
        notificationsSettings = ((RelativeLayout) hasViews.findViewById(R.id.notificationsSettings));
        autoCleanup = ((RelativeLayout) hasViews.findViewById(R.id.autoCleanup));
        backwardCounter = ((SimpleCounterWidget) hasViews.findViewById(R.id.backwardCounter));
        blockCheckBox = ((ToggleButton) hasViews.findViewById(R.id.blockCheckBox));
        streamOverWifiOnlySettings = ((RelativeLayout) hasViews.findViewById(R.id.streamOverWifiOnlySettings));
        blockUserSettings = ((RelativeLayout) hasViews.findViewById(R.id.blockUserSettings));
        myProfileSettingsContainer = ((LinearLayout) hasViews.findViewById(R.id.myProfileSettingsContainer));
        otherProfileContainer = ((LinearLayout) hasViews.findViewById(R.id.otherProfileContainer));
        notificationCheckBox = ((ToggleButton) hasViews.findViewById(R.id.notificationCheckBox));
        if (notificationsSettings != null) {
            notificationsSettings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsProfileFragment_.this.notificationsSettings();
                }

            }
            );
        }
        if (downloadOverWifiOnlySettings!= null) {
            downloadOverWifiOnlySettings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsProfileFragment_.this.downloadOverWifiOnlySettings();
                }

            }
            );
        }
        // This row has no field in the parent, so it is looked up only to attach its click
        // handler.
        View view_podcasterNotificationsSettings = hasViews.findViewById(R.id.podcasterNotificationsSettings);
        if (view_podcasterNotificationsSettings!= null) {
            view_podcasterNotificationsSettings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsProfileFragment_.this.podcasterNotificationsSettings();
                }

            }
            );
        }
        if (autoCleanup!= null) {
            autoCleanup.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsProfileFragment_.this.autoCleanup();
                }

            }
            );
        }
        if (startsFrom!= null) {
            startsFrom.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsProfileFragment_.this.startsFrom();
                }

            }
            );
        }
        if (blockUserSettings!= null) {
            blockUserSettings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsProfileFragment_.this.blockUserSettings();
                }

            }
            );
        }
        if (logoutBtn!= null) {
            logoutBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsProfileFragment_.this.logoutBtn();
                }

            }
            );
        }
        if (streamOverWifiOnlySettings!= null) {
            streamOverWifiOnlySettings.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SettingsProfileFragment_.this.streamOverWifiOnlySettings();
                }

            }
            );
        }
        init();
    }

    /**
     * build returns a SettingsProfileFragment_ carrying the arguments collected by the builder.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<SettingsProfileFragment_.FragmentBuilder_, SettingsProfileFragment>
    {


        @Override
        public SettingsProfileFragment build() {
            SettingsProfileFragment_ fragment_ = new SettingsProfileFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
