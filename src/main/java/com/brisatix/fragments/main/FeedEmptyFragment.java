/*
 * Shown when the feed is empty. It displays popular content as a grid of categories under a header
 * widget that lists the top5 entries. setData may run before or after the views are injected, and
 * whichever happens later calls fillView. The grid also reports to MainActivity through its
 * observable-list listeners.
 */
package com.brisatix.fragments.main;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.CategoriesAdapter;
import com.brisatix.base.BaseFragment;
import com.brisatix.objects.PopularObject;
import com.brisatix.utilities.views.GridViewWithHeader;
import com.brisatix.widgets.FeedEmptyGridViewHeaderWidget;
import com.brisatix.widgets.FeedEmptyGridViewHeaderWidget_;
import com.brisatix.widgets.ObservableListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_feed_empty)
public class FeedEmptyFragment extends BaseFragment implements ObservableListView.TouchableListViewListener {

    @ViewById
    protected GridViewWithHeader categoriesGridView;

    private FeedEmptyGridViewHeaderWidget gridViewHeader;
    private CategoriesAdapter adapter;
    private PopularObject popularObject;

    @AfterViews
    protected void init(){
        // Scroll and touch events of the grid are reported to MainActivity.
        categoriesGridView.setObservableListViewListeners((MainActivity) getActivity());
        // A new grid gets its own header.
        gridViewHeader = null;

        // Covers data that arrived through setData before the views existed.
        if (popularObject != null) {
            fillView();
        }
    }

    public void setData(PopularObject popular) {
        popularObject = popular;

        // Before views are injected, the data is only stored; init fills it later.
        if (categoriesGridView != null)
            fillView();
    }

    /**
     * Adds the header on the first call for a grid; later calls fill that same header again.
     */
    private void fillView() {
        if (gridViewHeader == null) {
            gridViewHeader = FeedEmptyGridViewHeaderWidget_.build(getActivity());
            categoriesGridView.addHeaderView(gridViewHeader);
        }
        gridViewHeader.setData(popularObject.top5);

        // A new adapter is set on every fill, so the categories list is replaced, not appended to.
        adapter = new CategoriesAdapter(getActivity(), ProfileFragment.PreviousFragment.FEED_FRAGMENT);
        categoriesGridView.setAdapter(adapter);
        adapter.setItems(popularObject.categories);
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
        return true;
    }

    @Override
    public void onTouchHandled(boolean isHandled) {
        // Passes the touch-handled state on to the grid view.
        categoriesGridView.setTouchHandled(isHandled);
    }

    @Override
    public String getFragmentTag() {
        return "feedEmptyFragment";
    }

}
