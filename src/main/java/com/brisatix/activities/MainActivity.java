/*
 * Runs the app's main screen: a header strip, five tab panes (feed, podcasts, profile, uploads and
 * downloads, search) stacked in their own containers and switched by hiding and showing, a player
 * footer, and an overlay layer in wholeViewContainer for comments, recording, notifications,
 * followers, login and auto cleanup. The header and other panes call back into the selection
 * methods, which pick a slide direction with showFragmentFromLeft, swap panes in
 * replaceMainFragment and then update currentlySelected. currentlySelected names the tab pane in
 * front, while wholeViewFragmentShowing and currentFragmentInWholeView track the overlay. After
 * most changes checkFooterShouldBeVisible asks the front pane whether the player footer belongs on
 * screen.
 */
package com.brisatix.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisatix.R;
import com.brisatix.adapters.SearchAdapter;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.fragments.SimpleHeaderFragment;
import com.brisatix.fragments.SimpleHeaderFragment_;
import com.brisatix.fragments.main.AutoCleanupFragment;
import com.brisatix.fragments.main.AutoCleanupFragment_;
import com.brisatix.fragments.main.CommentsFragment;
import com.brisatix.fragments.main.CommentsFragment_;
import com.brisatix.fragments.main.EditProfileFragment;
import com.brisatix.fragments.main.EditProfileFragment_;
import com.brisatix.fragments.main.FeedContainerFragment;
import com.brisatix.fragments.main.FeedContainerFragment_;
import com.brisatix.fragments.main.FollowersFragment;
import com.brisatix.fragments.main.FollowersFragment_;
import com.brisatix.fragments.main.HeaderFragment;
import com.brisatix.fragments.main.HeaderFragment_;
import com.brisatix.fragments.main.LoginOrSignupFragment;
import com.brisatix.fragments.main.LoginOrSignupFragment_;
import com.brisatix.fragments.main.NotificationsFragment;
import com.brisatix.fragments.main.NotificationsFragment_;
import com.brisatix.fragments.main.PlayerFragment;
import com.brisatix.fragments.main.PlayerFragment_;
import com.brisatix.fragments.main.PodcastsFragment;
import com.brisatix.fragments.main.PodcastsFragment_;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.fragments.main.ProfileFragment_;
import com.brisatix.fragments.main.SearchFragment;
import com.brisatix.fragments.main.SearchFragment_;
import com.brisatix.fragments.main.SettingsProfileFragment;
import com.brisatix.fragments.main.SettingsProfileFragment_;
import com.brisatix.fragments.main.UploadDownloadsFragment;
import com.brisatix.fragments.main.UploadDownloadsFragment_;
import com.brisatix.fragments.recording.RecordingContainerFragment;
import com.brisatix.fragments.recording.RecordingContainerFragment_;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.NetworkChangeReceiver;
import com.brisatix.utilities.PlaybackService;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.CacheHelper;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.utilities.helpers.PlayerHelper;
import com.brisatix.utilities.helpers.RecordingHelper;
import com.brisatix.widgets.ObservableListView;
import com.brisatix.widgets.OfflineMessageWidget;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The annotation supplies activity_main as the content view, and the implemented interfaces let
 * the header, feed, profile, scrolling lists and the network receiver all call back into this
 * single activity.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity implements BaseActivity.HeaderCallbacks, BaseActivity.BaseCallbacks, ObservableListView.ObservableListViewListeners, NetworkChangeReceiver.NetworkStatusListener, BaseActivity.MemberDetailsListener {

    /**
     * Request code used by checkRecordPermissions when only microphone access is missing, and
     * matched again in onRequestPermissionsResult.
     */
    public static final int RECORD_REQUEST = 3;
    /**
     * Request code used when microphone and storage access are both missing, so the system answers
     * both in one result array of two entries.
     */
    public static final int RECORD_WRITE_REQUEST = 4;
    /**
     * Request code for the storage-only request made by checkWritePermissions.
     */
    private static final int WRITE_REQUEST = 2;
    /**
     * Starts at the feed because initFragments leaves the feed pane visible and hides the other
     * tab panes; getCurrentFragment resolves every pane lookup through this value.
     */
    private HeaderButtons currentlySelected = HeaderButtons.FEED_FRAGMENT;
    private PlayerFragment playerFragment;
    private HeaderFragment headerFragment;
    private FeedContainerFragment feedContainerFragment;
    private SimpleHeaderFragment simpleHeaderFragment;
    private RecordingContainerFragment recordingFragment;
    private PodcastsFragment podcastsFragment;
    private UploadDownloadsFragment uploadDownloadsFragment;
    private ProfileFragment profileFragment;
    private EditProfileFragment editProfileFragment;
    private SettingsProfileFragment settingsProfileFragment;

    private CommentsFragment commentsFragment;
    /**
     * The hide methods clear this flag but leave currentFragmentInWholeView set, so the last
     * overlay can still be found and shown again later.
     */
    private boolean wholeViewFragmentShowing = false;
    private WholeViewFragments currentFragmentInWholeView = null;
    private SearchFragment searchFragment;
    /**
     * Receives forwarded scroll events; initFragments points it at the player fragment, and until
     * then scroll callbacks are dropped.
     */
    private ObservableListView.ObservableListViewListeners additionalListViewListener = null;

    private NotificationsFragment notificationsFragment;
    private FollowersFragment followersFragment;
    private LoginOrSignupFragment loginOrSignUpFragment;
    private AutoCleanupFragment autoCleanupFragment;

    @ViewById
    protected OfflineMessageWidget offlineMessage;
    /**
     * Holds whatever startService returned, and is set only when onResume finds the playback
     * service not yet running.
     */
    private ComponentName playbackServiceName = null;
    /**
     * Only read and written through setRefreshFeed and isShouldRefreshFeed; this class itself
     * never acts on it.
     */
    private boolean shouldRefreshFeed = false;
    /**
     * Set by the first back press on the feed tab and cleared by a delayed task 2000 ms later, so
     * only a second press inside that window exits.
     */
    private boolean tapped = false;
    /**
     * Remembers the last non-null episode passed to showComments, so a later call with null
     * reopens the same episode.
     */
    private FeedObject previousCommentEpisode = null;
    /**
     * Kept so the exit prompt can be cancelled when the second back press really leaves the
     * activity.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Guarantees the session holds a member object, installing a default-built one when none
        // exists, so later reads of the session member get an object.
        MemberObject member = SessionManager.getInstance().getMember();
        if (member == null) {
            MemberObject newMember = new MemberObject();
            SessionManager.getInstance().setMember(newMember);
        }

        // Checks the download queue at startup; onNetworkStatusChanged runs the same check again
        // whenever the connection comes back.
        FileDownloaderHelper.getInstance().checkDownloadingQueue(this);
        // On recreation the fragment manager hands back the fragments that onSaveInstanceState
        // saved, under the same strings used as tags in initFragments, so initFragments builds
        // only the ones still null.
        if (savedInstanceState != null) {
            headerFragment = (HeaderFragment) getSupportFragmentManager().getFragment(savedInstanceState, "headerFragment");
            feedContainerFragment = (FeedContainerFragment) getSupportFragmentManager().getFragment(savedInstanceState, "feedContainerFragment");
            podcastsFragment = (PodcastsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "podcastsFragment");
            profileFragment = (ProfileFragment) getSupportFragmentManager().getFragment(savedInstanceState, "profileFragment");
            searchFragment = (SearchFragment) getSupportFragmentManager().getFragment(savedInstanceState, "searchFragment");
            uploadDownloadsFragment = (UploadDownloadsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "uploadDownloadsFragment");
            simpleHeaderFragment = (SimpleHeaderFragment) getSupportFragmentManager().getFragment(savedInstanceState, "simpleHeaderFragment");
            playerFragment = (PlayerFragment) getSupportFragmentManager().getFragment(savedInstanceState, "playerFragment");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the fragments that initFragments adds under the keys that onCreate reads back.
        getSupportFragmentManager().putFragment(outState, "headerFragment", headerFragment);
        getSupportFragmentManager().putFragment(outState, "feedContainerFragment", feedContainerFragment);
        getSupportFragmentManager().putFragment(outState, "podcastsFragment", podcastsFragment);
        getSupportFragmentManager().putFragment(outState, "profileFragment", profileFragment);
        getSupportFragmentManager().putFragment(outState, "searchFragment", searchFragment);
        getSupportFragmentManager().putFragment(outState, "uploadDownloadsFragment", uploadDownloadsFragment);
        getSupportFragmentManager().putFragment(outState, "simpleHeaderFragment", simpleHeaderFragment);
        getSupportFragmentManager().putFragment(outState, "playerFragment", playerFragment);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is looked up by class name and started only if it is not already running;
        // the intent carries the PlaybackService.tag category, and onDestroy builds the same
        // intent to stop it.
        boolean isServiceRunning = Utilities.isServiceRunning(PlaybackService.class.getName(), this.getApplicationContext());
        if (!isServiceRunning) {
            Intent intent = new Intent(getApplicationContext(), PlaybackService.class);
            intent.addCategory(PlaybackService.tag);
            playbackServiceName = startService(intent);
        }
    }

    @AfterViews
    protected void init() {
        initFragments();
        // Registered here and removed in onDestroy, so network changes reach
        // onNetworkStatusChanged only while the activity is alive.
        NetworkChangeReceiver.addListener(this, this);
        headerFragment.setCallbacks(this);
    }

    /**
     * Builds only the fragments still null, wires their callbacks, and on a fresh start adds them
     * all in one transaction with a fixed visibility layout.
     */
    private void initFragments() {
        if (playerFragment == null) {
            playerFragment = PlayerFragment_.builder().build();
        }
        // The player fragment is the sole extra scroll listener, so onScrollChanged and
        // onScrollStopped reach it through this field.
        additionalListViewListener = playerFragment;
        if (simpleHeaderFragment == null)
            simpleHeaderFragment = SimpleHeaderFragment_.builder().build();
        if (headerFragment == null) {
            headerFragment = HeaderFragment_.builder().build();
        }
        if (feedContainerFragment == null) {
            feedContainerFragment = FeedContainerFragment_.builder().build();
        }
        if (podcastsFragment == null) {
            podcastsFragment = PodcastsFragment_.builder().build();
        }
        if (profileFragment == null) {
            profileFragment = ProfileFragment_.builder().build();
        }
        if (searchFragment == null) {
            searchFragment = SearchFragment_.builder().build();
        }
        if (uploadDownloadsFragment == null) {
            uploadDownloadsFragment = UploadDownloadsFragment_.builder().build();
        }
        // Callbacks are set before the early return below so that fragments restored from saved
        // state are wired to this new activity instance too.
        feedContainerFragment.setCallbacks(this);
        profileFragment.setBaseCallbacks(this);
        // Restored fragments are already added, with their shown, hidden or detached state.
        if (headerFragment.isAdded())
            return;
        // The simple header is added and then detached so that it shares R.id.headerFragment with
        // the main header until showSecondaryHeader attaches it; every tab pane but the feed is
        // hidden, so replaceMainFragment only ever toggles visibility. commitAllowingStateLoss
        // lets the transaction proceed even after state has been saved.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.headerFragment, simpleHeaderFragment, "simpleHeaderFragment")
                .detach(simpleHeaderFragment)
                .add(R.id.headerFragment, headerFragment, "headerFragment")
                .add(R.id.feedContainer, feedContainerFragment, "feedContainerFragment")
                .add(R.id.podcastContainer, podcastsFragment, "podcastsFragment")
                .hide(podcastsFragment)
                .add(R.id.profileContainer, profileFragment, "profileFragment")
                .hide(profileFragment)
                .add(R.id.searchContainer, searchFragment, "searchFragment")
                .hide(searchFragment)
                .add(R.id.uploadDownloadsContainer, uploadDownloadsFragment, "uploadDownloadsFragment")
                .hide(uploadDownloadsFragment)
                .add(R.id.playerContainer, playerFragment, "playerFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Hides the pane named by currentlySelected and shows fragmentToShow, so callers must run it
     * before they update currentlySelected. When fromLeft is true the new pane enters from the
     * right and the old one leaves to the left; otherwise the pair is mirrored.
     */
    private void replaceMainFragment(boolean fromLeft, final BaseFragment fragmentToShow) {
        Fragment previousFragment = getCurrentFragment();
        // Profile to profile means the previous pane and the target are the same object, so the
        // hide and the show go in two separate transactions with opposite animations; for example,
        // opening another member's profile slides the pane out left and back in from the left with
        // the new data.
        if (getCurrentFragment() instanceof ProfileFragment && fragmentToShow instanceof ProfileFragment) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .hide(previousFragment)
                    .commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .show(fragmentToShow)
                    .commitAllowingStateLoss();
        } else if (fromLeft) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .hide(previousFragment)
                    .show(fragmentToShow)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .hide(previousFragment)
                    .show(fragmentToShow)
                    .commitAllowingStateLoss();
        }
        // Every pane switch dismisses the keyboard and then tells the new pane it has been
        // selected.
        Utilities.hideSoftKeyboard(MainActivity.this);
        fragmentToShow.onFragmentSelected();
    }

    /**
     * For the edit and settings sub-screens this returns fields that stay null until those screens
     * are first shown, while callers such as checkFooterShouldBeVisible and onBackPressed call
     * into the result directly.
     */
    private BaseFragment getCurrentFragment() {
        return getFragmentByHeaderButton(currentlySelected);
    }

    /**
     * Every HeaderButtons value has its own case, so a null result comes only from a mapped field
     * that has not been built yet.
     */
    private BaseFragment getFragmentByHeaderButton(HeaderButtons headerButton) {
        BaseFragment fragment;
        switch (headerButton) {
            case FEED_FRAGMENT:
                fragment = feedContainerFragment;
                break;
            case PODCASTS_FRAGMENT:
                fragment = podcastsFragment;
                break;
            case PROFILE_FRAGMENT:
                fragment = profileFragment;
                break;
            case UPLOAD_DOWNLOAD_FRAGMENT:
                fragment = uploadDownloadsFragment;
                break;
            case SEARCH_FRAGMENT:
                fragment = searchFragment;
                break;
            case EDIT_PROFILE_FRAGMENT:
                fragment = editProfileFragment;
                break;
            case SETTINGS_PROFILE_FRAGMENT:
                fragment = settingsProfileFragment;
                break;
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    public void onFeedSelected() {
        if (currentlySelected != HeaderButtons.FEED_FRAGMENT) {
            replaceMainFragment(showFragmentFromLeft(currentlySelected, HeaderButtons.FEED_FRAGMENT), feedContainerFragment);
            currentlySelected = HeaderButtons.FEED_FRAGMENT;
        }
        checkFooterShouldBeVisible();
    }

    @Override
    public void onUploadAndDownloadsSelected() {
        if (currentlySelected != HeaderButtons.UPLOAD_DOWNLOAD_FRAGMENT) {
            replaceMainFragment(showFragmentFromLeft(currentlySelected, HeaderButtons.UPLOAD_DOWNLOAD_FRAGMENT), uploadDownloadsFragment);
            currentlySelected = HeaderButtons.UPLOAD_DOWNLOAD_FRAGMENT;
        }
        checkFooterShouldBeVisible();
    }

    /**
     * The podcasts pane gets onFragmentSelected from replaceMainFragment and again right after,
     * and only when the tab actually changes.
     */
    @Override
    public void onPodcastsSelected() {
        if (currentlySelected != HeaderButtons.PODCASTS_FRAGMENT) {
            replaceMainFragment(showFragmentFromLeft(currentlySelected, HeaderButtons.PODCASTS_FRAGMENT), podcastsFragment);
            currentlySelected = HeaderButtons.PODCASTS_FRAGMENT;
            podcastsFragment.onFragmentSelected();
        }
        checkFooterShouldBeVisible();
    }

    @Override
    public void onProfileSelected(MemberObject memberObject, ProfileFragment.ProfileType type, ProfileFragment.PreviousFragment previousFragment, boolean showNewProfile, boolean hideWholeView) {
        // The overlay is closed before the account check, so a refused own-profile request still
        // dismisses any open overlay.
        if (hideWholeView && wholeViewFragmentShowing) {
            hideWholeViewFragment();
        }
        // Viewing one's own profile requires SessionManager to allow the action; if it refuses,
        // nothing else changes.
        if (type == ProfileFragment.ProfileType.MY_PROFILE && !SessionManager.getInstance().canPerformAction(this))
            return;
        // An expanded player is collapsed back to its footer before the pane switch.
        if (playerFragment.isPlayerShowing()) {
            playerFragment.hidePlayerShowFooter();
        }
        profileFragment.setData(memberObject, type, previousFragment, showNewProfile);
        replaceMainFragment(showFragmentFromLeft(currentlySelected, HeaderButtons.PROFILE_FRAGMENT), profileFragment);
        // Header
        if (simpleHeaderFragment.isDetached()) {
            // A detached simple header has to be attached with fresh data, while one already on
            // screen only needs its contents refreshed.
            showSecondaryHeader(profileFragment.getHeaderData(memberObject));
        } else {
            simpleHeaderFragment.init(profileFragment.getHeaderData(memberObject));
        }
        currentlySelected = HeaderButtons.PROFILE_FRAGMENT;
        checkFooterShouldBeVisible();
    }

    @Override
    public void onSearchSelected(SearchAdapter.SearchMode mode, boolean shouldRefresh) {
        if (currentlySelected != HeaderButtons.SEARCH_FRAGMENT) {
            replaceMainFragment(showFragmentFromLeft(currentlySelected, HeaderButtons.SEARCH_FRAGMENT), searchFragment);
            if (simpleHeaderFragment.isDetached())
                showSecondaryHeader(searchFragment.getHeaderData());
            else
                simpleHeaderFragment.init(searchFragment.getHeaderData());

            // Only SEARCH_PODCASTERS changes the header, by ticking its podcasts option; a null
            // mode or any other mode leaves the header as it is.
            if (mode != null) {
                switch (mode) {
                    case SEARCH_PODCASTERS:
                        simpleHeaderFragment.checkPodcasts();
                        break;
                    default:
                        break;
                }
            }
            currentlySelected = HeaderButtons.SEARCH_FRAGMENT;
        }
        searchFragment.shouldRefresh(shouldRefresh);
        searchFragment.onFragmentSelected();
        checkFooterShouldBeVisible();
    }

    /**
     * Treats the tabs as ordered feed, podcasts, profile, uploads and downloads, search, and
     * returns true when the target lies later in that order, so it slides in from the right. For
     * example, uploads to search gives true, while uploads to profile gives false. The edit and
     * settings sub-screens fall to the default case and give false.
     */
    private boolean showFragmentFromLeft(HeaderButtons currentFragment, HeaderButtons fragmentToShow) {
        boolean result = true;

        switch (currentFragment) {
            case FEED_FRAGMENT:
                result = true;
                break;
            case PODCASTS_FRAGMENT:
                if (fragmentToShow == HeaderButtons.FEED_FRAGMENT)
                    result = false;
                else
                    result = true;
                break;
            case PROFILE_FRAGMENT:
                if (fragmentToShow == HeaderButtons.FEED_FRAGMENT
                        || fragmentToShow == HeaderButtons.PODCASTS_FRAGMENT)
                    result = false;
                else
                    result = true;
                break;
            case UPLOAD_DOWNLOAD_FRAGMENT:
                if (fragmentToShow != HeaderButtons.SEARCH_FRAGMENT)
                    result = false;
                else
                    result = true;
                break;
            case SEARCH_FRAGMENT:
                result = false;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void showYappDetails(FeedObject yappObject, Integer timestamp) {
        // activate the player
        if (PlayerHelper.getInstance().getCurrentYapp() != null && PlayerHelper.getInstance().getCurrentYapp().getId().equals(yappObject.getId()) && PlayerHelper.getInstance().isPlaying()) {
            playerFragment.showFullPlayer(yappObject);
        } else if (PlayerHelper.getInstance().getCurrentYapp() != null && PlayerHelper.getInstance().getCurrentYapp().getId().equals(yappObject.getId()) && !PlayerHelper.getInstance().isPlaying()) {
            PlayerHelper.getInstance().play(this, null);
        } else {
            PlayerHelper.getInstance().setCurrentYapp(yappObject, timestamp);
            playerFragment.setYapp(yappObject);
            playerFragment.setFooterToBasePosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CacheHelper.getInstance().storeCache();
        NetworkChangeReceiver.removeListener();
        PlayerHelper.getInstance().stop();
        PlayerHelper.getInstance().setCurrentYapp(null, null);
        Intent intent = new Intent(getApplicationContext(), PlaybackService.class);
        intent.addCategory(PlaybackService.tag);
        stopService(intent);
    }

    @Override
    public void onBackPressed() {
        if (wholeViewFragmentShowing && getCurrentWholeViewFragment().onBackPressed()) {
            checkFooterShouldBeVisible();
        } else if (playerFragment.isPlayerShowing()) {
            playerFragment.onBackPressed();
            checkFooterShouldBeVisible();
        } else if (getCurrentFragment().onBackPressed()) {
            checkFooterShouldBeVisible();
        } else if (currentlySelected != HeaderButtons.FEED_FRAGMENT) {
            headerFragment.setCheckedButton(HeaderButtons.FEED_FRAGMENT);
            onFeedSelected();
        } else if (tapped) {
            super.onBackPressed();
            if (toast != null)
                toast.cancel();
        } else {
            // For example, a first press on the feed shows the prompt and sets tapped; a second
            // press within 2000 ms exits, and after that delay a press starts the prompt again.
            tapped = true;
            toast = Toast.makeText(MainActivity.this, R.string.to_exit_text, Toast.LENGTH_LONG);
            toast.show();
            new Handler().postDelayed(() -> tapped = false, 2000);
        }
    }

    @Override
    public void showProfile(MemberObject memberObject, ProfileFragment.ProfileType type, ProfileFragment.PreviousFragment previousFragment, boolean showNewProfile, boolean hideWholeView, FeedObject feedObject) {
        onProfileSelected(memberObject, type, previousFragment, showNewProfile, hideWholeView);
    }

    @Override
    public void showComments(FeedObject episode) {
        if (episode == null)
            episode = previousCommentEpisode;
        else
            previousCommentEpisode = episode;

        if (commentsFragment == null)
            commentsFragment = CommentsFragment_.builder().build();
        commentsFragment.onFragmentSelected();
        commentsFragment.setEpisode(episode);
        wholeViewFragmentShowing = true;
        currentFragmentInWholeView = WholeViewFragments.COMMENTS_FRAGMENT;
        // The tag lookup decides between showing the already-added comments overlay and adding it
        // to wholeViewContainer for the first time.
        if (getSupportFragmentManager().findFragmentByTag("commentsFragment") != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                    .show(commentsFragment)
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                    .add(R.id.wholeViewContainer, commentsFragment, "commentsFragment")
                    .commitAllowingStateLoss();
        }
        checkFooterShouldBeVisible();
    }

    @Override
    public void share(FeedObject feedObject, int startTimestamp) {
        Dialog dialog = Utilities.createShareDialog(this, feedObject, startTimestamp);
        dialog.show();
    }

    /**
     * Runs only when SessionManager allows the action; the recording state is reset each time, and
     * an overlay that was already added is shown and re-initialised rather than added again.
     */
    public void showRecordingScreen() {
        if (SessionManager.getInstance().canPerformAction(this)) {
            RecordingHelper.getInstance().reset();
            if (recordingFragment == null)
                recordingFragment = RecordingContainerFragment_.builder().build();
            wholeViewFragmentShowing = true;
            currentFragmentInWholeView = WholeViewFragments.RECORDING_FRAGMENT;
            if (getSupportFragmentManager().findFragmentByTag("recordingFragment") != null) {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                        .show(recordingFragment)
                        .commitAllowingStateLoss();
                recordingFragment.init();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                        .add(R.id.wholeViewContainer, recordingFragment, "recordingFragment")
                        .commitAllowingStateLoss();
            }
            checkFooterShouldBeVisible();
        }
    }

    /**
     * Used for the followers overlay, which slides in from the right, so it leaves the same way.
     * The overlay is hidden rather than removed so it can be shown again; the soft input mode goes
     * back to adjust-pan, and the header and the front pane are told they are selected again.
     */
    public void hideWholeViewFragmentRightAnimation() {
        Window window = this.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        wholeViewFragmentShowing = false;
        Fragment wholeViewFragment = getCurrentWholeViewFragment();
        if (wholeViewFragment != null)
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    .hide(wholeViewFragment)
                    .commitAllowingStateLoss();
        checkFooterShouldBeVisible();
        getSimpleHeaderFragment().onFragmentSelected();
        getCurrentFragment().onFragmentSelected();
    }

    /**
     * Followers are routed to the right-sliding variant; every other overlay slides back down with
     * the same animations it used to appear.
     */
    public void hideWholeViewFragment() {
        if (currentFragmentInWholeView == WholeViewFragments.FOLLOWERS) {
            hideWholeViewFragmentRightAnimation();
        } else {
            Window window = this.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            wholeViewFragmentShowing = false;
            Fragment wholeViewFragment = getCurrentWholeViewFragment();
            if (wholeViewFragment != null)
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                        .hide(wholeViewFragment)
                        .commitAllowingStateLoss();
            checkFooterShouldBeVisible();
            getSimpleHeaderFragment().onFragmentSelected();
            getCurrentFragment().onFragmentSelected();
        }
    }

    /**
     * Maps the overlay enum to its field, which is null if that overlay has never been built; a
     * null enum also gives null.
     */
    private BaseFragment getCurrentWholeViewFragment() {
        if (currentFragmentInWholeView == null)
            return null;

        switch (currentFragmentInWholeView) {
            case COMMENTS_FRAGMENT:
                return commentsFragment;
            case RECORDING_FRAGMENT:
                return recordingFragment;
            case NOTIFICATIONS_FRAGMENT:
                return notificationsFragment;
            case FOLLOWERS:
                return followersFragment;
            case LOGIN_OR_SIGNUP:
                return loginOrSignUpFragment;
            case AUTO_CLEANUP_FRAGMENT:
                return autoCleanupFragment;
        }
        return null;
    }

    public void showPodcastDetails(MemberObject podcastObject, SimpleHeaderFragment.SimpleHeaderBuilder initData, ProfileFragment.PreviousFragment previousFragment) {
        // When the profile is not in front this sets the podcast data, switches panes and attaches
        // the simple header; when it already is, the call goes through onProfileSelected, which
        // also closes any overlay. The initData argument is not read.
        if (currentlySelected != HeaderButtons.PROFILE_FRAGMENT) {
            profileFragment.setData(podcastObject, ProfileFragment.ProfileType.PODCAST_PROFILE, previousFragment, true);
            replaceMainFragment(showFragmentFromLeft(currentlySelected, HeaderButtons.PROFILE_FRAGMENT), profileFragment);
            showSecondaryHeader(profileFragment.getHeaderData(podcastObject));
            currentlySelected = HeaderButtons.PROFILE_FRAGMENT;
        } else onProfileSelected(podcastObject, ProfileFragment.ProfileType.PODCAST_PROFILE, previousFragment, true, true);
        checkFooterShouldBeVisible();
    }

    /**
     * Header data is set first, then the main header is detached and the simple header attached in
     * the same container that initFragments gave them both.
     */
    public void showSecondaryHeader(SimpleHeaderFragment.SimpleHeaderBuilder initData) {
        simpleHeaderFragment.init(initData);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.up_in, R.anim.slide_out_left)
                .detach(headerFragment)
                .attach(simpleHeaderFragment)
                .commitAllowingStateLoss();
    }

    /**
     * The main header is told it is selected before the swap back from the simple header.
     */
    public void hideSecondaryHeader() {
        headerFragment.onFragmentSelected();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.up_out)
                .detach(simpleHeaderFragment)
                .attach(headerFragment)
                .commitAllowingStateLoss();
    }

    /**
     * A new edit screen is built on every call and added to the profile container while the
     * profile pane is detached; currentlySelected moves to the edit screen, so back presses and
     * footer checks now consult it until hideEditProfileFragment.
     */
    public void showEditProfileFragment() {
        editProfileFragment = EditProfileFragment_.builder().build();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.profileContainer, editProfileFragment, "editProfileFragment")
                .detach(profileFragment)
                .commitAllowingStateLoss();
        currentlySelected = HeaderButtons.EDIT_PROFILE_FRAGMENT;
        showSecondaryHeader(editProfileFragment.getHeaderData(this));
        checkFooterShouldBeVisible();
    }

    /**
     * Like the edit screen, a new settings screen is built on each call. Its data is set right
     * after commitAllowingStateLoss, which only schedules the transaction, so the data is already
     * in place when the transaction later runs.
     */
    public void showSettingsProfileFragment(MemberObject member, ProfileFragment.ProfileType profileType, List<FeedObject> latestTenEpisodes) {
        settingsProfileFragment = SettingsProfileFragment_.builder().build();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.profileContainer, settingsProfileFragment, "settingsProfileFragment")
                .detach(profileFragment)
                .commitAllowingStateLoss();
        settingsProfileFragment.setData(member, profileType, latestTenEpisodes);
        currentlySelected = HeaderButtons.SETTINGS_PROFILE_FRAGMENT;
        showSecondaryHeader(settingsProfileFragment.getHeaderData(this));
        checkFooterShouldBeVisible();
    }

    /**
     * The edit screen is removed rather than hidden, so the next showEditProfileFragment builds a
     * fresh one; the profile pane is reattached and given the updated member, and the header is
     * refreshed from it.
     */
    public void hideEditProfileFragment(MemberObject memberObject) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .remove(editProfileFragment)
                .attach(profileFragment)
                .commitAllowingStateLoss();
        simpleHeaderFragment.init(profileFragment.getHeaderData(memberObject));
        profileFragment.setData(memberObject);
        currentlySelected = HeaderButtons.PROFILE_FRAGMENT;
        checkFooterShouldBeVisible();
    }

    /**
     * Mirrors hideEditProfileFragment for the settings screen, returning the front pane to the
     * profile.
     */
    public void hideSettingsProfileFragment(MemberObject memberObject) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                .remove(settingsProfileFragment)
                .attach(profileFragment)
                .commitAllowingStateLoss();
        simpleHeaderFragment.init(profileFragment.getHeaderData(memberObject));
        profileFragment.setData(memberObject);
        currentlySelected = HeaderButtons.PROFILE_FRAGMENT;
        checkFooterShouldBeVisible();
    }

    /**
     * A notifications overlay that was already added is shown and re-initialised; a new one is
     * simply added to wholeViewContainer.
     */
    public void showNotifications() {
        wholeViewFragmentShowing = true;
        currentFragmentInWholeView = WholeViewFragments.NOTIFICATIONS_FRAGMENT;
        if (notificationsFragment == null)
            notificationsFragment = NotificationsFragment_.builder().build();
        if (getSupportFragmentManager().findFragmentByTag("notificationsFragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                    .add(R.id.wholeViewContainer, notificationsFragment, "notificationsFragment")
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                    .show(notificationsFragment)
                    .commitAllowingStateLoss();
            notificationsFragment.init();
        }
        checkFooterShouldBeVisible();
    }

    /**
     * The tag comes from the fragment itself, and setData runs whether the overlay was just added
     * or shown again.
     */
    public void showAutoCleanup(MemberObject member, List<FeedObject> latestTenEpisodes) {
        wholeViewFragmentShowing = true;
        currentFragmentInWholeView = WholeViewFragments.AUTO_CLEANUP_FRAGMENT;
        if (autoCleanupFragment == null)
            autoCleanupFragment = AutoCleanupFragment_.builder().build();
        if (getSupportFragmentManager().findFragmentByTag(autoCleanupFragment.getFragmentTag()) == null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                    .add(R.id.wholeViewContainer, autoCleanupFragment, autoCleanupFragment.getFragmentTag())
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                    .show(autoCleanupFragment)
                    .commitAllowingStateLoss();
        }
        autoCleanupFragment.setData(member, latestTenEpisodes);
        checkFooterShouldBeVisible();
    }

    /**
     * Data is set before either path, and the overlay slides in from the right to match the
     * right-sliding hide chosen for FOLLOWERS in hideWholeViewFragment.
     */
    public void showFollowersFragment(String memberId, FollowersFragment.FollowType type) {
        wholeViewFragmentShowing = true;
        currentFragmentInWholeView = WholeViewFragments.FOLLOWERS;
        if (followersFragment == null)
            followersFragment = FollowersFragment_.builder().build();
        if (getSupportFragmentManager().findFragmentByTag("followersFragment") == null) {
            followersFragment.setData(memberId, type);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .add(R.id.wholeViewContainer, followersFragment, "followersFragment")
                    .commitAllowingStateLoss();
        } else {
            followersFragment.setData(memberId, type);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .show(followersFragment)
                    .commitAllowingStateLoss();
        }
        checkFooterShouldBeVisible();
    }

    /**
     * Makes the player container visible once the player fragment exists.
     */
    public void setPlayerFooterHeight(float height) {
        if (playerFragment != null) {
            findViewById(R.id.playerContainer).setVisibility(View.VISIBLE);
        }
    }

    public SimpleHeaderFragment getSimpleHeaderFragment() {
        return simpleHeaderFragment;
    }

    /**
     * The front pane decides: the footer goes back to its base position when the pane wants it and
     * is hidden otherwise.
     */
    public void checkFooterShouldBeVisible() {
        if (getCurrentFragment().playerFooterShouldBeVisible())
            playerFragment.setFooterToBasePosition();
        else
            playerFragment.hideFooter();
    }

    @Override
    public void onScrollChanged(float y, float previousY) {
        if (additionalListViewListener != null)
            additionalListViewListener.onScrollChanged(y, previousY);
    }

    @Override
    public void onScrollStopped(float y) {
        if (additionalListViewListener != null)
            additionalListViewListener.onScrollStopped(y);
    }

    /**
     * The status is stored for BaseActivity; the null check covers calls made before the offline
     * banner is injected, and a reconnect also restarts the download-queue check.
     */
    @Override
    public void onNetworkStatusChanged(int status) {
        this.networkStatus = status;
        if (offlineMessage != null)
            if (status == NetworkChangeReceiver.TYPE_NOT_CONNECTED)
                offlineMessage.showMessage();
            else {
                offlineMessage.removeMessage(false);
                FileDownloaderHelper.getInstance().checkDownloadingQueue(this);
            }
    }

    /**
     * Any open overlay is closed first, then the login overlay is marked current and shown.
     */
    public void goToLoginSignUpFragment() {
        hideWholeViewFragment();
        Utilities.hideSoftKeyboard(this);
        wholeViewFragmentShowing = true;
        currentFragmentInWholeView = WholeViewFragments.LOGIN_OR_SIGNUP;
        if (loginOrSignUpFragment == null)
            loginOrSignUpFragment = LoginOrSignupFragment_.builder().build();
        if (getSupportFragmentManager().findFragmentByTag("loginOrSignUpFragment") == null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                    .add(R.id.wholeViewContainer, loginOrSignUpFragment, "loginOrSignUpFragment")
                    .commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.down_in, R.anim.down_out)
                    .show(loginOrSignUpFragment)
                    .commitAllowingStateLoss();
        }
        checkFooterShouldBeVisible();
    }

    @Override
    public void onDetailsFetched(MemberObject memberObject, List<FeedObject> latestTenEpisodes, boolean fromCache) {
        headerFragment.setNotificationNumber(memberObject.notificationCounter);
        SessionManager.getInstance().setNotificationNumber(memberObject);
    }

    /**
     * Returns true only when storage access is already granted; otherwise it starts the request
     * and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    public boolean checkWritePermissions() {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_REQUEST);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * When microphone access is missing, storage is requested along with it if that is missing
     * too, otherwise the microphone alone. Once microphone access is granted this returns true
     * without checking storage.
     */
    public boolean checkRecordPermissions() {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RECORD_WRITE_REQUEST);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        RECORD_REQUEST);
            }
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * A denial backs out of the screen that needed the permission: the profile pane for storage,
     * or the recording overlay for the microphone requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WRITE_REQUEST: {
                // An empty result, as when the request is cancelled, does not match a single grant
                // and therefore also triggers the back press when the profile pane is in front.
                if (!(grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) && getCurrentFragment() instanceof ProfileFragment) {
                    onBackPressed();
                }
                break;
            }
            case RECORD_REQUEST: {
                if (!(grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && currentFragmentInWholeView == WholeViewFragments.RECORDING_FRAGMENT) {
                    onBackPressed();
                }
                break;
            }
            case RECORD_WRITE_REQUEST: {
                // A combined request backs out only when both results arrive and either one is
                // denied; for example {GRANTED, DENIED} gives length 2 with the second not
                // granted, so onBackPressed runs and the recording overlay handles it first. An
                // empty result array triggers nothing here.
                if (grantResults.length == 2
                        && (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)
                        && currentFragmentInWholeView == WholeViewFragments.RECORDING_FRAGMENT) {
                    onBackPressed();
                }
                break;
            }
        }
    }

    public void setRefreshFeed(boolean shouldRefreshFeed) {
        this.shouldRefreshFeed = shouldRefreshFeed;
    }

    /**
     * After a permanent episode deletion, both the feed and the profile pane are asked to reload.
     */
    public void afterEpisodeDeletePerm() {
        feedContainerFragment.refreshFeed();
        profileFragment.onUploadFinished();
    }

    public boolean isShouldRefreshFeed() {
        return shouldRefreshFeed;
    }

    /**
     * The first five values are the tab panes, in the order showFragmentFromLeft uses; the last
     * two are sub-screens placed in the profile container.
     */
    public enum HeaderButtons {
        FEED_FRAGMENT, PODCASTS_FRAGMENT, PROFILE_FRAGMENT, UPLOAD_DOWNLOAD_FRAGMENT, SEARCH_FRAGMENT, EDIT_PROFILE_FRAGMENT, SETTINGS_PROFILE_FRAGMENT
    }

    /**
     * Overlays that share wholeViewContainer; only the one named by currentFragmentInWholeView
     * receives back presses.
     */
    public enum WholeViewFragments {
        COMMENTS_FRAGMENT, RECORDING_FRAGMENT, NOTIFICATIONS_FRAGMENT, FOLLOWERS, LOGIN_OR_SIGNUP, AUTO_CLEANUP_FRAGMENT,
    }
}
