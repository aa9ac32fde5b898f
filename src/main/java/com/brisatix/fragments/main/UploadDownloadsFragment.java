/*
 * Lists upload and download files in an ObservableListView. Each time the fragment is selected, it
 * waits the platform's medium animation time, reads the files from FileDownloaderHelper on a
 * background thread, and hands them to the adapter on the UI thread, marking them as viewed.
 */
package com.brisatix.fragments.main;

import android.os.Handler;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.UploadDownloadAdapter;
import com.brisatix.base.BaseFragment;
import com.brisatix.objects.FileObject;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.widgets.ObservableListView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_upload_download)
public class UploadDownloadsFragment extends BaseFragment {

    @ViewById
    protected ObservableListView uploadDownloadListView;

    private UploadDownloadAdapter adapter;

    private Handler handler = new Handler();

    @AfterViews
    protected void init() {
        // The adapter is created only here, so updateItems skips loading until the views are
        // bound.
        adapter = new UploadDownloadAdapter(getActivity());

        uploadDownloadListView.setObservableListViewListeners((MainActivity) getActivity());
        uploadDownloadListView.setAdapter(adapter);

    }

    @Override
    public void onFragmentSelected() {

        // The delay uses the system medium animation duration before the list is refreshed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateItems();
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));

    }

    @Background
    protected void updateItems() {
        if (adapter != null) {
            ArrayList<FileObject> items = FileDownloaderHelper.getInstance().getFiles();

            fillAdapter(items);
        }
    }

    /**
     * Runs on the UI thread because the adapter changes list contents; afterwards the items are
     * marked as viewed.
     */
    @UiThread
    protected void fillAdapter(ArrayList<FileObject> items) {
        adapter.updateItems(items);
        adapter.setItemsViewed();
    }


    /**
     * Returns false so the back press is not consumed here.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "uploadDownloadsFragment";
    }
}
