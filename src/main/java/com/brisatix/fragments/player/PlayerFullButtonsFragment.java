/*
 * Shows the full-screen player controls and the social counters for the item now playing.
 * PlayerHelper drives it through the PlayerStateListener callbacks. onYappChanged swaps in a new
 * FeedObject and moves the LikesHelper registration to its id. onLoading, onPlay and onPausePlayer
 * show and hide the large loader through the loading flag. onPlay and onProgress keep the elapsed
 * and remaining labels in step through currentTotalDuration. Transport clicks are passed to the
 * widgets themselves, while like, comments, share and info go to the server or to the host
 * activity, and a like change made here is broadcast through LikesHelper.
 */
package com.brisatix.fragments.player;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.base.BaseActivity;
import com.brisatix.base.BaseFragment;
import com.brisatix.network.ErrorResponse;
import com.brisatix.network.MyCallback;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.LikesHelper;
import com.brisatix.utilities.helpers.PlayerHelper;
import com.brisatix.widgets.PlayPauseWidget;
import com.brisatix.widgets.PlayerForwardBackwardWidget;
import com.brisatix.widgets.SingleItemDownloadWidget;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EFragment(R.layout.fragment_player_full_buttons)
public class PlayerFullButtonsFragment extends BaseFragment implements PlayerHelper.PlayerStateListener, LikesHelper.LikesCallbacks {

    @ViewById
    protected ImageButton commentsBtn, loveBtn, shareBtn, infoBtn;
    @ViewById
    protected PlayPauseWidget playPause;
    @ViewById
    protected PlayerForwardBackwardWidget forward, backward;
    @ViewById
    protected TextView timeLeft, currentTime, likes, comments;
    @ViewById
    protected ProgressBar loaderBig;
    @ViewById
    protected SingleItemDownloadWidget state;
    /**
     * Set by the host through setPlayerCallbacks; the info button does nothing while it is null.
     */
    private BaseActivity.PlayerCallbacks playerCallbacks;
    /**
     * Total length remembered from the last onPlay; it is null until then, and onProgress changes
     * nothing while it is null.
     */
    private Integer currentTotalDuration = null;
    /**
     * Item whose counters and buttons are shown. Its id is the key this fragment is registered
     * under in LikesHelper, so it must be unregistered under that same id before the item is
     * replaced or the fragment detaches.
     */
    private FeedObject currentFeedObject = null;
    /**
     * True from onLoading until the next onPlay or onPausePlayer, so the loader is hidden only
     * when it was shown.
     */
    private boolean loading = false;

    @AfterViews
    protected void init() {
        // The item may already be set before the views are bound, so the download widget is filled
        // here as well; state is checked because it may be absent from the layout.
        if (currentFeedObject != null && state != null) {
            state.setData(currentFeedObject);
        }
    }

    /**
     * Registered while attached and removed in onDetach, so neither PlayerHelper nor LikesHelper
     * holds a reference to a detached fragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        PlayerHelper.getInstance().addListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PlayerHelper.getInstance().removeListener(this);
        // Only an item that was set has a LikesHelper registration to remove.
        if (currentFeedObject != null) {
            LikesHelper.getInstance().removeListener(this, currentFeedObject.getId());
        }
    }

    public void setPlayerCallbacks(BaseActivity.PlayerCallbacks callbacks) {
        this.playerCallbacks = callbacks;
    }

    @Override
    public void onFragmentSelected() {

    }

    /**
     * The transport handlers pass the click to their widget, which carries out the action itself.
     */
    @Click
    protected void forward() {
        forward.onClick();
    }

    @Click
    protected void backward() {
        backward.onClick();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Click
    protected void playPause() {
        playPause.onClick();
    }

    @Click
    protected void infoBtn() {
        if (playerCallbacks != null) {
            playerCallbacks.onShowInfo();
        }
    }

    @Click
    protected void state() {
        state.onIconClick();
    }

    @Click
    protected void commentsBtn() {
        ((MainActivity) getActivity()).showComments(currentFeedObject);
    }

    @Click
    protected void loveBtn() {
        // canPerformAction decides whether a request is sent at all; when it returns false the
        // click does nothing.
        if (SessionManager.getInstance().canPerformAction(((MainActivity) getActivity()))) {
            // The current loved state picks the request: a loved item is unliked, otherwise it is
            // liked. The count, flag and icon change only after the server answers with success.
            if (currentFeedObject.isLoved()) {
                BrisatixModel.getInstance().brisatixApi.unlikeEpisode(currentFeedObject.getId(), (AbstractCallback) new MyCallback<Object>(getActivity()) {
                    @Override
                    public void onSuccess(Object result, boolean isOnline) {
                        loveBtn.setImageResource(R.drawable.icon_love);
                        // Example: lovedCount 10 becomes 9 and the label reads "9 Likes"; the
                        // change is then broadcast so other LikesHelper listeners for this id can
                        // update.
                        currentFeedObject.lovedCount--;
                        currentFeedObject.isHearted = false;
                        likes.setText(currentFeedObject.lovedCount + " Likes");
                        LikesHelper.getInstance().notifyLikesChanged(currentFeedObject.getLikesCount(), currentFeedObject.getId(), false);
                    }
                    @Override
                    public void onError(ErrorResponse response) {
                        // On failure the icon is put back to the loved state the item had before
                        // the request; the count is left as it was.
                        loveBtn.setImageResource(R.drawable.icon_loved);
                    }
                    @Override
                    public boolean onUnknownError(RetrofitError error) {
                        return false;
                    }
                });
            } else {
                BrisatixModel.getInstance().brisatixApi.likeEpisode(currentFeedObject.getId(), (AbstractCallback) new MyCallback<Object>(getActivity()) {
                    @Override
                    public void onSuccess(Object result, boolean isOnline) {
                        loveBtn.setImageResource(R.drawable.icon_loved);
                        // Example: 4 likes become 5 and the label reads "5 Likes".
                        currentFeedObject.lovedCount++;
                        currentFeedObject.isHearted = true;
                        likes.setText(currentFeedObject.lovedCount + " Likes");
                        LikesHelper.getInstance().notifyLikesChanged(currentFeedObject.getLikesCount(), currentFeedObject.getId(), true);
                    }
                    @Override
                    public void onError(ErrorResponse response) {
                        // On failure the icon returns to the not-loved state; the count is
                        // unchanged.
                        loveBtn.setImageResource(R.drawable.icon_love);
                    }
                    @Override
                    public boolean onUnknownError(RetrofitError error) {
                        return false;
                    }
                });
            }
        }
    }

    @Click
    protected void shareBtn() {
        ((MainActivity) getActivity()).share(currentFeedObject, 0);
    }

    @Override
    public void onPlay(Integer currentDuration) {
        // Ignored while the views are unbound or no duration is given. The start of playback shows
        // zero elapsed and the whole length as remaining, and stores that length for onProgress.
        if (timeLeft != null && currentDuration != null) {
            currentTime.setText(Utilities.formatAudioDuration(0L));
            timeLeft.setText("-" + Utilities.formatAudioDuration(currentDuration));
            this.currentTotalDuration = currentDuration;
            // A play that follows onLoading hides the loader and clears the flag.
            if (this.loading) {
                this.loading = false;
                loaderBig.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNoneState() {
        // Resets the labels to the item's own duration string, which is expected to parse as an
        // integer for formatAudioDuration.
        if (timeLeft != null && currentFeedObject != null) {
            try {
                currentTime.setText(Utilities.formatAudioDuration(0L));
                timeLeft.setText("-" + Utilities.formatAudioDuration(Integer.parseInt(currentFeedObject.getDuration())));
            } catch (Exception ex) {
                timeLeft.setText("-" + currentFeedObject.getDuration());
                // unknown duration format
            }
        }
    }

    @Override
    public void onYappChanged(FeedObject object) {
        // Unregister under the old id before switching so LikesHelper stops sending the previous
        // item's changes here.
        if (currentFeedObject != null) {
            LikesHelper.getInstance().removeListener(this, currentFeedObject.getId());
        }
        this.currentFeedObject = object;
        LikesHelper.getInstance().addListener(currentFeedObject.getId(), this);
        likes.setText(object.lovedCount + " Likes");
        comments.setText(object.commentsCounter + " Comments");
        if (timeLeft != null) {
            try {
                // Same parsing and raw-string fallback as onNoneState.
                timeLeft.setText("-" + Utilities.formatAudioDuration(Integer.parseInt(object.getDuration())));
            } catch (Exception ex) {
                timeLeft.setText("-" + object.getDuration());
                // unknown duration format
            }
        }

        state.setData(object);

        // The icon follows the new item's loved state, so it never carries over from the previous
        // item.
        if (object.isLoved()) {
            loveBtn.setImageResource(R.drawable.icon_loved);
        } else {
            loveBtn.setImageResource(R.drawable.icon_love);
        }
    }

    @Override
    public void onProgress(Integer currentPositionInSeconds) {
        // Example: with a total of 300 and a position of 120, the elapsed label shows 120 and the
        // remaining label shows 180, both passed through formatAudioDuration.
        if (currentPositionInSeconds != null && currentTotalDuration != null) {
            currentTime.setText(Utilities.formatAudioDuration(currentPositionInSeconds));
            timeLeft.setText("-" + Utilities.formatAudioDuration(currentTotalDuration - currentPositionInSeconds));
        }
    }

    @Override
    public void onPausePlayer() {
        if (this.loading) {
            this.loading = false;
            loaderBig.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoading() {
        // The loader stays visible until onPlay or onPausePlayer clears the flag.
        this.loading = true;
        loaderBig.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean playerFooterShouldBeVisible() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return "playerFullButtonsFragment";
    }

    @Override
    public void onLikesChanged(int likesCount, String episodeId, boolean isHearted) {
        // Only a change for the item on screen updates the label and icon; changes for any other
        // id are ignored.
        if (currentFeedObject != null && currentFeedObject.getId().equals(episodeId)) {
            likes.setText(likesCount + " Likes");
            if (isHearted) {
                loveBtn.setImageResource(R.drawable.icon_loved);
            } else {
                loveBtn.setImageResource(R.drawable.icon_love);
            }
        }
    }
}
