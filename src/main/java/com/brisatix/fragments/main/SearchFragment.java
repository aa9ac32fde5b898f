/*
 * Runs the search tab, which switches between browsing (a top charts list or a categories grid)
 * and typed search (podcasters or people in a list). currentType records which pair is active, and
 * the header's radio group picks the left or right side of that pair. Each choice shows the
 * matching view and sets SearchAdapter's mode with the current query and the shouldRefresh flag.
 * Tapping the search widget moves from browsing to search, back returns to top charts with the
 * query cleared, and popular data is fetched to fill the categories grid.
 */
package com.brisatix.fragments.main;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.RadioGroup;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.CategoriesAdapter;
import com.brisatix.adapters.SearchAdapter;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.fragments.SimpleHeaderFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.PopularObject;
import com.brisatix.widgets.ObservableGridView;
import com.brisatix.widgets.ObservableListView;
import com.brisatix.widgets.SearchWidget;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_search)
public class SearchFragment extends BaseFragment implements BaseActivity.BaseCallbacks, ObservableListView.TouchableListViewListener, SearchWidget.OnSearchTextChange, BaseActivity.adapterListener {

  /**
   * Each value names the two choices the radio group offers in that state.
   */
  public enum SearchType {PODCASTERS_AND_PEOPLE, TOP_CHARTS_AND_CATEGORIES}

  @ViewById
  protected View onSearchWidgetClick;
  @ViewById
  protected SwipeRefreshLayout searchSwipeRefresh;
  @ViewById
  protected ObservableListView searchListView;
  @ViewById
  protected ObservableGridView gridView;
  @ViewById
  protected SearchWidget searchWidget;

  private SearchAdapter searchAdapter;
  private CategoriesAdapter categoriesAdapter;

  private SearchType currentType = SearchType.TOP_CHARTS_AND_CATEGORIES;
  /**
   * Non-null once the popular data has arrived; init skips the fetch when it is set.
   */
  private PopularObject popularObject = null;
  /**
   * Passed to every setMode call and cleared at the end of onFragmentSelected, so a request made
   * through shouldRefresh(true) applies to one round of mode setup.
   */
  private boolean shouldRefresh = false;

  /**
   * The same two buttons mean different things by state: in browsing, the right button shows
   * categories; in search, it runs onSearchMembers. Any other id is ignored. getHeaderData hands
   * this listener to the header.
   */
  private RadioGroup.OnCheckedChangeListener onSearchTypeChange = (radioGroup,checkedId) -> {
    switch (checkedId) {
      case R.id.leftRadioRB:
        //top charts / podcasters
        if (currentType == SearchType.TOP_CHARTS_AND_CATEGORIES) {
          setupTopCharts();
        } else {
          onSearchPodcasts();
        }
        break;
      case R.id.rightRadioRB:
        //categories / people
        if (currentType == SearchType.TOP_CHARTS_AND_CATEGORIES) {
          setupCategories();
        } else {
          onSearchMembers();
        }
        break;
    }
  };

  @AfterViews
  protected void init() {
    searchWidget.setSearchListener(this);
    searchListView.setObservableListViewListeners((MainActivity) getActivity());
    gridView.setObservableListViewListeners((MainActivity) getActivity());
    // The search adapter stays on the list view; the categories adapter is attached to the grid
    // only in setupCategories.
    searchAdapter = new SearchAdapter(getActivity(), this, this, this);
    searchListView.setAdapter(searchAdapter);
    categoriesAdapter = new CategoriesAdapter(getActivity(), ProfileFragment.PreviousFragment.SEARCH_FRAGMENT);

    if (popularObject == null) {
      fetchPopular();
    }

    // Pull-to-refresh reruns the widget's current query with the true flag.
    searchSwipeRefresh.setOnRefreshListener(() -> searchAdapter.search(searchWidget.getCurrentQuery(), true));
  }

  @Override
  public void onFragmentSelected() {
    // Restores the view from the mode the adapter already holds, so returning to the tab shows the
    // same screen; a mode that does not belong to currentType does nothing.
    switch (currentType) {
      case TOP_CHARTS_AND_CATEGORIES: {
        switch (searchAdapter.getMode()) {
          case TOP_CHARTS:
            setupTopCharts();
            break;
          case CATEGORIES:
            setupCategories();
            break;
        }
        break;
      }
      case PODCASTERS_AND_PEOPLE: {
        switch (searchAdapter.getMode()) {
          case SEARCH_PODCASTERS:
            onSearchPodcasts();
            break;
          case SEARCH_PEOPLE:
            onSearchMembers();
            break;
        }
        break;
      }
    }
    shouldRefresh = false;
  }

  /**
   * Browsing disables pull-to-refresh; the list is shown and the grid hidden.
   */
  private void setupTopCharts() {
    searchSwipeRefresh.setEnabled(false);
    searchSwipeRefresh.setVisibility(View.VISIBLE);
    onSearchWidgetClick.setVisibility(View.VISIBLE);
    searchListView.setVisibility(View.VISIBLE);
    gridView.setVisibility(View.GONE);
    searchAdapter.setMode(SearchAdapter.SearchMode.TOP_CHARTS, searchWidget.getCurrentQuery(), shouldRefresh);
    searchAdapter.notifyDataSetChanged();
    ((MainActivity) getActivity()).getSimpleHeaderFragment().changeSearchType(SearchType.TOP_CHARTS_AND_CATEGORIES);
  }

  /**
   * The grid replaces the list and the swipe layout is hidden. The search adapter still moves to
   * CATEGORIES, so onFragmentSelected and setupPodcastersPeople know which side was chosen.
   */
  private void setupCategories() {
    searchSwipeRefresh.setEnabled(false);
    searchSwipeRefresh.setVisibility(View.GONE);
    onSearchWidgetClick.setVisibility(View.VISIBLE);
    searchListView.setVisibility(View.GONE);
    gridView.setVisibility(View.VISIBLE);
    gridView.setAdapter(categoriesAdapter);
    searchAdapter.setMode(SearchAdapter.SearchMode.CATEGORIES, searchWidget.getCurrentQuery(), shouldRefresh);
    categoriesAdapter.notifyDataSetChanged();
    ((MainActivity) getActivity()).getSimpleHeaderFragment().changeSearchType(SearchType.TOP_CHARTS_AND_CATEGORIES);
  }

  private void setupPodcastersPeople() {
    searchSwipeRefresh.setVisibility(View.VISIBLE);
    gridView.setVisibility(View.GONE);
    onSearchWidgetClick.setVisibility(View.GONE);
    searchListView.setVisibility(View.VISIBLE);
    // Maps each browse mode to its search counterpart: TOP_CHARTS becomes SEARCH_PODCASTERS and
    // CATEGORIES becomes SEARCH_PEOPLE; search modes are left as they are.
    if (searchAdapter.getMode() == SearchAdapter.SearchMode.TOP_CHARTS) {
      searchAdapter.setMode(SearchAdapter.SearchMode.SEARCH_PODCASTERS, searchWidget.getCurrentQuery(), shouldRefresh);
    } else if (searchAdapter.getMode() == SearchAdapter.SearchMode.CATEGORIES) {
      searchAdapter.setMode(SearchAdapter.SearchMode.SEARCH_PEOPLE, searchWidget.getCurrentQuery(), shouldRefresh);
    }
    searchAdapter.notifyDataSetChanged();
    ((MainActivity) getActivity()).getSimpleHeaderFragment().changeSearchType(SearchType.PODCASTERS_AND_PEOPLE);
  }

  @Click
  protected void onSearchWidgetClick() {
    searchSwipeRefresh.setEnabled(true);
    // Only browsing switches to search; in search mode a tap just re-enables pull-to-refresh.
    if (currentType == SearchType.TOP_CHARTS_AND_CATEGORIES) {
      currentType = SearchType.PODCASTERS_AND_PEOPLE;
      setupPodcastersPeople();
      if (searchAdapter.getMode() == SearchAdapter.SearchMode.TOP_CHARTS) {
        searchAdapter.setMode(SearchAdapter.SearchMode.SEARCH_PODCASTERS, searchWidget.getCurrentQuery(), shouldRefresh);
      }
      searchWidget.postDelayed(() -> searchWidget.onRequestFocus(), 200);
    }
  }

  @Override
  public boolean onBackPressed() {
    onSearchWidgetClick.setVisibility(View.VISIBLE);
    ((MainActivity) getActivity()).hideSecondaryHeader();
    currentType = SearchType.TOP_CHARTS_AND_CATEGORIES;
    ((MainActivity) getActivity()).getSimpleHeaderFragment().changeSearchType(SearchType.TOP_CHARTS_AND_CATEGORIES);
    // Calls the listener directly with a null group and the left id; with currentType already
    // reset, this runs setupTopCharts.
    onSearchTypeChange.onCheckedChanged(null, R.id.leftRadioRB);
    searchWidget.clearQuery();
    return false;
  }

  /**
   * Changes only the adapter mode and pull-to-refresh, not view visibility, so the search layout
   * must already be showing.
   */
  public void onSearchMembers() {
    searchSwipeRefresh.setEnabled(true);
    searchAdapter.setMode(SearchAdapter.SearchMode.SEARCH_PEOPLE, searchWidget.getCurrentQuery(), shouldRefresh);
  }

  public void onSearchPodcasts() {
    searchSwipeRefresh.setEnabled(true);
    searchAdapter.setMode(SearchAdapter.SearchMode.SEARCH_PODCASTERS, searchWidget.getCurrentQuery(), shouldRefresh);
  }

  @Override
  public void showYappDetails(FeedObject episode, Integer elapsedTimeMillis) {
    ((MainActivity) getActivity()).showYappDetails(episode, elapsedTimeMillis);
  }

  @Override
  public void showProfile(MemberObject member, ProfileFragment.ProfileType type, ProfileFragment.PreviousFragment from, boolean addToStack, boolean refresh, FeedObject playingEpisode) {
    ((MainActivity) getActivity()).showProfile(member, type, from, addToStack, refresh, playingEpisode);
  }

  @Override
  public void showComments(FeedObject yappObject) {
    ((MainActivity) getActivity()).showComments(yappObject);
  }

  @Override
  public void showEmptyView() {

  }

  @Override
  public void hideEmptyView() {

  }

  @Override
  public void startRefreshing() {
    searchSwipeRefresh.setRefreshing(true);
  }

  @Override
  public void stopRefreshing() {
    searchSwipeRefresh.setRefreshing(false);
  }

  @Override
  public void onTouchHandled(boolean handled) {
    // Both views get the flag because either may be the visible one.
    searchListView.setTouchHandled(handled);
    gridView.setTouchHandled(handled);
  }

  @Override
  public void onSearchTextChange(String query) {
    // Each text change runs a new search with the true flag.
    searchAdapter.search(query, true);
  }

  @Override
  public boolean playerFooterShouldBeVisible() {
    return true;
  }

  @Override
  public void share(FeedObject episode, int elapsedTimeMillis) {

  }

  public SimpleHeaderFragment.SimpleHeaderBuilder getHeaderData() {
    return new SimpleHeaderFragment.SimpleHeaderBuilder()
      .setBackBtnWithArrow(true).setSearchTitle(onSearchTypeChange);
  }

  /**
   * Read by the next mode setup and cleared by onFragmentSelected.
   */
  public void shouldRefresh(boolean refresh) {
    this.shouldRefresh = refresh;
  }

  @Override
  public String getFragmentTag() {
    return "searchFragment";
  }

  private void fetchPopular() {
    BrisatixModel.getInstance().brisatixApi.getPopular((AbstractCallback) new MyCallback<PopularObject>(getActivity()) {
      @Override
      public void onSuccess(PopularObject result, boolean fromCache) {
        // On error popularObject stays null, so the next init fetches again.
        popularObject = result;
        categoriesAdapter.setItems(result.categories);
      }

      @Override
      public void onError(ErrorResponse response) {

      }

      @Override
      public boolean onUnknownError(RetrofitError retrofitError) {
        return false;
      }
    });
  }
}
