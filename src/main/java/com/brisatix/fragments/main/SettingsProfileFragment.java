/*
 * Shows one of three settings panels for a profile, chosen by profile type: the signed-in user's
 * own playback and network options, per-podcast options kept in the local SettingsTable, or block
 * and report actions for another member. setData stores the member, type and episode list and
 * builds the panel at once if the view already exists; otherwise init builds it after the views
 * are bound. Own-profile toggles write to the session member and set somethingChanged.
 * onBackPressed then saves counters or podcast options, asks MainActivity to hide the fragment and
 * clears member.
 */
package com.brisatix.fragments.main;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brisatix.R;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.database.DBHelper;
import com.brisatix.database.tables.SettingsTable;
import com.brisatix.fragments.SimpleHeaderFragment;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.SettingsObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.widgets.SimpleCounterWidget;
import com.brisatix.widgets.StartsFromWidget;
import com.brisatix.widgets.StartsFromWidget_;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

/**
 * The view fields below stay null until SettingsProfileFragment_ fills them in onViewChanged,
 * which then calls init.
 */
@EFragment(R.layout.fragment_settings_profile)
public class SettingsProfileFragment extends BaseFragment {

    /**
     * Row that opens the auto-cleanup screen for this member and the episodes passed to setData.
     */
    @ViewById
    protected RelativeLayout autoCleanup;

    @ViewById
    protected SimpleCounterWidget backwardCounter;

    /**
     * Shows whether the member is blocked by the current user; it changes only after a block or
     * unblock call succeeds.
     */
    @ViewById
    protected ToggleButton blockCheckBox;

    @ViewById
    protected RelativeLayout blockUserSettings;

    @ViewById
    protected RelativeLayout downloadOverWifiOnlySettings;

    @ViewById
    protected SimpleCounterWidget forwardCounter;

    @ViewById
    protected Button logoutBtn;

    /**
     * Notification toggle for a podcast profile; it is saved to the database only in
     * onBackPressed.
     */
    @ViewById
    protected ToggleButton notificationCheckBox;

    @ViewById
    protected RelativeLayout notificationsSettings;

    @ViewById
    protected LinearLayout otherProfileContainer;

    @ViewById
    protected LinearLayout podcasterSettingsContainer;

    @ViewById
    protected Button reportUserBtn;

    @ViewById
    protected RelativeLayout startsFrom;

    @ViewById
    protected TextView startFromTV;

    @ViewById
    protected RelativeLayout streamOverWifiOnlySettings;

    @ViewById
    protected LinearLayout myProfileSettingsContainer;

    /**
     * Per-podcast options keyed by member id; null until initPodcastProfile or onBackPressed
     * creates or loads them.
     */
    private SettingsObject localSettings;
    /**
     * Set by own-profile changes; onBackPressed calls notifySettingsChanged only when this is
     * true.
     */
    private boolean somethingChanged = false;
    /**
     * Null until setData and again after onBackPressed; init does nothing while it is null.
     */
    private MemberObject member = null;
    private List<FeedObject> latestTenEpisodes;
    private ProfileFragment.ProfileType profileType = null;

    /**
     * Handles the case where setData ran before the view existed, because setData then only stores
     * its arguments.
     */
    @AfterViews
    protected void init() {
        if (member != null) {
            switch (profileType) {
                case MY_PROFILE:
                    initMyProfile();
                    break;
                case PODCAST_PROFILE:
                    initPodcastProfile();
                    break;
                case OTHER_PROFILE:
                    initOtherProfile();
                    break;
            }
        }
    }

    public void setData(MemberObject member, ProfileFragment.ProfileType profileType, List<FeedObject> latestTenEpisodes) {
        this.member = member;
        this.latestTenEpisodes = latestTenEpisodes;
        this.profileType = profileType;

        // Before onCreateView there is no view and the widget fields are null, so building the
        // panel is left to init.
        if (getView() != null) {
            switch (profileType) {
                case MY_PROFILE:
                    initMyProfile();
                    break;
                case PODCAST_PROFILE:
                    initPodcastProfile();
                    break;
                case OTHER_PROFILE:
                    initOtherProfile();
                    break;
            }
        }
    }

    private void initOtherProfile() {
        otherProfileContainer.setVisibility(View.VISIBLE);
        podcasterSettingsContainer.setVisibility(View.GONE);
        myProfileSettingsContainer.setVisibility(View.GONE);

        // Starts from the member's blockedByMe flag; blockUserSettings flips it from then on.
        blockCheckBox.setChecked(member.blockedByMe);

        // On success the screen closes through onBackPressed.
        reportUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrisatixModel.getInstance().brisatixApi.reportUser(member.getId(), (AbstractCallback) new MyCallback<Object>(getActivity()) {
                    @Override
                    public void onSuccess(Object object, boolean cached) {
                        Toast.makeText(SettingsProfileFragment.this.getContext(), "User " + SettingsProfileFragment.this.getResources().getString(R.string.report_text), Toast.LENGTH_LONG).show();
                        SettingsProfileFragment.this.onBackPressed();
                    }

                    @Override
                    public boolean onUnknownError(RetrofitError retrofitError) {
                        return true;
                    }
                });
            }
        });
    }

    private void initPodcastProfile() {
        // Row lookup keyed by member id; a null result means nothing has been saved yet for this
        // podcast.
        localSettings = (SettingsObject) DBHelper.getInstance().get(new SettingsTable(), member.getId());

        podcasterSettingsContainer.setVisibility(View.VISIBLE);
        myProfileSettingsContainer.setVisibility(View.GONE);
        otherProfileContainer.setVisibility(View.GONE);
        // With no stored row, a new SettingsObject supplies the defaults so the fields below can
        // be read.
        if (localSettings == null) {
            localSettings = new SettingsObject();
        }
        notificationCheckBox.setChecked(localSettings.notifications);
        setStartTime(localSettings.startMinutes, localSettings.startSeconds);
    }

    /**
     * Writes zero-padded "mm:ss", e.g. 5 and 7 give "05:07"; onBackPressed splits this text on ':'
     * to recover both numbers.
     */
    private void setStartTime(int minutes, int seconds) {
        startFromTV.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
    }

    /**
     * Decides by the current toggle state: unchecked sends a block request, checked sends an
     * unblock request, and the toggle is flipped only in onSuccess.
     */
    @Click
    protected void blockUserSettings() {
        if (!blockCheckBox.isChecked()) {
            BrisatixModel.getInstance().brisatixApi.blockUser(member.getId(), (AbstractCallback) new MyCallback<Object>(getActivity()) {
                @Override
                public void onSuccess(Object object, boolean cached) {
                    blockCheckBox.setChecked(true);
                }

                @Override
                public boolean onUnknownError(RetrofitError retrofitError) {
                    return false;
                }
            });
        } else {
            BrisatixModel.getInstance().brisatixApi.unblockUser(member.getId(), (AbstractCallback) new MyCallback<Object>(getActivity()) {
                @Override
                public void onSuccess(Object object, boolean cached) {
                    blockCheckBox.setChecked(false);
                }

                @Override
                public boolean onUnknownError(RetrofitError retrofitError) {
                    return false;
                }
            });
        }
    }

    @Click
    protected void autoCleanup() {
        ((MainActivity) getActivity()).showAutoCleanup(member, latestTenEpisodes);
    }

    /**
     * Fills both skip counters and the three checkboxes from the member. Notifications come from
     * member.notificationsEnabled, the Wi-Fi flags from member.settings.
     */
    private void initMyProfile() {
        myProfileSettingsContainer.setVisibility(View.VISIBLE);
        podcasterSettingsContainer.setVisibility(View.GONE);
        otherProfileContainer.setVisibility(View.GONE);

        forwardCounter.setData(member.settings.skipForwardCount);
        backwardCounter.setData(member.settings.skipBackwardCount);
        // getCheckboxFromView returns the first CheckBox directly inside the row.
        getCheckboxFromView(notificationsSettings).setChecked(member.notificationsEnabled);
        getCheckboxFromView(downloadOverWifiOnlySettings).setChecked(member.settings.downloadOverWifiOnly);
        getCheckboxFromView(streamOverWifiOnlySettings).setChecked(member.settings.streamOverWifiOnly);
    }

    @Click
    protected void notificationsSettings() {
        MultipartTypedOutput changes = new MultipartTypedOutput();
        // Sends the opposite of the current state; the checkbox is set to the sent value only after
        // the server accepts it.
        final boolean enabled = !getCheckboxFromView(notificationsSettings).isChecked();
        changes.addPart("notifications_enabled", new TypedString(enabled + ""));

        BrisatixModel.getInstance().brisatixApi.updateProfile(changes, (AbstractCallback) new MyCallback<Object>(getActivity()) {

            @Override
            public void onSuccess(Object object, boolean cached) {
                CheckBox checkBox = getCheckboxFromView(notificationsSettings);
                checkBox.setChecked(enabled);
                // Stored on the session member, which the screen shows when it opens again.
                SessionManager.getInstance().getMember().notificationsEnabled = checkBox.isChecked();
                // Ensures onBackPressed calls notifySettingsChanged even if the counters are
                // unchanged.
                somethingChanged = true;
            }

            @Override
            public void onError(ErrorResponse error) {
                super.onError(error);
            }

            @Override
            public boolean onUnknownError(RetrofitError retrofitError) {
                return false;
            }
        });
    }

    /**
     * Changes only the local toggle; onBackPressed copies its state into localSettings and stores
     * it.
     */
    @Click
    protected void podcasterNotificationsSettings() {
        notificationCheckBox.toggle();
    }

    /**
     * Opens a dialog whose StartsFromWidget is preset from localSettings. Done closes it and
     * writes the chosen time into startFromTV only; localSettings is updated from that label when
     * the user goes back.
     */
    @Click
    protected void startsFrom() {

        final StartsFromWidget startsFromWidget = StartsFromWidget_.build(getContext());
        startsFromWidget.setData(localSettings);
        final Dialog dialog = new Dialog(getContext(), R.style.shareDialogStyle);
        dialog.setContentView(startsFromWidget);
        dialog.show();

        startsFromWidget.findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

                // Index 0 is passed as minutes and index 1 as seconds, matching setStartTime's
                // parameters.
                setStartTime(startsFromWidget.getSelectedValues()[0], startsFromWidget.getSelectedValues()[1]);
            }
        });


    }

    /**
     * Clears the saved auto-login entry by storing null and empties the cache, then starts the
     * login screen and finishes this activity so back does not return here.
     */
    @Click
    protected void logoutBtn() {
        SPHelper.saveData(getActivity(), "auto_login_object", null);
        CacheHelper.getInstance().clearCache();
        LoginActivity_.intent(getActivity()).start();
        getActivity().finish();
    }

    /**
     * Updates the session member directly without a server call; the change is reported through
     * notifySettingsChanged on back.
     */
    @Click
    protected void downloadOverWifiOnlySettings() {
        CheckBox checkBox = getCheckboxFromView(downloadOverWifiOnlySettings);
        checkBox.toggle();
        SessionManager.getInstance().getMember().settings.downloadOverWifiOnly = checkBox.isChecked();
        somethingChanged = true;
    }

    /**
     * Same flow as the download flag: local toggle, session member field, somethingChanged.
     */
    @Click
    protected void streamOverWifiOnlySettings() {
        CheckBox checkBox = getCheckboxFromView(streamOverWifiOnlySettings);
        checkBox.toggle();
        SessionManager.getInstance().getMember().settings.streamOverWifiOnly = checkBox.isChecked();
        somethingChanged = true;
    }

    /**
     * Checks only direct children and returns the first CheckBox found, or null if none. Every
     * caller uses the result without a null check, so each row passed in must hold a CheckBox
     * child.
     */
    private CheckBox getCheckboxFromView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) viewGroup.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Nothing to refresh when this fragment is selected.
     */
    @Override
    public void onFragmentSelected() {

    }

    /**
     * Always consumes the back press. For MY_PROFILE it copies each counter that differs from the
     * session member and notifies once if anything changed. For PODCAST_PROFILE it rebuilds
     * localSettings from the toggle and the time label and stores it under the member id.
     * OTHER_PROFILE saves nothing.
     */
    @Override
    public boolean onBackPressed() {

        switch (profileType) {
            case MY_PROFILE:
                if (SessionManager.getInstance().getMember().settings.skipBackwardCount != backwardCounter.getCurrentCount()) {
                    SessionManager.getInstance().getMember().settings.skipBackwardCount = backwardCounter.getCurrentCount();
                    somethingChanged = true;
                }

                if (SessionManager.getInstance().getMember().settings.skipForwardCount != forwardCounter.getCurrentCount()) {
                    SessionManager.getInstance().getMember().settings.skipForwardCount = forwardCounter.getCurrentCount();
                    somethingChanged = true;
                }
                if (somethingChanged) {
                    SessionManager.getInstance().notifySettingsChanged();
                }
                break;
            case PODCAST_PROFILE:
                if (localSettings == null)
                    localSettings = new SettingsObject();
                localSettings.notifications = notificationCheckBox.isChecked();
                // For "05:07" this gives ["05", "07"], which parseInt turns into 5 and 7.
                String[] selectedTime = startFromTV.getText().toString().split(":");
                localSettings.startMinutes = Integer.parseInt(selectedTime[0]);
                localSettings.startSeconds = Integer.parseInt(selectedTime[1]);
                // The member id is both part of the stored row and its key, the same key
                // initPodcastProfile reads.
                DBHelper.getInstance().insert(new SettingsTable(), SettingsTable.createQuery(member.getId(), localSettings), member.getId());
                break;

            default:
                break;
        }

        ((MainActivity) getActivity()).hideSettingsProfileFragment(member);
        // Cleared so that a later init does nothing until setData supplies a member again.
        member = null;
        return true;
    }

    /**
     * Header shows the settings title with a back arrow.
     */
    public SimpleHeaderFragment.SimpleHeaderBuilder getHeaderData(Context context) {
        return new SimpleHeaderFragment.SimpleHeaderBuilder()
                .setTitle(context.getString(R.string.settings_label))
                .setBackBtnWithArrow(true);
    }

    /**
     * The player footer is hidden while settings are open.
     */
    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "settingsProfileFragment";
    }
}
