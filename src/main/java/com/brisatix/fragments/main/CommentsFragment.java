/*
 * Shows the comments for one episode and sends new text or audio comments from the hold-to-talk
 * widget. setEpisode may arrive before or after the views exist: it stores the episode and passes
 * it to the adapter and widget if they are present, and init does the same otherwise. The fragment
 * is the callback target for the adapter, the widget, keyboard visibility, list touches and player
 * timestamp clicks. onFragmentSelected registers the timestamp callback, and going back removes
 * it. The swipe-refresh view serves only as a spinner, driven by the refresh and seeking
 * callbacks.
 */
package com.brisatix.fragments.main;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.adapters.CommentsAdapter;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.fragments.SimpleHeaderFragment;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.request_objects.TextCommentRequest;
import com.brisatix.objects.CommentObject;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MentionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.AudioCommentUploadHelper;
import com.brisatix.utilities.helpers.PlayerHelper;
import com.brisatix.widgets.HoldToTalkWidget;
import com.brisatix.widgets.ObservableListView;

import java.io.File;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_comments)
public class CommentsFragment extends BaseFragment implements HoldToTalkWidget.HoldToTalkCallbacks, BaseActivity.KeyboardVisibilityListener, BaseActivity.onFetchComplete, BaseActivity.adapterListener, PlayerHelper.OnTimestampClickCallback, ObservableListView.TouchableListViewListener {
    /**
     * Created once in init and kept in the field, so a recreated view reuses the same adapter and
     * its comments.
     */
    private CommentsAdapter      adapter          = null;

    @ViewById
    protected ImageView          backBtn;

    @ViewById
    protected ObservableListView commentsListView;

    @ViewById
    protected SwipeRefreshLayout commentsSwipeRefresh;

    @ViewById
    protected LinearLayout emptyViewComments;

    @ViewById
    protected HoldToTalkWidget   newCommentContainer;

    /**
     * The episode whose comments are shown; its id is used when posting text or uploading audio.
     */
    private FeedObject           episode          = null;

    private long                 totalSize        = 0;

    @AfterViews
    protected void init() {
        if (adapter == null) {
            adapter = new CommentsAdapter(getActivity(), this, this, this);
        }

        // Casts the host to MainActivity, which receives the list's observable-scroll events.
        this.commentsListView.setObservableListViewListeners((MainActivity) getActivity());
        this.commentsListView.setAdapter(adapter);
        this.commentsListView.setEmptyView(emptyViewComments);
        this.newCommentContainer.setCallbacks(this);

        if (episode != null) {
            // Resize mode lets the layout shrink when the keyboard opens.
            getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            adapter.setEpisode(episode);
            newCommentContainer.setEpisode(episode);
        }

        Utilities.setKeyboardVisibilityListener(getActivity(), this);
        // Pull-to-refresh is disabled, so the spinner appears only when startRefreshing or
        // onStartSeeking turn it on.
        commentsSwipeRefresh.setEnabled(false);
    }

    public void setEpisode(FeedObject ep) {
        this.episode = ep;
        // If the views have not been created yet, init applies the stored episode instead.
        if (adapter != null && ep != null) {
            getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            adapter.setEpisode(ep);
            newCommentContainer.setEpisode(ep);
        }
    }

    @Override
    public void onFragmentSelected() {
        // Registers this fragment for timestamp clicks each time it is selected; onBackPressed and
        // backBtn remove the registration.
        PlayerHelper.getInstance().setOnTimestampClickCallback(this);
        if (newCommentContainer != null) {
            newCommentContainer.hideTimestampContainer();
        }
    }

    @Override
    public boolean onBackPressed() {
        Utilities.hideSoftKeyboard(getActivity());
        // Without an activity, the press is reported as not handled.
        if (getActivity() == null) {
            return false;
        } else {
            // The screen is hidden 200 ms after the keyboard hide request, through the widget's
            // message queue.
            newCommentContainer.postDelayed(() -> ((MainActivity) getActivity()).hideWholeViewFragment(), 200);

            PlayerHelper.getInstance().removeOnTimestampClickCallback();

            return true;
        }
    }

    @Click
    protected void backBtn() {
        getActivity().onBackPressed();

        PlayerHelper.getInstance().removeOnTimestampClickCallback();
    }

    public SimpleHeaderFragment.SimpleHeaderBuilder getHeaderData() {
        return new SimpleHeaderFragment.SimpleHeaderBuilder().setBackBtnWithArrow(true).setTitle(getString(R.string.comments_label));
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public void onCommentTextSend(String comment, List<MentionObject> mentions) {
        // Nothing is posted when the session manager refuses the action. On success, the comment
        // returned by the server is appended and the list scrolls to the end. Errors produce no
        // visible feedback.
        if (SessionManager.getInstance().canPerformAction((MainActivity) getActivity())) {
            BrisatixModel.getInstance().brisatixApi.postComment(episode.getId(), new TextCommentRequest(comment, mentions), (AbstractCallback) new MyCallback<CommentObject>(getActivity()) {
                @Override
                public void onSuccess(CommentObject result, boolean fromCacheData) {
                    adapter.addComment(result);

                    commentsListView.smoothScrollToPosition(adapter.getCount() - 1);
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                }

                @Override
                public boolean onUnknownError(RetrofitError error) {
                    return false;
                }
            });
        }
    }

    @Override
    public void onCommentAudioSend(File audioFile, int duration) {
        // Recordings with a duration of 3 or less are dropped; for example, 3 is ignored and 4 is
        // sent.
        if (duration > 3) {
            final CommentObject newComment = new CommentObject();
            newComment.user = SessionManager.getInstance().getMember();
            newComment.timeAgo = "";
            newComment.audioUrl = audioFile.getName();
            // A placeholder marked as uploading, with the file name as its audio URL, appears in
            // the list at once, before the upload starts.
            newComment.uploadingComment = true;

            adapter.addComment(newComment);

            // The upload and the scroll run 1000 ms after the placeholder is added; they use the
            // file name, the episode id and the duration.
            getView().postDelayed(() -> {
                AudioCommentUploadHelper.getInstance().uploadNewComment((MainActivity) getActivity(), audioFile.getName(), audioFile, episode.getId(), duration);
                commentsListView.smoothScrollToPosition(adapter.getCount() - 1);
            }, 1000L);
        }
    }

    @Override
    public String getFragmentTag() {
        return "commentsFragment";
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean opened) {
        // The timestamp container is shown only while the keyboard is open.
        if (opened) {
            newCommentContainer.showTimestampContainer();
        } else {
            newCommentContainer.hideTimestampContainer();
        }
    }

    /**
     * Runs on the UI thread and jumps to the last comment without animation once a fetch
     * completes.
     */
    @Override
    @UiThread
    public void onFetchComplete() {
        this.commentsListView.setSelection(adapter.getCount() - 1);
    }

    /**
     * Left empty because the list's own empty view, set in init, appears whenever the adapter has
     * no items.
     */
    @Override
    public void showEmptyView() {

    }

    @Override
    public void hideEmptyView() {

    }

    /**
     * The refresh and seeking callbacks share this spinner, so both kinds of work show the same
     * indicator.
     */
    @Override
    public void startRefreshing() {
        commentsSwipeRefresh.setRefreshing(true);
    }

    @Override
    public void stopRefreshing() {
        commentsSwipeRefresh.setRefreshing(false);

    }

    @Override
    public void onStartSeeking() {
        commentsSwipeRefresh.setRefreshing(true);
    }

    @Override
    public void onFinishSeeking() {
        commentsSwipeRefresh.setRefreshing(false);
    }

    @Override
    public void onTouchHandled(boolean isHandled) {
        // Passes the flag on to the list, which uses it in its own touch handling.
        commentsListView.setTouchHandled(isHandled);
    }
}
