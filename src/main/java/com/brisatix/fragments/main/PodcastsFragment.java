/*
 * Shows the user's podcasts in a grid backed by PodcastAdapter and switches the screen between
 * browse and edit modes. In browse mode the search area and the add button open the activity's
 * podcaster search. Edit mode shows a secondary header, collapses the search area, turns edit into
 * select-all and add into a delete-selected button, which stays disabled until the adapter reports
 * a selection. The adapter reports selections and deselections through the callbacks here, which
 * keep selectedPodcasters in step and enable or disable the delete button. Selecting the tab
 * checks the download queue and refetches the items.
 */
package com.brisatix.fragments.main;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.PodcastAdapter;
import com.brisatix.adapters.SearchAdapter;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.fragments.SimpleHeaderFragment;
import com.brisatix.utilities.helpers.AnimationHelper;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.widgets.ObservableGridView;
import com.brisatix.widgets.SearchWidget;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_podcasts)
public class PodcastsFragment extends BaseFragment implements BaseActivity.PodcastsFragmentSelectionCallbacks,
        BaseActivity.adapterListener {
    @ViewById
    protected TextView edit;
    @ViewById
    protected TextView addPodcast;
    @ViewById
    protected ObservableGridView podcastsGridView;
    @ViewById
    protected SearchWidget searchWidget;
    @ViewById
    protected RelativeLayout searchWidgetContainer;
    @ViewById
    protected View onSearchWidget;
    private boolean editMode = false;
    private float searchWidgetHeight = 0;
    /**
     * Items the adapter reports as selected; the contains check in onSelection keeps it free of
     * duplicates.
     */
    private List<String> selectedPodcasters = null;

    @AfterViews
    protected void init() {
        selectedPodcasters = new ArrayList<>();
        // Grid scroll events go to the activity, not to this fragment.
        podcastsGridView.setObservableListViewListeners(((MainActivity) getActivity()));
        // The adapter field outlives the view, so a rebuilt view reuses the existing adapter and
        // only rebinds it to the new grid.
        if (adapter == null) {
            adapter = new PodcastAdapter(getActivity(), podcastsGridView, this, this);
        }
        podcastsGridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Click
    protected void onSearchWidget() {
        ((MainActivity) getActivity()).onSearchSelected(SearchAdapter.SearchMode.SEARCH_PODCASTERS, false);
    }

    @Click
    protected void addPodcast() {
        // The same button adds a podcast in browse mode and deletes the selected items in edit
        // mode.
        if (!editMode) {
            ((MainActivity) getActivity()).onSearchSelected(SearchAdapter.SearchMode.SEARCH_PODCASTERS, false);
        } else {
            adapter.deleteSelectedItems();
        }
    }

    @Click
    protected void edit() {
        // The first press enters edit mode; further presses select all items.
        if (!editMode) {
            setupEditMode();
        } else {
            adapter.selectAll();
        }
    }

    private void setupEditMode() {
        ((MainActivity) getActivity()).showSecondaryHeader(getSimpleHeaderInitData());
        editMode = true;
        adapter.setEditMode(editMode, podcastsGridView);
        // Measured before collapsing so returnFromEditMode can expand back to the same height.
        searchWidgetHeight = searchWidgetContainer.getMeasuredHeight();
        AnimationHelper.collapseAnimation(searchWidgetContainer, searchWidgetHeight);
        edit.setText(R.string.select_all_label);
        addPodcast.setText(R.string.delete_selected_label);
        addPodcast.setTextColor(getResources().getColorStateList(R.color.red_text_color));
        // Edit mode always starts with nothing selected, so the delete button starts disabled.
        selectedPodcasters.clear();
        addPodcast.setEnabled(false);
    }

    private SimpleHeaderFragment.SimpleHeaderBuilder getSimpleHeaderInitData() {
        return new SimpleHeaderFragment.SimpleHeaderBuilder().setLeftBtn(getString(R.string.cancel_label),
                onHeaderBackCLicked).setRightBtn(getString(R.string.done_label), onHeaderDoneClicked).setTitle
                (getString(R.string.podcasts_fragment_title));
    }

    /**
     * Done and Cancel both only leave edit mode; neither deletes anything.
     */
    private View.OnClickListener onHeaderDoneClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            returnFromEditMode();
        }
    };

    private View.OnClickListener onHeaderBackCLicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            returnFromEditMode();
        }
    };

    private void returnFromEditMode() {
        ((MainActivity) getActivity()).hideSecondaryHeader();
        editMode = false;
        adapter.setEditMode(editMode, podcastsGridView);
        AnimationHelper.expandAnimation(searchWidgetContainer, searchWidgetHeight);
        edit.setText(R.string.edit_label);
        addPodcast.setText(R.string.add_podcast_label);
        addPodcast.setTextColor(getResources().getColor(R.color.black_text_color));
        // Re-enabled because edit mode may have left it disabled, which would otherwise block
        // adding podcasts.
        addPodcast.setEnabled(true);
    }


    @Override
    public void onFragmentSelected() {
        // Runs on every tab selection, even before the adapter exists.
        FileDownloaderHelper.getInstance().checkDownloadingQueue(getActivity());

        // The adapter is null until the views have been built, so the fetch is skipped then.
        if (adapter != null) {
            searchWidget.clearFocus();
            adapter.fetchItems();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean backHandled = true;

        if (editMode) {
            returnFromEditMode();
        } else {
            backHandled = false;
        }
        return backHandled;
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "podcastFragment";
    }

    private PodcastAdapter adapter;

    @Override
    public void startRefreshing() {

    }

    @Override
    public void stopRefreshing() {

    }

    @Override
    public void onSelection(String item) {

        if (!selectedPodcasters.contains(item)) {
            selectedPodcasters.add(item);
        }

        if (selectedPodcasters.size() > 0) {
            addPodcast.setEnabled(true);
        } else {
            addPodcast.setEnabled(false);

        }
    }

    @Override
    public void onDeselect(String item) {

        // Removing an item that is not in the list changes nothing; the delete button turns off
        // once the last selection is removed.
        selectedPodcasters.remove(item);
        if (selectedPodcasters.size() > 0) {
            addPodcast.setEnabled(true);
        } else {
            addPodcast.setEnabled(false);
        }
    }

    @Override
    public void showEmptyView() {
        // With no podcasts the edit button is hidden, since there is nothing to edit.
        edit.setVisibility(View.GONE);
    }

    @Override
    public void hideEmptyView() {
        edit.setVisibility(View.VISIBLE);
    }
}
