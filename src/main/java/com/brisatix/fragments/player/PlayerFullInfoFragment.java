/*
 * Shows the title, description, follow button and download button for one feed item in the full
 * player. The item can arrive through setData before or after the views are bound: init fills the
 * views if the item is already there, and setData fills them if the views already exist, so
 * fillWithFeedObject runs as soon as both are ready. The subscribe button sends one of four server
 * requests chosen by podcast type and current follow state, and the download button hands the item
 * to FileDownloaderHelper.
 */
package com.brisatix.fragments.player;

import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.AbstractFeedObject;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.utilities.helpers.TextHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_player_full_info)
public class PlayerFullInfoFragment extends BaseFragment {

    @ViewById
    protected TextView description, yappTitle;
    @ViewById
    protected RatingBar popularityProgress;
    @ViewById
    protected Button subscribeBtn, downloadBtn;
    /**
     * Item shown; null until setData is called.
     */
    private AbstractFeedObject feedObject;

    @AfterViews
    protected void init() {
        // The rating is set to 3 on every view creation, whatever the item.
        popularityProgress.setProgress(3);
        if (feedObject != null && getActivity() != null) {
            fillWithFeedObject();
        }
    }

    private void fillWithFeedObject() {
        yappTitle.setText(feedObject.getTitle());
        description.setText(TextHelper.getSmiledText(getContext(), feedObject.getDescription()));

        // A size of 0 shows the plain label; otherwise the size is appended, so a size of 12 gives
        // the label followed by " (12MB)".
        if (feedObject.getFileSize() != 0) {
            downloadBtn.setText(getString(R.string.download_label) + " (" + feedObject.getFileSize() + "MB)");
        } else {
            downloadBtn.setText(getString(R.string.download_label));
        }
        // The label names the action the next tap performs: the un- wording when already
        // following, with podcast or member wording by item type.
        if (feedObject.getUser().isFollowing) {
            subscribeBtn.setText(feedObject.isPodcast() ? R.string.unsubscribe_label : R.string.unfollow_button_text);
        } else {
            subscribeBtn.setText(feedObject.isPodcast() ? R.string.subscribe_label : R.string.follow_button_text);
        }

        // A file already in STATE_READY needs no download button; any other state shows it.
        if (FileDownloaderHelper.getInstance().getStateOfFile(feedObject.getId(), feedObject.getUser().getId()) == FileDownloaderHelper.FileState.STATE_READY) {
            downloadBtn.setVisibility(View.GONE);
        } else {
            downloadBtn.setVisibility(View.VISIBLE);
        }
    }

    public void setData(AbstractFeedObject feedObject) {
        this.feedObject = feedObject;
        // A non-null yappTitle means the views are bound; otherwise init fills them later.
        if (yappTitle != null && getActivity() != null) {
            fillWithFeedObject();
        }
    }

    @Click
    protected void subscribeBtn() {
        // Podcasts toggle subscribe and unsubscribe, members follow and unfollow.
        if (feedObject.isPodcast()) {
            if (feedObject.getUser().isFollowing) {
                BrisatixModel.getInstance().brisatixApi.unsubscribePodcast(feedObject.getUser().getId(), getSubscribeCallback());
            } else {
                BrisatixModel.getInstance().brisatixApi.subscribePodcast(feedObject.getUser().getId(), getSubscribeCallback());
            }
        } else {
            if (!feedObject.getUser().isFollowing) {
                BrisatixModel.getInstance().brisatixApi.followMember(feedObject.getUser().getId(), getSubscribeCallback());
            } else {
                BrisatixModel.getInstance().brisatixApi.unfollowMember(feedObject.getUser().getId(), getSubscribeCallback());
            }
        }
    }

    @Click
    protected void downloadBtn() {
        // The item is cast to FeedObject and the host to MainActivity, so both must be of those
        // types here.
        FileDownloaderHelper.getInstance().startDownloading(((MainActivity) getActivity()), (FeedObject) feedObject, null);
    }

    /**
     * The callback ignores a success, so the button label does not change after the request; a
     * server error is shown.
     */
    private AbstractCallback getSubscribeCallback() {
        return new MyCallback<Object>(getActivity()) {
            @Override
            public void onSuccess(Object result, boolean isOnline) {
            }
            @Override
            public void onError(ErrorResponse response) {
                super.onError(response);
            }
            @Override
            public boolean onUnknownError(RetrofitError error) {
                return false;
            }
        };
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
        return "playerFullInfoFragment";
    }
}
