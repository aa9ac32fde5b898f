/*
 * Lists notifications in a ListView backed by NotificationsAdapter. The adapter gets this fragment
 * as its adapterListener and can show or hide the empty view through showEmptyView and
 * hideEmptyView. The list also registers that same view with setEmptyView. The back button goes to
 * the activity's onBackPressed, while this fragment's own onBackPressed closes it through
 * MainActivity.
 */
package com.brisatix.fragments.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.NotificationsAdapter;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_notifications)
public class NotificationsFragment extends BaseFragment implements BaseActivity.adapterListener {
    @ViewById
    protected TextView title;

    @ViewById
    protected ListView notificationsList;

    @ViewById
    protected LinearLayout emptyView;

    @ViewById
    protected ImageView backBtn;
    private NotificationsAdapter adapter;

    @AfterViews
    public void init() {
        title.setText(R.string.notifications_label);
        // Passing this lets the adapter call the listener methods below.
        adapter = new NotificationsAdapter(getActivity(), this);
        notificationsList.setAdapter(adapter);
        // With this set, the ListView also toggles emptyView by itself whenever the adapter has no
        // items, alongside the explicit listener calls.
        notificationsList.setEmptyView(emptyView);
    }

    @Click
    protected void backBtn() {
        // Goes through the host activity instead of calling this fragment's onBackPressed
        // directly.
        getActivity().onBackPressed();
    }

    @Override
    public void onFragmentSelected() {

    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity) getActivity()).hideWholeViewFragment();
        return true;
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "notificationsFragment";
    }


    @Override
    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * The adapter's refresh start and stop calls are accepted here and do nothing.
     */
    @Override
    public void startRefreshing() {

    }

    @Override
    public void stopRefreshing() {

    }
}
