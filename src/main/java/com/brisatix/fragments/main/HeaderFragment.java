/*
 * Runs a bar of five header buttons as a single-choice selector, where currentlySelected records
 * the one that is checked. A tap clears the recorded button, checks the tapped one, reports the
 * choice through HeaderCallbacks and records it. setCheckedButton lets the host change the
 * selection without a tap, even before the views exist, in which case init applies it. init also
 * fills the profile and upload buttons from the SessionManager member when one exists.
 */
package com.brisatix.fragments.main;

import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.utilities.SessionManager;
import com.brisatix.widgets.SingleTopHeaderButtonWidget;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_header)
public class HeaderFragment extends BaseFragment {


    @ViewById
    protected LinearLayout topHeader;

    @ViewById
    protected SingleTopHeaderButtonWidget feedBtn;

    @ViewById
    protected SingleTopHeaderButtonWidget podcastsBtn;

    @ViewById
    protected SingleTopHeaderButtonWidget uploadDownloadsBtn;

    @ViewById
    protected SingleTopHeaderButtonWidget profileBtn;

    @ViewById
    protected SingleTopHeaderButtonWidget searchBtn;

    private BaseActivity.HeaderCallbacks headerCallbacks;
    /**
     * uncheckPreviousButton reads this to find the button to clear, so it must always match the
     * checked button; it starts as the feed button.
     */
    private MainActivity.HeaderButtons currentlySelected = MainActivity.HeaderButtons.FEED_FRAGMENT;

    @AfterViews
    protected void init() {
        feedBtn.setup(R.drawable.icon_home);
        podcastsBtn.setup(R.drawable.icon_podcasts);
        uploadDownloadsBtn.setup(R.drawable.icon_upload_download);
        searchBtn.setup(R.drawable.icon_search);
        // Applies a selection that setCheckedButton stored before the views existed, or else the
        // feed default; clearing and re-checking the same button leaves it checked.
        setCheckedButton(currentlySelected);
        fillMemberDetails();
    }

    /**
     * When SessionManager holds no member, neither button gets member data, and the profile button
     * gets no setup at all in init.
     */
    private void fillMemberDetails() {
        if (SessionManager.getInstance().getMember() != null) {
            profileBtn.setupProfile(SessionManager.getInstance().getMember());
            uploadDownloadsBtn.setupUploadDownloads(SessionManager.getInstance().getMember());
        }
    }

    /**
     * This writes straight to the injected button, so it needs the views to exist; before
     * injection profileBtn is still null.
     */
    public void setNotificationNumber(int notificationsCount) {
        profileBtn.setNotificationsNumber(notificationsCount);
    }


    @Override
    public void onFragmentSelected() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "headerFragment";
    }


    @Click({R.id.feedBtn
            , R.id.podcastsBtn,
            R.id.profileBtn,
            R.id.uploadDownloadsBtn,
            R.id.searchBtn})
    protected void onButtonSelected(View view) {

        // Clearing the recorded button first keeps only one button checked once the tapped one is
        // set.
        uncheckPreviousButton();
        ((Checkable) view).setChecked(true);
        // Without callbacks the tapped button is still checked, but currentlySelected keeps its
        // old value.
        if (headerCallbacks != null) {
            switch (view.getId()) {
                case (R.id.feedBtn):
                    headerCallbacks.onFeedSelected();
                    currentlySelected = MainActivity.HeaderButtons.FEED_FRAGMENT;
                    break;
                case (R.id.podcastsBtn):
                    headerCallbacks.onPodcastsSelected();
                    currentlySelected = MainActivity.HeaderButtons.PODCASTS_FRAGMENT;
                    break;
                case (R.id.profileBtn):

                    // A profile tap always opens the session member's own profile as MY_PROFILE,
                    // with the other arguments fixed.
                    headerCallbacks.onProfileSelected(SessionManager.getInstance().getMember(), ProfileFragment.ProfileType.MY_PROFILE, null, true, true);
                    currentlySelected = MainActivity.HeaderButtons.PROFILE_FRAGMENT;
                    break;
                case (R.id.uploadDownloadsBtn):
                    headerCallbacks.onUploadAndDownloadsSelected();
                    currentlySelected = MainActivity.HeaderButtons.UPLOAD_DOWNLOAD_FRAGMENT;
                    break;

                case (R.id.searchBtn):
                    // Search always opens with a null first argument and true.
                    headerCallbacks.onSearchSelected(null, true);
                    currentlySelected = MainActivity.HeaderButtons.SEARCH_FRAGMENT;
                    break;
            }
        }
    }

    public void setCheckedButton(MainActivity.HeaderButtons toCheck) {
        // Before the views are injected only the selection is stored; init checks its button.
        if (feedBtn == null) {
            currentlySelected = toCheck;
            return;
        }
        // This must run before currentlySelected is overwritten, because it uses the old value to
        // find the button to clear.
        uncheckPreviousButton();
        currentlySelected = toCheck;
        switch (toCheck) {
            case FEED_FRAGMENT:
                feedBtn.setChecked(true);
                break;
            case PODCASTS_FRAGMENT:
                podcastsBtn.setChecked(true);
                break;
            case PROFILE_FRAGMENT:
                profileBtn.setChecked(true);
                break;
            case UPLOAD_DOWNLOAD_FRAGMENT:
                uploadDownloadsBtn.setChecked(true);
                break;
            case SEARCH_FRAGMENT:
                searchBtn.setChecked(true);
                break;
        }
    }

    public MainActivity.HeaderButtons getCurrentlySelected() {
        return currentlySelected;
    }

    /**
     * Only the one button named by currentlySelected is cleared, which relies on the
     * single-selection rule kept by its two callers; it also needs the views injected.
     */
    private void uncheckPreviousButton() {
        switch (currentlySelected) {
            case FEED_FRAGMENT:
                feedBtn.setChecked(false);
                break;
            case PODCASTS_FRAGMENT:
                podcastsBtn.setChecked(false);
                break;
            case PROFILE_FRAGMENT:
                profileBtn.setChecked(false);
                break;
            case UPLOAD_DOWNLOAD_FRAGMENT:
                uploadDownloadsBtn.setChecked(false);
                break;
            case SEARCH_FRAGMENT:
                searchBtn.setChecked(false);
                break;
        }
    }

    /**
     * Until this is called, taps change the checked state but notify nobody.
     */
    public void setCallbacks(BaseActivity.HeaderCallbacks listeners) {
        this.headerCallbacks = listeners;

    }
}
