/*
 * Inline player for one comment's audio. setData shows the comment's length. A click on playPause
 * starts playback through PlayerHelper.simplePlay or pauses it. The widget passes itself to
 * simplePlay as the listener, so it is not registered on attach. Listener callbacks then drive the
 * progress bar, the elapsed and remaining times, the button icon and a loading spinner.
 */
package com.brisatix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisatix.R;
import com.brisatix.objects.CommentObject;
import com.brisatix.objects.FeedObject;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.PlayerHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.widget_player_comment)
public class PlayerCommentWidget extends RelativeLayout implements PlayerHelper.PlayerStateListener {
    private CommentObject comment;
    /**
     * Set by onPlay and cleared by onPausePlayer or onNoneState; it decides whether playPause
     * pauses or starts.
     */
    private boolean isPlaying = false;
    /**
     * Duration last reported by onPlay. onProgress subtracts elapsed seconds from it, and
     * onNoneState shows it again as the remaining time.
     */
    private int totalDuration = 0;
    /**
     * True from onLoading until an onPlay with a non-null duration, while the spinner is showing.
     */
    private boolean loader = false;

    @ViewById
    protected TextView timeLeft;
    @ViewById
    protected ProgressBar playProgress;
    @ViewById
    protected TextView currentTime;
    @ViewById
    protected ImageButton playPause;
    @ViewById
    protected ProgressBar loaderComment;

    public PlayerCommentWidget(Context context) {
        super(context);
    }

    public PlayerCommentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerCommentWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @AfterViews
    protected void init() {
        Utilities.overrideFonts(getContext(), this);
    }

    /**
     * Writes to bound child views, so it needs the layout to be inflated first. It resets the
     * display to the start: 0:00 elapsed, the comment's full duration as remaining, and an empty
     * progress bar.
     */
    public void setData(CommentObject comment) {
        this.comment = comment;
        currentTime.setText("0:00");
        timeLeft.setText("-" + Utilities.formatAudioDuration(comment.duration));
        playProgress.setProgress(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Click
    protected void playPause() {
        if (isPlaying) {
            PlayerHelper.getInstance().pauseAudioComment();
            // Pausing calls onNoneState directly, so progress and times reset to the start instead
            // of keeping the paused position.
            onNoneState();
        } else {
            // Starts this comment's audio URL and passes the widget itself as the listener for
            // that playback.
            PlayerHelper.getInstance().simplePlay(comment.audioUrl, this);
        }
    }

    @Override
    public void onPlay(Integer duration) {
        isPlaying = true;
        // The bar's maximum equals the duration, so onProgress values map straight onto it.
        playProgress.setMax(duration);
        timeLeft.setText("-" + Utilities.formatAudioDuration(duration));
        playPause.setImageResource(R.drawable.icon_pause_green);
        totalDuration = duration;

        // The spinner is hidden only once a non-null duration arrives after onLoading has shown
        // it.
        if (duration != null && loader) {
            loader = false;
            loaderComment.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPausePlayer() {
        isPlaying = false;
        playPause.setImageResource(R.drawable.icon_play_green);
    }

    @Override
    public void onNoneState() {
        isPlaying = false;
        playProgress.setProgress(0);
        currentTime.setText("0:00");
        timeLeft.setText("-" + Utilities.formatAudioDuration(totalDuration));
        playPause.setImageResource(R.drawable.icon_play_green);
    }

    @Override
    public void onYappChanged(FeedObject yapp) {

    }

    @Override
    public void onLoading() {
        loader = true;
        loaderComment.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgress(Integer progressInSeconds) {
        playProgress.setProgress(progressInSeconds);
        // Example: with totalDuration 90 and progress 30, the bar sits at 30 of 90, elapsed shows
        // 30 formatted, and remaining shows "-" followed by 60 formatted.
        timeLeft.setText("-" + Utilities.formatAudioDuration(totalDuration - progressInSeconds));
        currentTime.setText(Utilities.formatAudioDuration(progressInSeconds));
    }
}
