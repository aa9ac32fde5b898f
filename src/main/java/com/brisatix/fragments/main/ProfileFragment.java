/*
 * Shows one member's or podcast's page as a list whose header is either a profile header or a
 * podcast header, with a ProfileAdapter supplying the rows. The four-argument setData fills the
 * header and adapter at once, while the one-argument form only stores the member and lets init
 * replay it once views are bound. Each profile opened with showNewProfile pushes a StackObject,
 * and onBackPressed reads previousFragment and that stack to tell MainActivity where to return.
 * Most list callbacks are forwarded to MainActivity, and upload completion and fetched member
 * details refresh what is shown.
 */
package com.brisatix.fragments.main;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.ProfileAdapter;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.fragments.SimpleHeaderFragment;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.widgets.NotificationCounterWidget_;
import com.brisatix.widgets.ObservableListView;
import com.brisatix.widgets.PodcastDetailsListHeader;
import com.brisatix.widgets.PodcastDetailsListHeader_;
import com.brisatix.widgets.ProfileListHeaderWidget;
import com.brisatix.widgets.ProfileListHeaderWidget_;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends BaseFragment implements BaseActivity.BaseCallbacks, ObservableListView.TouchableListViewListener,
  BaseActivity.OnProfileAdapterTypeChanged, BaseActivity.MemberDetailsListener,
  FileDownloaderHelper.FinishUploadListener,
  BaseActivity.adapterListener {
  @ViewById
  protected ObservableListView yappsContainer;

  /**
   * Picks which header and adapter type setData uses; MY_PROFILE also adds the notification
   * counter in getHeaderData and saves fetched details to the session in onDetailsFetched.
   */
  public enum ProfileType {MY_PROFILE, OTHER_PROFILE, PODCAST_PROFILE}
  /**
   * The screen the profile was opened from; onBackPressed branches on it to decide what
   * MainActivity shows next.
   */
  public enum PreviousFragment {SEARCH_FRAGMENT, PODCAST_FRAGMENT, PROFILE_FRAGMENT, COMMENTS_FRAGMENT, FEED_FRAGMENT}

  private ProfileAdapter adapter;
  /**
   * After setData only one of the two headers is non-null, because each branch clears the other,
   * so switching type later builds a fresh header.
   */
  private ProfileListHeaderWidget profileHeader = null;
  private PodcastDetailsListHeader podcastHeader = null;
  private ProfileType profileType = ProfileType.MY_PROFILE;
  private PreviousFragment previousFragment = null;
  private MemberObject member;
  /**
   * Set by the one-argument setData and cleared by init once the stored member has been replayed.
   */
  private boolean restoreData = false;
  /**
   * Each entry pairs a member with the screen it was reached from. Back from a PROFILE_FRAGMENT
   * origin reads the second-last entry and drops the last.
   */
  private ArrayList<StackObject> stack = new ArrayList<>();
  private BaseActivity.BaseCallbacks baseCallbacks;

  @AfterViews
  protected void init() {
    // The cast requires the host activity to be MainActivity, or a ClassCastException is thrown.
    yappsContainer.setObservableListViewListeners((MainActivity) getActivity());
    // Registered here and removed in onDestroy, so onUploadFinished only reaches a live fragment.
    FileDownloaderHelper.getInstance().setFinishUploadListener(this);
    // The adapter is made first, as setData calls adapter.setMember.
    if (adapter == null) {
      adapter = new ProfileAdapter(getActivity(), this, this, member, this, this);
    }
    // Replays with the stored profileType and previousFragment and showNewProfile false, so the
    // member is not pushed onto the stack a second time.
    if (restoreData) {
      setData(member, profileType, previousFragment, false);
      restoreData = false;
    }
  }

  /**
   * The stack grows only when showNewProfile is true. Example: opening A from the feed, then B
   * from A, gives [A/FEED_FRAGMENT, B/PROFILE_FRAGMENT]; back from B then reads A.
   */
  public void setData(MemberObject member, ProfileType type, PreviousFragment previousFragment, boolean showNewProfile) {
    if(showNewProfile) {
      stack.add(new StackObject(member, previousFragment));
    }
    this.member = member;
    this.profileType = type;
    // The adapter gets the new member before the type switch below, so the adapter type change
    // applies to this member.
    adapter.setMember(member, false);

    switch (type) {
      case MY_PROFILE:
      case OTHER_PROFILE: {
        // A new profile header is built only when none exists, as on first use or after a podcast
        // page. An existing one is re-added only when the list holds no header views.
        if (profileHeader == null) {
          //remove other headers
          yappsContainer.removeHeaderView(podcastHeader == null ? profileHeader : podcastHeader);
          profileHeader = ProfileListHeaderWidget_.build(getActivity());
          yappsContainer.addHeaderView(profileHeader);
        } else if (yappsContainer.getHeaderViewsCount() == 0) {
          yappsContainer.addHeaderView(profileHeader);
        }
        //fill with data
        profileHeader.setData(this.profileType, member, false);
        // Clearing the podcast header makes a later PODCAST_PROFILE call build a new one.
        podcastHeader = null;
        //update adapter
        adapter.onAdapterTypeChange(BaseActivity.ProfileAdapterType.YAPPS, true);
        break;
      }
      case PODCAST_PROFILE: {
        if (podcastHeader == null) {
          //remove other headers
          yappsContainer.removeHeaderView(podcastHeader == null ? profileHeader : podcastHeader);
          podcastHeader = PodcastDetailsListHeader_.build(getActivity());
          yappsContainer.addHeaderView(podcastHeader);
        } else if (yappsContainer.getHeaderViewsCount() == 0) {
          yappsContainer.addHeaderView(podcastHeader);
        }
        podcastHeader.setData(member, this, null, false);
        profileHeader = null;
        adapter.onAdapterTypeChange(BaseActivity.ProfileAdapterType.PODCAST_ALL, true);
        break;
      }
    }

    // The adapter is set after the header is added, matching the ListView rule that headers go in
    // before setAdapter on older platform versions.
    yappsContainer.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    this.previousFragment = previousFragment;
  }

  /**
   * Stores only the member; type and previousFragment keep their earlier values, and nothing is
   * drawn until init runs the four-argument form.
   */
  public void setData(MemberObject member) {
    restoreData = true;
    this.member = member;
  }

  @Override
  public void onFragmentSelected() {
    //to force my picture change without connection for example
    if (profileType == ProfileType.MY_PROFILE && profileHeader != null) {
      profileHeader.setData(profileType, SessionManager.getInstance().getMember(), false);
    }
  }

  @Override
  public boolean onBackPressed() {
    // True is returned only for the search, podcast and profile-stack targets; feed, comments and
    // a null origin return false.
    boolean show = false;
    Utilities.hideSoftKeyboard(getActivity());
    boolean refreshProfile = false;
    // The header's anyChanges flag is read and reset, so an edit is passed once as refreshProfile
    // to the search screen; MY_PROFILE never sets it.
    if(profileType == ProfileType.PODCAST_PROFILE) {
      refreshProfile = podcastHeader.anyChanges;
      podcastHeader.anyChanges = false;
    } else if(profileType == ProfileType.OTHER_PROFILE) {
      refreshProfile = profileHeader.anyChanges;
      profileHeader.anyChanges = false;
    }
    boolean hideWholeView = true;

    if (previousFragment != null) {
      switch (previousFragment) {
        case FEED_FRAGMENT:
          ((MainActivity) getActivity()).hideSecondaryHeader();
          break;
        case SEARCH_FRAGMENT: {
          ((MainActivity) getActivity()).onSearchSelected(null, refreshProfile);
          show = true;
          break;
        }
        case PODCAST_FRAGMENT: {
          ((MainActivity) getActivity()).hideSecondaryHeader();
          ((MainActivity) getActivity()).onPodcastsSelected();
          show = true;
          break;
        }
        case PROFILE_FRAGMENT: {
          // Example: with stack [A/FEED, B/PROFILE, C/PROFILE], back from C reads B, removes C,
          // and shows B with its own origin, leaving [A, B]; the add-to-stack flag passed is
          // false.
          StackObject stackObject = stack.get(stack.size()-2);
          stack.remove(stack.size()-1);
          ProfileType type = ProfileType.MY_PROFILE;
          // Kind 0 compares the id with the session member to pick MY_PROFILE or OTHER_PROFILE,
          // kind 1 gives PODCAST_PROFILE, and any other value keeps MY_PROFILE.
          switch (stackObject.member.kind) {
            case 0: {
              type = stackObject.member.getId().equals(SessionManager.getInstance().getMember().getId())
                ? ProfileType.MY_PROFILE : ProfileType.OTHER_PROFILE;
              break;
            }
            case 1: {
              type = ProfileType.PODCAST_PROFILE;
              break;
            }
          }
          ((MainActivity) getActivity()).showProfile(stackObject.member, type, stackObject.previousFragment, false, hideWholeView, null);
          show = true;
          break;
        }
        case COMMENTS_FRAGMENT: {
          ((MainActivity) getActivity()).hideSecondaryHeader();
          ((MainActivity) getActivity()).showComments(null);
          break;
        }
      }
    } else {
      ((MainActivity) getActivity()).hideSecondaryHeader();
    }
    return show;
  }

  /**
   * People use getName as the title and podcasts use the title field; only the own profile gets
   * the notification counter.
   */
  public SimpleHeaderFragment.SimpleHeaderBuilder getHeaderData(MemberObject member) {
    SimpleHeaderFragment.SimpleHeaderBuilder builder = new SimpleHeaderFragment.SimpleHeaderBuilder();
    builder.setBackBtnWithArrow(true);

    if (profileType == ProfileType.MY_PROFILE) {
      builder.setTitle(member.getName());
      builder.setRightBtnView(NotificationCounterWidget_.build(getActivity()));
    } else if (profileType == ProfileType.OTHER_PROFILE) {
      builder.setTitle(member.getName());
      builder.setRightBtnView(null);
    } else if (profileType == ProfileType.PODCAST_PROFILE) {
      builder.setTitle(member.title);
      builder.setRightBtnView(null);
    }

    return builder;
  }

  public void setBaseCallbacks(BaseActivity.BaseCallbacks baseCallbacks) {
    this.baseCallbacks = baseCallbacks;
  }

  @Override
  public void showYappDetails(FeedObject yappObject, Integer timestamp) {
    ((MainActivity) getActivity()).showYappDetails(yappObject, timestamp);
  }

  @Override
  public void showProfile(MemberObject member, ProfileType type, PreviousFragment from, boolean addToStack, boolean refresh, FeedObject playingObject) {
    showYappDetails(playingObject, null);
  }

  @Override
  public void showEmptyView() {

  }

  @Override
  public void showComments(FeedObject yappObject) {
    ((MainActivity) getActivity()).showComments(yappObject);
  }

  @Override
  public void hideEmptyView() {

  }

  @Override
  public void startRefreshing() {

  }

  @Override
  public void stopRefreshing() {

  }

  @Override
  public boolean playerFooterShouldBeVisible() {
    return true;
  }

  @Override
  public void onTouchHandled(boolean handled) {
    yappsContainer.setTouchHandled(handled);
  }

  @Override
  public void onAdapterTypeChange(BaseActivity.ProfileAdapterType type) {
    // The adapter is null until init has run, so early calls are dropped.
    if (adapter != null) {
      adapter.onAdapterTypeChange(type);
    }
  }

  @Override
  public void share(FeedObject yappObject, int elapsedTimeMillis) {
    ((MainActivity) getActivity()).share(yappObject, elapsedTimeMillis);
  }

  @Override
  public void stopDownloading() {
    if (adapter != null && adapter.isDownloading()) {
      adapter.stopDownloading();
    }
  }

  @Override
  public void onDetailsFetched(MemberObject memberObject, List<FeedObject> latestTenEpisodes, boolean fromCache) {
    // Results for any member other than the one on screen are ignored, such as a late reply for a
    // profile already left.
    if (member.getId().equalsIgnoreCase(memberObject.getId())) {
      switch (profileType) {
        case PODCAST_PROFILE:
          podcastHeader.setData(memberObject, this, latestTenEpisodes, fromCache);
          break;
        // MY_PROFILE falls through: the fetched member is saved to SessionManager, then the
        // profile header is updated as for OTHER_PROFILE.
        case MY_PROFILE:
          SessionManager.getInstance().setMember(memberObject);
        case OTHER_PROFILE:
          profileHeader.setData(profileType, memberObject, fromCache);
          break;
      }
    }
  }

  /**
   * The annotation moves this call onto the UI thread, so the adapter can be touched whatever
   * thread the helper reports from.
   */
  @UiThread
  @Override
  public void onUploadFinished() {
    // Reloads the yapps list only while the user's own profile is shown.
    if(member != null && profileType == ProfileType.MY_PROFILE && member.getId().equals(SessionManager.getInstance().getMember().getId())) {
      adapter.onAdapterTypeChange(BaseActivity.ProfileAdapterType.YAPPS, true);
    }
  }

  public class StackObject {
    public MemberObject member;
    public PreviousFragment previousFragment;

    public StackObject(MemberObject member, PreviousFragment previousFragment) {
      this.member = member;
      this.previousFragment = previousFragment;
    }
  }

  @Override
  public String getFragmentTag() {
    return "profileFragment";
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters from the singleton helper so it stops calling a destroyed fragment.
    FileDownloaderHelper.getInstance().removeFinishUploadListener(this);
  }
}
